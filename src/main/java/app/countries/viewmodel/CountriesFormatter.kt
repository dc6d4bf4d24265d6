/*
 * Moves the country whose code matches the IP-derived code to the front of the list. It then
 * records in the agreement view data either that the full list is shown or which single predefined
 * country is fixed, and finally strips denied countries. After each change the view data's value
 * is written back to itself, so the same mutated object is published again. The list is changed in
 * place and also returned, along with the IP match and the predefined match; either is null when
 * no code matches.
 */
package app.countries.viewmodel

import agreement.data.AgreementDataHolder
import com.gallaza.gallazaSdk.lannevan.ui.model.Country

internal class CountriesFormatter(private val agreementDataHolder: AgreementDataHolder) {
    fun formatCountries(denyCountries: List<String>?,
                        countriesList: MutableList<Country>,
                        countryCodeFromIP: String,
                        predefinedCountryCode: String?): FormattedCountries {
        var countryFromApi: Country? = null
        var selectedCountry: Country? = null

        for (i in countriesList.indices) {
            // The match ignores case, and only the first hit is moved.
            if (countriesList[i].countryCode.equals(countryCodeFromIP, true)) {
                countryFromApi = countriesList[i]

                // Inserting at 0 shifts every element right, so the original match now sits at i +
                // 1; for a match at i = 3 the copies are at 0 and 4, and removeAt(4) drops the old
                // one.
                countriesList.add(0, countryFromApi)
                countriesList.removeAt(i + 1)

                break
            }
        }

        if (predefinedCountryCode != null) {
            /** Do not display other countries in the list and select a country transferred via predefinedCountry. */
            agreementDataHolder.viewData().value?.countryListVisible = false
            agreementDataHolder.viewData().value = agreementDataHolder.viewData().value

            // When no code matches, selectedCountry stays null even though the list has already
            // been marked hidden.
            for (i in countriesList.indices) {
                if (countriesList[i].countryCode.equals(predefinedCountryCode, true)) {
                    selectedCountry = countriesList[i]
                    agreementDataHolder.viewData().value?.predefinedCountry = selectedCountry
                    agreementDataHolder.viewData().value = agreementDataHolder.viewData().value

                    break
                }
            }
        } else {
            agreementDataHolder.viewData().value?.countryListVisible = true
            agreementDataHolder.viewData().value = agreementDataHolder.viewData().value
        }

        /** Remove deny countries from the list. */
        denyCountries?.forEach { countriesList.remove(Country(it)) }

        return FormattedCountries(countriesList, countryFromApi, selectedCountry)
    }

    data class FormattedCountries(val countriesList: List<Country>, val countryFromApi: Country?,
                                  val selectedCountry: Country?)
}
