package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer
import com.gallaza.idenfysdk.core.networking.Resource
import app.initialloading.model.InitialLoadingData

/**
 * Forwards each initial loading resource, including null, into the model's resourceMediator.
 */
internal class ResourceObserver(private val model: CameraViewModel) : Observer<Resource<InitialLoadingData>> {
    override fun onChanged(initialLoadingDataResource: Resource<InitialLoadingData>?) {
        model.resourceMediator.value = initialLoadingDataResource
    }
}
