/*
 * Self-rescheduling poll that asks photoProcessor for a byte frame, hands it to cameraViewModel as
 * a recording frame, and reposts itself on photoHandler.
 */
package app.camera.focus

import app.frame.processing.ImageFrameProcessor.ByteFrameCallback

class FrameCaptureTask(private val fragment: DocumentCameraSessionFragment): Runnable {

    override fun run() {
        fragment.photoProcessor!!.requestBytes(object : ByteFrameCallback {
            override fun onByteFrame(bytes: ByteArray?, angle: Int, position: String?) {
                // A null frame throws here.
                fragment.cameraViewModel.addRecordingFrame(bytes!!)
            }
        })

        // Request the next frame every 250 ms
        fragment.photoHandler.postDelayed(this, 250)
    }
}
