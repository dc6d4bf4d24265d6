package com.gallaza.idenfysdk.core.features

/**
 * How the document scanning module reports to the activity that hosts it.
 */
interface OnDocumentScanningFeatureListener {
    /**
     * The photo is always present, but either JSON field may be null when it was not read.
     */
    fun OnProvideDocScanningResults(docScanningFeatureResult: DocScanningFeatureResult)

    fun onDocScanningBackPressed(shouldExit: Boolean)

    fun onDocScanningDismiss(restart: Boolean)

    fun fragmentShouldBeSwitched()
}
