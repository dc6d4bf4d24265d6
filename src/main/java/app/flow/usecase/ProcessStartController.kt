/*
 * Asks the backend to start processing the uploaded session. It reports the result through
 * completionLiveData, which starts as loading. Success notifies GallazaUserFlowController and sets
 * a completed result, while failures go to repository.handleError.
 */
package app.flow.usecase

import app.core.ApiService
import gallaza.sdk.internal.common.ProcessUploadCompletion
import com.gallaza.idenfysdk.core.networking.Resource
import android.arch.lifecycle.MutableLiveData
import app.docupload.DocumentUploadRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class ProcessStartController(
    val repository: DocumentUploadRepository,
    private val apiService: ApiService,
    private val disposable: CompositeDisposable
) {
    /**
     * Within this class it only moves from loading to success; after an error it stays at loading,
     * and the error appears on the repository's errorMessages.
     */
    var completionLiveData: MutableLiveData<Resource<ProcessUploadCompletion>> =
        default(MutableLiveData<Resource<ProcessUploadCompletion>>(), Resource.loading(null))

    fun startProcessing() {
        // The request reads the repository's current token when startProcessing is called, so the
        // token has to be updated first.
        disposable.add(
            apiService.startProcessing(repository.authTokenRequest)
                .retryWhenError(5, 1L, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBody> {
                    override fun accept(responseBody: ResponseBody) {
                        GallazaUserFlowController.onProcessingStarted(true)
                        // setValue is used because observeOn delivers this callback on the main
                        // thread.
                        completionLiveData.setValue(Resource.success(ProcessUploadCompletion(true)))
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        repository.handleError(throwable)
                    }
                })
        )
    }
}
