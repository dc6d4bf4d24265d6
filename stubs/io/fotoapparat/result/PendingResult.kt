// Stand-in for the camera library io.fotoapparat: a result handed to callbacks later, always
// posted to the main thread (never called back inside whenAvailable/whenDone itself).
package io.fotoapparat.result

import android.os.Handler
import android.os.Looper

class PendingResult<T> internal constructor(private val value: T?) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun whenAvailable(callback: (T?) -> Unit) {
        mainHandler.post { callback(value) }
    }

    fun whenDone(listener: WhenDoneListener<T>) {
        mainHandler.post { listener.whenDone(value) }
    }
}
