/*
 * Tells the backend that this session runs on the mobile SDK. One request carries the settings
 * token and a fixed device type. The reply is ignored and failures go to the repository's error
 * handling.
 */
package app.flow.usecase

import app.docupload.DocumentUploadRepository
import app.core.ApiService
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class DeviceTypeReporter(
    val repository: DocumentUploadRepository,
    private val apiService: ApiService,
    private val gallazaSettings: GallazaSettings,
    private val disposable: CompositeDisposable
) {
    /**
     * The fixed value sent as the device type on every report.
     */
    private val deviceType = "MOBILE_SDK"

    fun reportDeviceType() {
        disposable.add(
            apiService.setDeviceType(SetDeviceTypeForAPI(gallazaSettings.token, deviceType))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DeviceTypeSuccessHandler, object : Consumer<Throwable> {
                    // Sends failures to repository.handleError, so they appear on its
                    // errorMessages rather than here.
                    override fun accept(throwable: Throwable) {
                        repository.handleError(throwable)
                    }
                })
        )
    }

    // The response is not needed; only errors are handled
    object DeviceTypeSuccessHandler : Consumer<SetDeviceTypeForAPI> {
        override fun accept(apiModel: SetDeviceTypeForAPI) {
        }
    }
}
