package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * Reports which kind of client runs the identification.
 */
class SetDeviceTypeForAPI(val authToken: String, val deviceType: String)
