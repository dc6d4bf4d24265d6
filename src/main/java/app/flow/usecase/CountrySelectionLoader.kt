/*
 * Loads everything the country selection screen needs in one step. It starts the countries load,
 * then zips the document type, partner info and IP country requests. The zipper maps the document
 * types and joins them with the countries list already held by CountriesViewModel. That list has
 * to hold data by the time all three requests succeed.
 */
package app.flow.usecase

import app.countries.viewmodel.CountriesViewModel
import app.countries.viewmodel.CountryCodeProvider
import app.docupload.DocumentUploadRepository
import app.initialloading.model.InitialLoadingData
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.lannevan.ui.model.Country
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single
import io.reactivex.functions.Function3

internal class CountrySelectionLoader(
    gallazaSettings: GallazaSettings,
    val getCountriesListUseCase: CountriesViewModel,
    private val getDocumentTypesUseCase: GetDocumentTypesUseCase,
    private val getPartnerInfoUseCase: GetPartnerInfoUseCase,
    private val getCountryByIpUseCase: CountryCodeProvider,
    repository: DocumentUploadRepository
) {

    private fun createState(countriesList: List<Country>, partnerInfo: PartnerInfo, documentTypes: List<DocumentTypeClass>, countryCode: CountryCode): InitialLoadingData {
        return InitialLoadingData(documentTypes, partnerInfo, countryCode, countriesList)
    }

    fun load(): Single<InitialLoadingData> {
        // The countries load runs outside the zip; its result is read only later, from the view
        // model's LiveData.
        getCountriesListUseCase.loadCountries()
        return Single.zip(
            getDocumentTypesUseCase.documentTypes,
            getPartnerInfoUseCase.partnerInfo,
            getCountryByIpUseCase.fetchCountryCode(),
            CountrySelectionZipper(this)
        )
    }

    // Combines document types, partner info and country code with the already loaded countries list
    internal class CountrySelectionZipper(private val loader: CountrySelectionLoader) : Function3<List<DocumentType>, PartnerInfo, CountryCode, InitialLoadingData> {

        override fun apply(listDocumentType: List<DocumentType>, partnerInfo: PartnerInfo, countryCode: CountryCode): InitialLoadingData {
            val mappedDocTypes = mutableListOf<DocumentTypeClass>()
            if (listDocumentType.isNotEmpty()) {
                for (i in listDocumentType.indices) {
                    // Each DocumentType becomes a DocumentTypeClass whose second and third
                    // arguments are both its stepEnums. An empty list maps to an empty list.
                    mappedDocTypes.add(DocumentTypeClass(listDocumentType[i].type, listDocumentType[i].stepEnums, listDocumentType[i].stepEnums))
                }
            }
            // A countries LiveData with no value, or a value without data, throws here, and the
            // zipped Single fails.
            return loader.createState(loader.getCountriesListUseCase.countries.value!!.data!!, partnerInfo, mappedDocTypes, countryCode)
        }
    }
}
