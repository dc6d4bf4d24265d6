// Stand-in for the document scanning (OCR) module's screen: it shows the camera and, on the scan
// button, hands the current frame to the host as the document photo. It reads no template fields
// or MRZ, so those stay empty.
package com.gallaza.docscanning.docScanning

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.gallaza.idenfysdk.core.features.DocScanningFeatureResult
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import io.fotoapparat.Fotoapparat
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView
import java.io.ByteArrayOutputStream

class DocScanningFragment : Fragment(), FrameProcessor {
    private var listener: OnDocumentScanningFeatureListener? = null
    private var fotoapparat: Fotoapparat? = null
    @Volatile
    private var lastFrame: Frame? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? OnDocumentScanningFeatureListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        root.setBackgroundColor(Color.BLACK)
        val cameraView = CameraView(inflater.context)
        root.addView(cameraView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val scanButton = Button(inflater.context)
        scanButton.text = "Scan document"
        scanButton.setOnClickListener { scan() }
        root.addView(scanButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        fotoapparat = Fotoapparat.with(inflater.context).into(cameraView).frameProcessor(this).build()
        return root
    }

    override fun onResume() {
        super.onResume()
        fotoapparat?.start()
    }

    override fun onPause() {
        fotoapparat?.stop()
        super.onPause()
    }

    override fun process(frame: Frame) {
        lastFrame = frame
    }

    /**
     * Hands the latest preview frame to the host as the scanned document's photo; before the first
     * frame nothing happens.
     */
    fun scan() {
        val frame = lastFrame ?: return
        val jpeg = ByteArrayOutputStream()
        YuvImage(frame.image, ImageFormat.NV21, frame.size.width, frame.size.height, null)
            .compressToJpeg(Rect(0, 0, frame.size.width, frame.size.height), 90, jpeg)
        val photo: Bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        listener?.OnProvideDocScanningResults(DocScanningFeatureResult(null, null, photo))
    }
}
