package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Follows the app process going to the background and coming back, as a flag and as LiveData.
 */
class ForegroundBackgroundListener : LifecycleObserver {
    var appIsInBackground = false
        private set
    val appIsInBackgroundLiveData = MutableLiveData<Boolean>()
    /** True each time the app comes back after having been in the background. */
    val backToAppLiveData = MutableLiveData<Boolean>()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        appIsInBackground = true
        appIsInBackgroundLiveData.value = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Checked before the flag is cleared, so the first ON_START after creation sends nothing.
        // The value stays true afterwards, and LiveData replays it to each new observer.
        if (appIsInBackground) backToAppLiveData.value = true
        appIsInBackground = false
        appIsInBackgroundLiveData.value = false
    }
}
