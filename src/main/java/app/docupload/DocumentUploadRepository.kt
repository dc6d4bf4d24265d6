package app.docupload

import app.core.RetrofitFactory2
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.io.File

class DocumentUploadRepository {

    /**
     * Maps a ready signal to the liveness-check upload; the flag's value is ignored, unlike in
     * UploadUrlRequester.
     */
    class LivenessCheckFetcher(private val livenessCheck: LivenessCheck) :
        Function<Boolean, ObservableSource<out ResponseBody>> {
        override fun apply(ready: Boolean): Observable<ResponseBody> {
            // Built per call, so each emission of the ready flag starts a new liveness-check
            // request with its own client, retried up to five times with a one-second setting
            // before an error is passed downstream.
            return RetrofitFactory2.Companion.create()
                .livenessCheckObservable(livenessCheck)
                .retryWhenError(5, 1L, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Inner so the handlers can reach the repository's apiService, uploadToPresignedUrl and
     * handleError.
     */
    inner class UploadUrlRequester(
        private val isUpload: Boolean,
        private val s3RequestData: S3RequestData,
        private val disposable: CompositeDisposable,
        private val uploadedItems: List<Any>,
        private val file: File,
        private val fileName: String
    ) : Consumer<Boolean> {

        // Requests a presigned S3 URL for either a file upload or a stream, then uploads to it
        override fun accept(ready: Boolean) {
            // A false signal does nothing: no request is made and no error is reported.
            if (ready) {
                if (isUpload) {
                    // These subscriptions are not added to the disposable, so clearing it does not
                    // cancel the presigned URL request.
                    apiService.getS3UploadDataForUpload(s3RequestData)
                        .retryWhenError(5, 1L, false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(UploadUrlSuccessHandler(), UploadUrlErrorHandler())
                } else {
                    // Unlike the upload path, this retry call passes true as its last argument, so
                    // retry behaviour differs between the two paths.
                    apiService.getS3UploadDataForStream(s3RequestData)
                        .retryWhenError(5, 1L, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(StreamUrlSuccessHandler(), StreamUrlErrorHandler())
                }
            }
        }

        /**
         * Both success handlers forward the same values, so file and stream URLs end in the same
         * upload call, told apart only by isUpload.
         */
        inner class UploadUrlSuccessHandler : Consumer<PresignedUrlModel> {
            override fun accept(presignedUrlModel: PresignedUrlModel) {
                uploadToPresignedUrl(
                    disposable, presignedUrlModel, uploadedItems, file, fileName,
                    s3RequestData.step, isUpload
                )
            }
        }

        inner class UploadUrlErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                handleError(throwable)
            }
        }

        inner class StreamUrlSuccessHandler : Consumer<PresignedUrlModel> {
            override fun accept(presignedUrlModel: PresignedUrlModel) {
                uploadToPresignedUrl(
                    disposable, presignedUrlModel, uploadedItems, file, fileName,
                    s3RequestData.step, isUpload
                )
            }
        }

        inner class StreamUrlErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                handleError(throwable)
            }
        }
    }

    // Turns an unsuccessful raw HTTP response into an HttpException
    object HttpResponseChecker : Function<Response<ResponseBody>, Response<ResponseBody>> {
        override fun apply(response: Response<ResponseBody>): Response<ResponseBody> {
            // Only the raw response status is checked; a successful status passes through
            // unchanged even if the body is empty.
            if (response.raw() != null && !response.raw().isSuccessful) {
                throw HttpException(response)
            }
            return response
        }
    }
}
