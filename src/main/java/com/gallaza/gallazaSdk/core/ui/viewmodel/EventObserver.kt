package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer
import gallaza.sdk.internal.common.ProcessUploadCompletion
import com.gallaza.idenfysdk.core.networking.Resource

/**
 * Relays upload completion resources, null included, into the model's uploadCompletedEvent unchanged.
 */
internal class EventObserver(private val model: CameraViewModel) : Observer<Resource<ProcessUploadCompletion>> {
    override fun onChanged(resource: Resource<ProcessUploadCompletion>?) {
        model.uploadCompletedEvent.value = resource
    }
}
