package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer
import gallaza.sdk.internal.common.ProcessUploadCompletion
import gallaza.sdk.internal.common.Resource2

/**
 * Relays upload completion resources, null included, into the model's uploadCompletedEvent unchanged.
 */
internal class EventObserver(private val model: CameraViewModel) : Observer<Resource2<ProcessUploadCompletion>> {
    override fun onChanged(resource: Resource2<ProcessUploadCompletion>?) {
        model.uploadCompletedEvent.value = resource
    }
}
