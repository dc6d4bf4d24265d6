package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * Callbacks for user progress; GallazaUserFlowController calls them only after a handler has been
 * set.
 */
interface GallazaUserFlowHandler {
    fun onDocumentSelected(documentType: String)
    fun onCountrySelected(issuingCountryCode: String)
    fun onPhotosUploaded(photosUploaded: Boolean)
    fun onProcessingStarted(processingStarted: Boolean)
}
