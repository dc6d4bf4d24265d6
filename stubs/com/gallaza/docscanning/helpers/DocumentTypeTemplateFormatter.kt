// Stand-in for the document scanning module: names the template asset of a document type and
// country, e.g. "ltu_id_card" for a Lithuanian ID card.
package com.gallaza.docscanning.helpers

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import java.util.Locale

class DocumentTypeTemplateFormatter {
    fun getPathForSearchingADocument(documentType: DocumentTypeEnum, countryCode: String): String =
        countryCode.lowercase(Locale.ROOT) + "_" + documentType.name.lowercase(Locale.ROOT)
}
