package com.gallaza.gallazaSdk.identificationresults.ui.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MediatorLiveData
import app.camera.provider.DiProvider
import app.docupload.DocumentUploadRepository
import sdk.core.internal.results.domain.model.ResultData
import com.gallaza.gallazaSdk.identificationresults.presentation.state.UploadState

/**
 * initialize() must run before subscribeToRepository() or the lateinit repository is unset.
 */
class ResultViewModel(application: Application) : AndroidViewModel(application) {

    val resultLiveData: MediatorLiveData<UploadState<ResultData>> = MediatorLiveData()

    //Initializations
    lateinit var diProvider: DiProvider
    lateinit var repository: DocumentUploadRepository

    fun initialize() {
        /*  Create the dependency provider and take the repository from it.
        * */
        diProvider = DiProvider(getApplication())
        repository = diProvider.createDocumentUploadRepository()
        // Subscribing right after the repository is assigned means no upload state is missed
        // later.
        subscribeToRepository()
    }

    fun onStateChanged(uploadState: Boolean) :Unit{}

    /*  Subscribe to changes coming from the repository and forward each posted
    * state to the result live data.
    * */
    fun subscribeToRepository() {
        // Removing first lets initialize() run more than once, since MediatorLiveData rejects
        // re-adding one source with a new observer.
        resultLiveData.removeSource(repository.uploadStatus)
        resultLiveData.addSource(repository.uploadStatus) {
            // postValue allows the repository to emit from a background thread.
            resultLiveData.postValue(it)
        }
    }

}
