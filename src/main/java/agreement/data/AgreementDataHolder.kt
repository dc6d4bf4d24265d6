package agreement.data

import agreement.model.AgreementViewData
import android.arch.lifecycle.MutableLiveData

/**
 * Holds the agreement screen's state for the identification, shared by the agreement screen, the
 * country picker and the country list formatting.
 */
class AgreementDataHolder private constructor() {
    private val viewData = MutableLiveData<AgreementViewData>().apply { value = AgreementViewData() }

    fun viewData(): MutableLiveData<AgreementViewData> = viewData

    /**
     * Marks the agreement closed once its screen is hidden and republishes the state.
     */
    fun shouldUpdateAgreementView() {
        viewData.value?.initialViewClosed = true
        // Changing a field of the held object does not notify observers; assigning the value again
        // does.
        viewData.value = viewData.value
    }

    fun clear() {
        // Replacing the object gives observers a fresh state, so nothing from the previous
        // identification carries over.
        viewData.value = AgreementViewData()
    }

    companion object {
        /**
         * One holder per process, so every screen reads and writes the same state.
         */
        @JvmStatic
        val instance = AgreementDataHolder()
    }
}
