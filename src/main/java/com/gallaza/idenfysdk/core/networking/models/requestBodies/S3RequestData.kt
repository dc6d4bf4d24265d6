package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * Asks for presigned upload fields for the photo of one step.
 */
class S3RequestData(val authToken: String, val step: String)
