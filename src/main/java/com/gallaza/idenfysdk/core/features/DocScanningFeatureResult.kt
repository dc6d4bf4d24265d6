package com.gallaza.idenfysdk.core.features

import android.graphics.Bitmap

/**
 * What the document scanning module read from a document side: template fields and MRZ fields as
 * JSON text when it read them, and the photo.
 */
class DocScanningFeatureResult(
    val templatesFieldsData: String?,
    val mrzFieldsData: String?,
    val photo: Bitmap
)
