/*
 * Forwards user progress events to a single handler held as global state. Each call is dropped
 * while no handler is set, and setting a new handler replaces the old one.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

object GallazaUserFlowController {
    private var handler: GallazaUserFlowHandler? = null

    @JvmStatic
    fun setGallazaUserFlowHandler(handler: GallazaUserFlowHandler) {
        this.handler = handler
    }

    fun onDocumentSelected(documentType: String) {
        handler?.onDocumentSelected(documentType)
    }

    fun onIssuingCountrySelected(issuingCountry: String) {
        handler?.onCountrySelected(issuingCountry)
    }

    fun onPhotosUploaded(documentsUploaded: Boolean) {
        handler?.onPhotosUploaded(documentsUploaded)
    }

    fun onProcessingStarted(processingStarted: Boolean) {
        handler?.onProcessingStarted(processingStarted)
    }
}
