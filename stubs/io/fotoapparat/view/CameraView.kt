// Stand-in for the camera library io.fotoapparat: the preview view. It shows the source image
// (or plain mid-grey when there is none) once a Fotoapparat using it is started.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import io.fotoapparat.parameter.ScaleType

/**
 * Shows a still bitmap in an ImageView, unlike Fotoapparat, which renders the live camera stream.
 */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val preview = ImageView(context)

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Main thread only. */
    internal fun showPreview(image: Bitmap?, scaleType: ScaleType) {
        preview.scaleType =
            if (scaleType == ScaleType.CenterCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.CENTER_INSIDE
        preview.setImageBitmap(image)
        setBackgroundColor(if (image == null) Color.rgb(128, 128, 128) else Color.BLACK)
    }
}
