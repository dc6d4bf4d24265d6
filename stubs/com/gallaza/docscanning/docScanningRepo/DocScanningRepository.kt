// Stand-in for the document scanning (OCR) module's state: what the SDK tells it (partner, country,
// document type, current step) and what it would have read. It reads no templates or MRZ, so the
// extracted type stays empty and every step counts as having a template.
package com.gallaza.docscanning.docScanningRepo

import android.arch.lifecycle.MutableLiveData
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.disposables.CompositeDisposable

class DocScanningRepository {
    class DocScanningData(var selectedCountry: String?, var documentType: DocumentTypeEnum?, var step: String?)

    class TemplateMatch(val isTemplateExist: Boolean)

    var extractedDocumentTypeFullName: String? = null
    var extractedDocumentType: String? = null
    val docScanningDataViewModel = MutableLiveData<DocScanningData>().apply { value = DocScanningData(null, null, null) }
    val gallazaErrorIdentifierLiveData = MutableLiveData<String>()
    val currentStepUIViewModelLiveData = MutableLiveData<CurrentStepUIViewModel>()

    /** Reading no templates, the stand-in has no use for the partner's settings. */
    fun setPartnerInfo(partnerInfo: PartnerInfo) {
    }

    fun setDocumentType(documentType: DocumentTypeEnum) {
        docScanningDataViewModel.value!!.documentType = documentType
    }

    fun setCountryOfDocumentDownload(countryISO3: String) {
        docScanningDataViewModel.value!!.selectedCountry = countryISO3
    }

    fun setSelectedCountryFromIP(countryISO3: String) = setCountryOfDocumentDownload(countryISO3)

    /**
     * Templates ship with the app as assets under doc_recognition, so nothing is downloaded.
     */
    fun getTemplateFromAPI(disposable: CompositeDisposable, authTokenRequest: AuthTokenRequest, countryISO3: String, documentType: String?) {
        setCountryOfDocumentDownload(countryISO3)
    }

    fun setCurrentIdentificationStep(step: String) {
        docScanningDataViewModel.value!!.step = step
    }

    fun getAllPossibleFromJson(fullName: String, type: String, step: String) =
        TemplateMatch(fullName.isNotEmpty() && type.isNotEmpty())

    fun deinit() {
        extractedDocumentTypeFullName = null
        extractedDocumentType = null
        docScanningDataViewModel.value = DocScanningData(null, null, null)
    }
}
