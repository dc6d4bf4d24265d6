/*
 * Holds the selectable countries as LiveData that starts in a loading state with no data.
 * loadCountries replaces that with a success result listing every CountryEnum constant, each
 * wrapped as a Country.
 */
package app.countries.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import com.gallaza.idenfysdk.core.networking.Resource
import app.docupload.DocumentUploadRepository
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.gallazaSdk.lannevan.ui.model.CountryEnum
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default
import java.util.ArrayList
import java.util.EnumSet

internal class CountriesViewModel(repository: DocumentUploadRepository,
                                  private val application: Application) {

    val countries: MutableLiveData<Resource<List<Country>>> =
            MutableLiveData<Resource<List<Country>>>().default(Resource.loading<List<Country>>(null))

    fun loadCountries() {
        // EnumSet iterates in declaration order, so the index passed to each Country equals that
        // constant's ordinal.
        val countriesArray = ArrayList(EnumSet.allOf(CountryEnum::class.java))
        val countriesList = mutableListOf<Country>()

        /** Build the country list from CountryEnum values. */
        (0 until countriesArray.size).mapTo(countriesList) { Country(
                countriesArray[it], it, application.applicationContext) }
        // MutableLiveData.setValue must be called on the main thread.
        countries.value = Resource.success(countriesList)
    }
}
