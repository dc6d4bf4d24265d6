/*
 * Holds everything the host chooses for one identification and carries it across a Parcel, so it
 * can be put into a Bundle or an Intent. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, with booleans as one byte each and the logging enum by name. A
 * new field must therefore be added at the same spot in both. The font getters fall back to the
 * system faces whenever no custom typeface has been set, which is also the case right after
 * unparcelling.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallaza.gallazaSdk.helpers.enums.FontEnum;

/**
 * What the host sets for an identification: the token, the API address of the verification
 * backend, and how the screens look and report. The custom typeface is loaded from
 * customFontPath in the host's assets by the activity and is not parcelled.
 */
public class GallazaSettings implements Parcelable {
    private String token;
    private String apiUrl;
    private String issuingCountry;
    private boolean setupAgreementFragment;
    private String customLocale;
    private String customFontPath;
    /**
     * Defaults to NONE and must stay non-null, since writeToParcel calls name() on it.
     */
    private GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE;
    /**
     * True by default, so the outcome comes back as the activity result unless the host turns this
     * off.
     */
    private boolean withActivityResults = true;
    /**
     * When set, GallazaController's static fields carry the outcome after the SDK activity
     * finishes.
     */
    private boolean withStaticListener;
    private boolean actionBarEnabled = true;
    private boolean customIdentificationLayout;
    private String customResultsViewSpinner;
    /**
     * Both nested settings start as default instances, so a host that never sets them still
     * parcels non-null values.
     */
    private GallazaUISettings gallazaUISettings = new GallazaUISettings();
    private GallazaIdentificationResultsSettings gallazaIdentificationResultsSettings = new GallazaIdentificationResultsSettings();
    /**
     * transient has no effect on Parcel; these faces stay out of the parcel only because
     * writeToParcel does not write them.
     */
    private transient Typeface customRegularFont;
    private transient Typeface customBoldTypeFace;

    public GallazaSettings() {
    }

