package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * A step's photo sent in the request body as Base64.
 */
class StreamPost(val authToken: String, val image: String, val step: String)
