/*
 * Exposes the repository's document type request; each read builds a new Single using the current
 * auth token.
 */
package app.flow.usecase

import app.docupload.DocumentUploadRepository
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import io.reactivex.Single

class GetDocumentTypesUseCase(private val repository: DocumentUploadRepository) {

    val documentTypes: Single<List<DocumentType>>
        get() = repository.fetchDocumentTypes()
}
