/*
 * Holds photo bytes in per-key lists and zip files in a per-key map, both in memory only, for the
 * uploading repository. Either photo method creates a key's list on first use, so neither one
 * returns or touches a missing entry.
 */
package app.upload.datasource

import app.core.ApiService
import java.io.File

class InMemoryBackgroundUploadingDataSource(apiService: ApiService,
                                            private val documentsPhotoHolder: HashMap<String, MutableList<ByteArray>> = hashMapOf()) : BackgroundUploadingDataSource {

    private val files: HashMap<String, File> = hashMapOf()

    override fun getFile(key: String): File? {
        return files[key]
    }

    override fun getPhotos(key: String): MutableList<ByteArray> {
        if (documentsPhotoHolder[key] == null) {
            documentsPhotoHolder[key] = mutableListOf()
        }
        return documentsPhotoHolder[key]!!
    }

    override fun saveFile(key: String, zipFile: File) {
        files[key] = zipFile
    }

    override fun addPhoto(photo: ByteArray, step: String) {
        if (documentsPhotoHolder[step] == null) {
            documentsPhotoHolder[step] = mutableListOf()
        }

        if (documentsPhotoHolder[step]!!.size >= 101) { // keep only the latest 50 photos once the list grows too large
            // With 101 photos this clears the oldest 51 and leaves 50, so the list holds 51 after
            // the add below.
            documentsPhotoHolder[step]!!.subList(0, documentsPhotoHolder[step]!!.size - 50).clear()
        }
        documentsPhotoHolder[step]!!.add(photo)
    }
}
