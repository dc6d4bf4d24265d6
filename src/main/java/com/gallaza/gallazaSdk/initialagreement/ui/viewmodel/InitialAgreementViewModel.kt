/*
 * Keeps an agreement form's validity in step with shared agreement data. The holder's view data is
 * observed from construction, and each non-null value is validated in place, which sets an error
 * message and an agreement flag on it. The value is then republished through this model's own live
 * data.
 */
package com.gallaza.gallazaSdk.initialagreement.ui.viewmodel

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.ViewModel
import agreement.model.AgreementViewData
import agreement.data.AgreementDataHolder
import com.gallazaSdk.R

class InitialAgreementViewModel : ViewModel() {
    val viewData: MediatorLiveData<AgreementViewData> = MediatorLiveData()

    init {
        // MediatorLiveData only forwards source changes while it has an active observer, so values
        // reach updateViewData only once something observes viewData.
        viewData.addSource(AgreementDataHolder.instance.viewData()) { newViewData ->
            updateViewData(newViewData)
        }
    }

    fun updateViewData(viewData: AgreementViewData?) {
        if (viewData == null) {
            return
        }
        validateAgreement(viewData)
        this.viewData.value = viewData
    }

    /**
     * Checks run in order and the first match wins. Accepting both with no country gives the
     * country message. Terms refused, or consent refused with an issuing country set, gives the
     * terms message. Example: terms true, consent false, issuing set.
     */
    fun validateAgreement(viewData: AgreementViewData) {
        var correctlyAgreed = true
        if (viewData.isTermsAccepted() && viewData.isConsentAccepted()
            && viewData.getIssuingCountry() == null && viewData.getSelectedCountry() == null
        ) {
            viewData.setErrorMessage(R.string.gallaza_error_message_select_your_document_issuing_country_message)
            correctlyAgreed = false
        } else if (!(viewData.isTermsAccepted() && (viewData.isConsentAccepted() || viewData.getIssuingCountry() == null))) {
            viewData.setErrorMessage(R.string.gallaza_error_message_agree_with_terms_of_service)
            correctlyAgreed = false
        } else if (!(viewData.isTermsAccepted() && viewData.isConsentAccepted()
                    && (viewData.getSelectedCountry() != null || viewData.getIssuingCountry() != null))
        ) {
            // Neither valid nor erroneous yet: no message, but an earlier valid agreement no longer
            // holds.
            viewData.setCorrectlyAgreed(false)
            return
        }
        // Reached only when terms and consent are accepted and a country is present, or after a
        // message was set.
        viewData.setCorrectlyAgreed(correctlyAgreed)
    }

    override fun onCleared() {
        super.onCleared()
    }

}
