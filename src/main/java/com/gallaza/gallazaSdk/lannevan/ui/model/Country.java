package com.gallaza.gallazaSdk.lannevan.ui.model;

import android.content.Context;

import java.util.Locale;

/**
 * A country in the issuing-country list. Two countries are equal when their two-letter codes are,
 * without regard to case, so a code alone finds the listed country.
 */
public class Country {
    private final String countryCode;
    private final String countryISO3;
    private final String name;
    private final int flagResId;

    public Country(String countryCode) {
        this.countryCode = countryCode;
        // An unknown code gives an empty three-letter code.
        this.countryISO3 = CountryEnum.getCountryISO3(countryCode);
        // Without a context the name is the code itself and there is no flag (0).
        this.name = countryCode;
        this.flagResId = 0;
    }

    /**
     * Takes the name and flag from the resources named after the code.
     */
    public Country(CountryEnum countryEnum, int index, Context context) {
        String suffix = countryEnum.getCode().toLowerCase(Locale.ROOT);
        this.countryCode = countryEnum.getCode();
        this.countryISO3 = countryEnum.getIso3();
        // When no "gallaza_country_<code>" string exists, getIdentifier returns 0 and getString
        // throws. A missing flag only leaves flagResId at 0.
        this.name = context.getString(context.getResources().getIdentifier("gallaza_country_" + suffix, "string", context.getPackageName()));
        this.flagResId = context.getResources().getIdentifier("gallaza_flag_" + suffix, "drawable", context.getPackageName());
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The code sent to the backend as the issuing country.
     */
    public String getCountryISO() {
        // This is the two-letter code, the same value getCountryCode returns, not the three-letter
        // one.
        return countryCode;
    }

    public String getCountryISO3() {
        return countryISO3;
    }

    public String getName() {
        return name;
    }

    public int getFlagResId() {
        return flagResId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Country && countryCode.equalsIgnoreCase(((Country) other).countryCode);
    }

    @Override
    public int hashCode() {
        // Upper-casing with Locale.ROOT keeps hashCode consistent with equalsIgnoreCase, so "lt"
        // and "LT" hash alike in any default locale.
        return countryCode.toUpperCase(Locale.ROOT).hashCode();
    }
}
