package app.camera.focus

import android.graphics.Bitmap
import app.frame.processing.ImageFrameProcessor.BitmapFrameCallback
import io.fotoapparat.result.BitmapPhoto

class PhotoCaptureCallback(private val fragment: DocumentCameraSessionFragment): BitmapFrameCallback {

    override fun onBitmapFrame(bitmap: Bitmap?, angle: Int, position: String?) {
        // angle is passed as the photo's rotation value; a null bitmap throws here.
        val bitmapPhoto = BitmapPhoto(bitmap!!, angle)
        fragment.handlePhoto(bitmapPhoto, false)
    }
}
