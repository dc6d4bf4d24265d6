package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * Sets the chosen document type for the token.
 */
class DocumentTypeRequest(val authToken: String, val documentType: String?)
