package app.upload.domain

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import java.io.File

/**
 * Records the identification's preview frames per step and uploads their zip.
 */
interface BackgroundUploadingRepository {
    /**
     * Subscriptions go into the given CompositeDisposable, so the caller can cancel the upload by
     * disposing it.
     */
    fun requestAndUpload(disposable: CompositeDisposable, token: String, key: String, context: Context)

    fun getPhotos(key: String): MutableList<ByteArray>

    fun cacheZipFile(key: String, zipFile: File)

    fun addPhoto(photo: ByteArray, step: String)
}
