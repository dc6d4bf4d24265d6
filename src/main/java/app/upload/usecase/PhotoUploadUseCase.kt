/*
 * Collects photos per step, zips a step's latest photos into the cache directory and then has the
 * repository upload that zip. Calls must come in order: addPhoto for each photo, zipAndSave for
 * the step, then upload with the same key, because the upload looks up the zip cached under that
 * key.
 */
package app.upload.usecase

import android.content.Context
import app.upload.domain.BackgroundUploadingRepository
import io.reactivex.disposables.CompositeDisposable
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PhotoUploadUseCase(private val backgroundUploadingRepository: BackgroundUploadingRepository,
                         private val applicationContext: Context) {

    private fun zipPhotos(incomingPhotos: MutableList<ByteArray>, scanRef: String, context: Context): File? {
        var incomingPhotos = incomingPhotos
        if (incomingPhotos.size > 50) { // only the latest 50 photos are zipped
            // With 60 photos, subList(10, 60) keeps the last 50 in their original order.
            incomingPhotos = incomingPhotos.subList(incomingPhotos.size - 50, incomingPhotos.size)
        }

        val cacheDir = context.cacheDir
        // The upper-cased name matches the one deleteZip in the repository builds, so the upload
        // removes this file afterwards.
        val file = File(cacheDir, "${scanRef.toUpperCase()}.zip")
        // The whole archive is built in memory first and written to the cache file in one step.
        // A zip or write error gives no file, so nothing broken is cached or uploaded.
        val byteArrayOutputStream = ByteArrayOutputStream()

        var counter = 0
        try {
            ZipOutputStream(byteArrayOutputStream).use { zipOS ->
                for (photo in incomingPhotos) {
                    // Entries are named by position, from 0001 for the oldest kept photo up to
                    // 0050 at most.
                    counter++
                    val zipEntry = ZipEntry(String.format("%04d", counter))
                    zipOS.putNextEntry(zipEntry)
                    zipOS.write(photo)
                    zipOS.closeEntry()
                }
            }
        } catch (e: Exception) {
            return null
        }

        try {
            val bos = BufferedOutputStream(FileOutputStream(file))
            bos.use {
                bos.write(byteArrayOutputStream.toByteArray())
                bos.flush()
            }
        } catch (e: IOException) {
            return null
        }
        return file
    }

    fun addPhoto(photo: ByteArray, step: String) {
        backgroundUploadingRepository.addPhoto(photo, step)
    }

    fun zipAndSave(step: String) {
        // A step with no photos produces no zip and caches nothing. A zip failure returns early
        // without caching.
        if (backgroundUploadingRepository.getPhotos(step).isNotEmpty()) {
            val file = zipPhotos(backgroundUploadingRepository.getPhotos(step), step, applicationContext) ?: return
            backgroundUploadingRepository.cacheZipFile(step, file)
        }
    }

    fun upload(libraryLifecycleDisposable: CompositeDisposable, token: String, key: String) {
        backgroundUploadingRepository.requestAndUpload(libraryLifecycleDisposable, token, key, applicationContext)
    }
}
