/*
 * Builds the upload objects for the app. One in-memory background-uploading data source and one
 * repository are created lazily from the component provider's API service, and every photo upload
 * use case made by the same provider shares them. Document upload repositories are obtained from a
 * core SDK holder instead.
 */
package app.camera.provider

import android.app.Application
import app.docupload.DocumentUploadRepository
import app.sdk.holder.CoreSdkHolder
import app.upload.datasource.BackgroundUploadingDataSource
import app.upload.datasource.InMemoryBackgroundUploadingDataSource
import app.upload.domain.BackgroundUploadingRepository
import app.upload.repository.BackgroundUploadingRepositoryImpl
import app.upload.usecase.PhotoUploadUseCase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import io.reactivex.disposables.CompositeDisposable

class DiProvider(private val application: Application,
                 val apiServiceProvider: ComponentProvider = ComponentProvider.INSTANCE) {

    private val dataSourceLazy = lazy { InMemoryBackgroundUploadingDataSource(apiServiceProvider.apiService) }
    /**
     * The repository reads dataSource, so the first access to the repository also creates the data
     * source.
     */
    private val repositoryLazy = lazy { BackgroundUploadingRepositoryImpl(dataSource, apiServiceProvider.apiService) }

    private val dataSource: BackgroundUploadingDataSource by dataSourceLazy
    private val repository: BackgroundUploadingRepository by repositoryLazy

    /**
     * Calls getInstance on every read and never stores the controller in this class.
     */
    val gallazaController: GallazaController
        get() = GallazaController.getInstance()

    fun createPhotoUploadUseCase(compositeDisposable: CompositeDisposable): PhotoUploadUseCase {
        return PhotoUploadUseCase(repository,
                application.applicationContext)
    }

    fun createDocumentUploadRepository(): DocumentUploadRepository {
        // Passes the SDK controller, the application and the API service to the holder, which
        // decides whether to reuse or create.
        return CoreSdkHolder.getOrCreate(gallazaController, application, apiServiceProvider.apiService)
    }
}
