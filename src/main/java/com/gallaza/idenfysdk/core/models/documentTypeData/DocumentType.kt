package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * A document type the backend offers for the token, with the steps to capture for it.
 */
class DocumentType(val type: DocumentTypeEnum, val stepEnums: List<String>)
