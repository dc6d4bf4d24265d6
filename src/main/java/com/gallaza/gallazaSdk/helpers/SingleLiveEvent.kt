package com.gallaza.gallazaSdk.helpers

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LiveData for events: each value set is delivered once, to the lifecycle observer that sees it
 * first, and is not replayed to observers that come later.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        super.observe(owner, Observer { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        })
    }

    override fun setValue(value: T?) {
        // Raised before super.setValue, because observers are called from inside that call and
        // must find the flag already set.
        pending.set(true)
        super.setValue(value)
    }
}
