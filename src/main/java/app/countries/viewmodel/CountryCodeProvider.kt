/*
 * Wraps the repository's IP-based country lookup and returns its Single unchanged for callers to
 * subscribe to.
 */
package app.countries.viewmodel

import app.docupload.DocumentUploadRepository
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import io.reactivex.Single

internal class CountryCodeProvider(private val repository: DocumentUploadRepository) {
    fun fetchCountryCode(): Single<CountryCode> {
        return repository.fetchCountryByIp()
    }
}
