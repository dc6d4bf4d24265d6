// Stand-in for the camera library io.fotoapparat: listener for a PendingResult.
package io.fotoapparat.result

interface WhenDoneListener<T> {
    fun whenDone(it: T?)
}
