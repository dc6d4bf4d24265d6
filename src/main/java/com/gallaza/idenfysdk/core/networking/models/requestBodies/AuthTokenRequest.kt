package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * Body of the calls that need only the identification token.
 */
class AuthTokenRequest(val authToken: String = "")
