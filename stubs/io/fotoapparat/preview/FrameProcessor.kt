// Stand-in for the camera library io.fotoapparat: receives preview frames on a background thread.
package io.fotoapparat.preview

interface FrameProcessor {
    fun process(frame: Frame)
}
