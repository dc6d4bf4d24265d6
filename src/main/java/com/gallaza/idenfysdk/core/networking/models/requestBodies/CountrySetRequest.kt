package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * Sets the document's issuing country for the token.
 */
class CountrySetRequest {
    /**
     * The fields are mutable with empty defaults, and callers fill both after construction.
     */
    var authToken: String = ""
    var country: String = ""
}
