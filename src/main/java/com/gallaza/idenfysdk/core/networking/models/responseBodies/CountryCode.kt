package com.gallaza.idenfysdk.core.networking.models.responseBodies

/**
 * The country the backend finds for the caller's IP address.
 */
class CountryCode(val country: String = "")
