/*
 * Exposes the repository's partner info request; each read builds a new Single with the current
 * token.
 */
package app.flow.usecase

import app.docupload.DocumentUploadRepository
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single

class GetPartnerInfoUseCase(private val repository: DocumentUploadRepository) {

    val partnerInfo: Single<PartnerInfo>
        get() = repository.fetchPartnerInfo()
}
