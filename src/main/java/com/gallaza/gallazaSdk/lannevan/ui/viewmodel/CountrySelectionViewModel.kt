/*
 * Writes the chosen country into the shared agreement view data and republishes it, so its
 * observers see the change.
 */
package com.gallaza.gallazaSdk.lannevan.ui.viewmodel

import android.arch.lifecycle.ViewModel
import agreement.data.AgreementDataHolder
import com.gallaza.gallazaSdk.lannevan.ui.model.Country

public class CountrySelectionViewModel : ViewModel() {
    fun selectCountry(country: Country) {
        val viewData = AgreementDataHolder.instance.viewData().getValue()
        if (viewData != null) {
            viewData.setCountry(country)
        }
        // Called even when the value is null; it must run on the main thread.
        AgreementDataHolder.instance.viewData().setValue(viewData)
    }
}