    /**
     * Reads in the write order of writeToParcel; one read out of step would shift every later
     * value.
     */
    protected GallazaSettings(Parcel in) {
        token = in.readString();
        apiUrl = in.readString();
        issuingCountry = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        setupAgreementFragment = in.readByte() != 0;
        customLocale = in.readString();
        customFontPath = in.readString();
        // valueOf needs an exact enum name: NONE round-trips, while an unknown name throws
        // IllegalArgumentException.
        sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.valueOf(in.readString());
        withActivityResults = in.readByte() != 0;
        withStaticListener = in.readByte() != 0;
        actionBarEnabled = in.readByte() != 0;
        customIdentificationLayout = in.readByte() != 0;
        customResultsViewSpinner = in.readString();
        // The class loader lets Android find the nested type's CREATOR; a null written here reads
        // back as null and replaces the default instance.
        gallazaUISettings = in.readParcelable(GallazaUISettings.class.getClassLoader());
        gallazaIdentificationResultsSettings = in.readParcelable(GallazaIdentificationResultsSettings.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; Parcel writes a null string and reads it back as null.
        dest.writeString(token);
        dest.writeString(apiUrl);
        dest.writeString(issuingCountry);
        dest.writeByte((byte) (setupAgreementFragment ? 1 : 0));
        dest.writeString(customLocale);
        dest.writeString(customFontPath);
        dest.writeString(sdkLogging.name());
        dest.writeByte((byte) (withActivityResults ? 1 : 0));
        dest.writeByte((byte) (withStaticListener ? 1 : 0));
        dest.writeByte((byte) (actionBarEnabled ? 1 : 0));
        dest.writeByte((byte) (customIdentificationLayout ? 1 : 0));
        dest.writeString(customResultsViewSpinner);
        dest.writeParcelable(gallazaUISettings, flags);
        dest.writeParcelable(gallazaIdentificationResultsSettings, flags);
    }

    /**
     * The custom regular face when the host gave one, else the system face.
     */
    public Typeface getGallazaFont(FontEnum fontEnum) {
        // Example: with a custom face, DEFAULT_BOLD gives a bold variant built from it and any
        // other FontEnum gives the face itself; without one, DEFAULT_BOLD gives
        // Typeface.DEFAULT_BOLD and the rest give Typeface.DEFAULT.
        if (customRegularFont != null) {
            return fontEnum == FontEnum.DEFAULT_BOLD ? Typeface.create(customRegularFont, Typeface.BOLD) : customRegularFont;
        }
        return fontEnum == FontEnum.DEFAULT_BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /**
     * The custom bold face when the host gave a font, else the system bold face.
     */
    public Typeface getGallazaBold(FontEnum fontEnum) {
        // Prefers the bold face made in setCustomTypeface; without one, getGallazaFont yields the
        // system bold face.
        return customBoldTypeFace != null ? customBoldTypeFace : getGallazaFont(FontEnum.DEFAULT_BOLD);
    }

    public void setCustomTypeface(Typeface typeface) {
        customRegularFont = typeface;
        // Both faces are set only here, the bold one derived from the given face, so the two
        // always change together.
        customBoldTypeFace = Typeface.create(typeface, Typeface.BOLD);
    }

    public Typeface getCustomRegularFont() {
        return customRegularFont;
    }

    public Typeface getCustomBoldTypeFace() {
        return customBoldTypeFace;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * ApiServiceFactory uses this value as Retrofit's base address, and ComponentRegistry builds a
     * new ApiService whenever it changes.
     */
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    /**
     * StartExample passes a code such as LT here when the agreement screen is off.
     */
    public void setIssuingCountry(String issuingCountry) {
        this.issuingCountry = issuingCountry;
    }

    public boolean getSetupAgreementFragment() {
        return setupAgreementFragment;
    }

    /**
     * When true, the identification starts with the agreement screen.
     */
    public void setSetupAgreementFragment(boolean setupAgreementFragment) {
        this.setupAgreementFragment = setupAgreementFragment;
    }

    public String getCustomLocale() {
        return customLocale;
    }

    public void setCustomLocale(String customLocale) {
        this.customLocale = customLocale;
    }

    public String getCustomFontPath() {
        return customFontPath;
    }

    public void setCustomFontPath(String customFontPath) {
        this.customFontPath = customFontPath;
    }

    public GallazaSDKLoggingSettings.GallazaSDKLoggingEnum getSdkLogging() {
        return sdkLogging;
    }

    public void setSdkLogging(GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging) {
        this.sdkLogging = sdkLogging;
    }

    public boolean isWithActivityResults() {
        return withActivityResults;
    }

    public void setWithActivityResults(boolean withActivityResults) {
        this.withActivityResults = withActivityResults;
    }

    public boolean isWithStaticListener() {
        return withStaticListener;
    }

    public void setWithStaticListener(boolean withStaticListener) {
        this.withStaticListener = withStaticListener;
    }

    public boolean getActionBarEnabled() {
        return actionBarEnabled;
    }

    public void setActionBarEnabled(boolean actionBarEnabled) {
        this.actionBarEnabled = actionBarEnabled;
    }

    public boolean isCustomIdentificationLayout() {
        return customIdentificationLayout;
    }

    public void setCustomIdentificationLayout(boolean customIdentificationLayout) {
        this.customIdentificationLayout = customIdentificationLayout;
    }

    public String getCustomResultsViewSpinner() {
        return customResultsViewSpinner;
    }

    public void setCustomResultsViewSpinner(String customResultsViewSpinner) {
        this.customResultsViewSpinner = customResultsViewSpinner;
    }

    public GallazaUISettings getGallazaUISettings() {
        return gallazaUISettings;
    }

    public void setGallazaUISettings(GallazaUISettings gallazaUISettings) {
        this.gallazaUISettings = gallazaUISettings;
    }

    public GallazaIdentificationResultsSettings getGallazaIdentificationResultsSettings() {
        return gallazaIdentificationResultsSettings;
    }

    public void setGallazaIdentificationResultsSettings(GallazaIdentificationResultsSettings gallazaIdentificationResultsSettings) {
        this.gallazaIdentificationResultsSettings = gallazaIdentificationResultsSettings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild the settings from a Parcel.
     */
    public static final Creator<GallazaSettings> CREATOR = new Creator<GallazaSettings>() {
        @Override
        public GallazaSettings createFromParcel(Parcel in) {
            return new GallazaSettings(in);
        }

        @Override
        public GallazaSettings[] newArray(int size) {
            return new GallazaSettings[size];
        }
    };
}
