/*
 * Keeps one process-wide DocumentUploadRepository. The first getOrCreate call builds it from the
 * given controller, application and API service; later calls return that same instance and ignore
 * their arguments.
 */
package app.sdk.holder

import android.app.Application
import app.core.ApiService
import app.docupload.DocumentUploadRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController

class CoreSdkHolder {
    companion object CoreSdkFactory {
        private var instance : DocumentUploadRepository? = null

        fun getOrCreate(gallazaController: GallazaController, application: Application, apiService: ApiService) : DocumentUploadRepository{
            if(instance == null){
                instance = DocumentUploadRepository(gallazaController, application, apiService)
            }
            return instance!!
        }
    }
}
