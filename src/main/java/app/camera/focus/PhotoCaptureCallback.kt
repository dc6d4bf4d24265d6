package app.camera.focus

import android.graphics.Bitmap
import app.frame.processing.ImageFrameProcessor.BitmapFrameCallback
import io.fotoapparat.result.BitmapPhoto

class PhotoCaptureCallback(private val fragment: DocumentCameraSessionFragment): BitmapFrameCallback {

    override fun onBitmapFrame(bitmap: Bitmap?, requestCount: Int, sessionType: String?) {
        // requestCount is passed as the photo's rotation value; a null bitmap throws here.
        val bitmapPhoto = BitmapPhoto(bitmap!!, requestCount)
        fragment.handlePhoto(bitmapPhoto, false)
    }
}
