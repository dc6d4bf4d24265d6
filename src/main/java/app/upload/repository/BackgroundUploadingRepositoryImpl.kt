/*
 * Uploads a cached zip for a scan key in two network steps: it requests a pre-signed URL, then
 * posts the zip to that URL as a multipart form. Photos and zip files are stored and read through
 * the data source. Both steps run on the IO scheduler and deliver on the main thread. Their
 * subscriptions go into the caller's CompositeDisposable, so disposing it cancels any pending
 * request.
 */
package app.upload.repository

import android.content.Context
import app.core.ApiService
import app.api.model.PreSignedUrlRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import app.upload.datasource.BackgroundUploadingDataSource
import app.upload.domain.BackgroundUploadingRepository
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.io.File

class BackgroundUploadingRepositoryImpl(private val backgroundUploadingDataSource: BackgroundUploadingDataSource,
                                        private val apiService: ApiService) : BackgroundUploadingRepository {

    /**
     * Does nothing when the form parts cannot be built. Otherwise it adds the file as the last
     * part, after the content type and the signed fields.
     */
    private fun uploadFile(disposable: CompositeDisposable, preSignedUrlModel: PresignedUrlModel, file: File, scanRef: String, context: Context) {
        val partMap = buildFormParts(preSignedUrlModel)
        val fileBody = RequestBody.create(MediaType.parse("text/plain"), file)

        if (partMap != null) {
            partMap["file"] = fileBody

            uploadParts(disposable, preSignedUrlModel, partMap, scanRef, context)
        }
    }

    private fun uploadParts(disposable: CompositeDisposable, preSignedUrlModel: PresignedUrlModel, partMap: LinkedHashMap<String, RequestBody>, scanRef: String, context: Context) {

        val observable: Observable<Response<ResponseBody>> = apiService.streamBackgroundUpload(partMap, preSignedUrlModel.url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // A non-successful HTTP response becomes an error here, so it goes through the
                    // retries and the error callback rather than counting as a finished upload.
                    if (it.raw() != null && !it.raw().isSuccessful) {
                        throw HttpException(it)
                    }
                    it
                }

        // The success and error callbacks both delete the zip from the cache directory, so it is
        // removed after the final failure as well as after success.
        disposable.add(
                observable.retryWhenError(maxRetries = 5, waitTime = 1, increaseBackOff = true)
                        .subscribe(
                                { deleteZip(context, scanRef) },
                                { deleteZip(context, scanRef) }
                        )
        )
    }

    private fun deleteZip(context: Context, scanRef: String) {
        // Deleting only if the file exists keeps a second call for the same scan from failing. The
        // zip is named after the upper-cased key, as PhotoUploadUseCase saves it.
        val file = File(context.cacheDir, "${scanRef.toUpperCase()}.zip")
        if (file.exists()) {
            file.delete()
        }
    }

    private fun buildFormParts(preSignedUrlModel: PresignedUrlModel?): LinkedHashMap<String, RequestBody>? {
        if (preSignedUrlModel == null) {
            return null
        }

        // A LinkedHashMap keeps insertion order, which fixes the order of the form parts;
        // uploadFile appends the file after everything added here.
        val parts: LinkedHashMap<String, RequestBody> = linkedMapOf()
        parts["Content-Type"] = RequestBody.create(MediaType.parse("text/plain"), "application/zip")
        // the signed fields follow the content type
        parts.putAll(preSignedUrlModel.fields.build())

        return parts
    }

    override fun requestAndUpload(disposable: CompositeDisposable, token: String, key: String, context: Context) {
        // The scan reference is sent in upper case. The raw key is still used to look up the
        // cached file.
        val completeScanRef = key.toUpperCase()
        // The file is looked up before the URL request. If no zip was cached for this key, the URL
        // is still requested but nothing is uploaded.
        val file = backgroundUploadingDataSource.getFile(key)

        val preSignedUrlObservable = apiService.requestPreSignedUrl(PreSignedUrlRequest(token, completeScanRef))

        disposable.add(
                preSignedUrlObservable.retryWhenError(maxRetries = 5, waitTime = 1, increaseBackOff = false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap { Observable.just(it) }
                        .subscribe(
                                {
                                    // The URL response is passed on with the raw key, which
                                    // deleteZip upper-cases to find the zip. Errors and completion
                                    // of the URL request are ignored.
                                    if (file != null) {
                                        uploadFile(disposable, it, file, key, context)
                                    }

                                },
                                {},
                                {}
                        )
        )
    }

    /**
     * This method and the two below pass straight through to the data source, so list creation and
     * the 50-photo trimming happen there.
     */
    override fun getPhotos(key: String): MutableList<ByteArray> = backgroundUploadingDataSource.getPhotos(key)

    override fun cacheZipFile(key: String, zipFile: File) {
        backgroundUploadingDataSource.saveFile(key, zipFile)
    }

    override fun addPhoto(photo: ByteArray, step: String) {
        backgroundUploadingDataSource.addPhoto(photo, step)
    }
}
