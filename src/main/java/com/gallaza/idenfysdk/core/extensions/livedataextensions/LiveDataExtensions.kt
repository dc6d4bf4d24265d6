package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

/**
 * Gives the LiveData a first value and returns it.
 */
fun <T : Any?> MutableLiveData<T>.default(initialValue: T) = apply { setValue(initialValue) }

/**
 * Without a JVM name both default functions compile to default(MutableLiveData, Object) and clash,
 * so Java calls this one as defaultOf.
 */
@JvmName("defaultOf")
fun <T : Any?> default(liveData: MutableLiveData<T>, initialValue: T) = liveData.default(initialValue)

/**
 * Like [default], for LiveData that may be created off the main thread.
 */
fun <T : Any?> MutableLiveData<T>.postDefault(initialValue: T) = apply { postValue(initialValue) }

/**
 * Delivers the first value only, then removes the observer.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T?) {
            // The observer is removed before forwarding, so a value set inside the callback is not
            // delivered a second time.
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}

@JvmName("observeOnceOf")
fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) = liveData.observeOnce(owner, observer)
