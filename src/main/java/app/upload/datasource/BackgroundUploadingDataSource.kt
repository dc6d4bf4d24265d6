package app.upload.datasource

import java.io.File

/**
 * Keeps the preview frames recorded per step and the zip made of them until it is uploaded.
 */
interface BackgroundUploadingDataSource {
    /**
     * May return null, so callers check before uploading.
     */
    fun getFile(key: String): File?

    fun getPhotos(key: String): MutableList<ByteArray>

    fun saveFile(key: String, zipFile: File)

    fun addPhoto(photo: ByteArray, step: String)
}
