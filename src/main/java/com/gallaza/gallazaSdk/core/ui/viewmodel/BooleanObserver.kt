package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

/**
 * Copies each value, null included, into captureInProgress.
 */
internal class BooleanObserver(private val model: CameraViewModel) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        model.captureInProgress.value = t
    }
}
