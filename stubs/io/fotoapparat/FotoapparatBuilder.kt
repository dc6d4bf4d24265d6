// Stand-in for the camera library io.fotoapparat: collects the settings for a Fotoapparat.
// The stand-in has one lens and one resolution, so the lens and resolution selectors and the
// focus view are accepted but change nothing.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class FotoapparatBuilder internal constructor(private val context: Context) {
    private var view: CameraView? = null
    private var scaleType = ScaleType.CenterCrop
    /**
     * With no focusMode call this selector picks nothing, so the stub camera falls back to Fixed
     * focus, while the library's default prefers continuous picture focus, then auto, then fixed.
     */
    private var focusMode: Iterable<FocusMode>.() -> FocusMode? = { null }
    private var processor: FrameProcessor? = null
    private var errorCallback: (CameraException) -> Unit = {}

    fun into(view: CameraView): FotoapparatBuilder = apply { this.view = view }

    fun previewScaleType(scaleType: ScaleType): FotoapparatBuilder = apply { this.scaleType = scaleType }

    fun previewResolution(selector: Iterable<Resolution>.() -> Resolution?): FotoapparatBuilder = this

    fun lensPosition(selector: Iterable<LensPosition>.() -> LensPosition?): FotoapparatBuilder = this

    fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?): FotoapparatBuilder = apply { focusMode = selector }

    fun focusView(view: FocusView): FotoapparatBuilder = this

    fun photoResolution(selector: Iterable<Resolution>.() -> Resolution?): FotoapparatBuilder = this

    fun frameProcessor(processor: FrameProcessor?): FotoapparatBuilder = apply { this.processor = processor }

    fun cameraErrorCallback(callback: (CameraException) -> Unit): FotoapparatBuilder = apply { errorCallback = callback }

    fun build(): Fotoapparat = Fotoapparat(context, view, scaleType, focusMode, processor, errorCallback)
}
