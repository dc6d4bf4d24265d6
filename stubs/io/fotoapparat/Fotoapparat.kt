// Stand-in for the camera library io.fotoapparat: a fake camera. While started it hands the
// frame processor NV21 preview frames, about every 100 ms on a background daemon thread, made
// from Fotoapparat.sourceImage or, when that is null, from a plain mid-grey 640x480 image.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.view.CameraView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Fotoapparat internal constructor(
    context: Context,
    private val view: CameraView?,
    private val scaleType: ScaleType,
    focusModeSelector: Iterable<FocusMode>.() -> FocusMode?,
    private val frameProcessor: FrameProcessor?,
    private val errorCallback: (CameraException) -> Unit
) {
    private val mainHandler = Handler(context.mainLooper)

    @Volatile
    private var focusMode: FocusMode = FocusMode.values().asIterable().focusModeSelector() ?: FocusMode.Fixed

    /** Counted down by stop(); null while stopped. */
    private var running: CountDownLatch? = null

    /** Last converted source, so an unchanged image is not converted again for every frame. */
    private val cacheLock = Any()
    private var cachedSource: Bitmap? = null
    private var cachedGeneration = 0
    private var cachedFrame: Frame? = null

    /** The photo size: the source image size, or 640x480 without one. */
    val pictureResolution: Resolution
        get() = usable(sourceImage)?.let { Resolution(it.width, it.height) } ?: PLAIN_SIZE

    fun start() {
        val stopSignal = CountDownLatch(1)
        val alreadyStarted = synchronized(this) {
            val started = running != null
            if (!started) running = stopSignal
            started
        }
        if (alreadyStarted) {
            errorCallback(CameraException("The camera is already started."))
            return
        }
        showOnView(sourceImage)
        val thread = Thread({ produceFrames(stopSignal) }, "fotoapparat-stand-in-frames")
        thread.isDaemon = true
        thread.start()
    }

    fun stop() {
        synchronized(this) {
            running?.countDown()
            running = null
        }
    }

    fun getCurrentParameters(): PendingResult<CameraParameters> {
        val size = frameSize(sourceImage)
        // Flash is always reported as "off" here, while the library reports the camera's actual
        // flash setting.
        return PendingResult(CameraParameters("off", focusMode, pictureResolution, size))
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        val selector = configuration.focusMode ?: return
        FocusMode.values().asIterable().selector()?.let { focusMode = it }
    }

    private fun produceFrames(stopSignal: CountDownLatch) {
        var shown = sourceImage
        do {
            val source = sourceImage
            if (source !== shown) {
                shown = source
                showOnView(source)
            }
            val frame = frameFor(source)
            if (stopSignal.count > 0 && frameProcessor != null) {
                try {
                    frameProcessor.process(frame)
                } catch (e: Exception) {
                    Log.e("Fotoapparat", "The frame processor failed on a frame", e)
                }
            }
        } while (!stopSignal.await(FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS))
    }

    private fun showOnView(image: Bitmap?) {
        val target = view ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.showPreview(image, scaleType)
        } else {
            mainHandler.post { target.showPreview(image, scaleType) }
        }
    }

    /** A fresh frame (own byte array) for the source; conversion is cached per image. */
    private fun frameFor(source: Bitmap?): Frame = synchronized(cacheLock) {
        val image = usable(source)
        val generation = image?.generationId ?: 0
        var frame = cachedFrame
        if (frame == null || cachedSource !== image || cachedGeneration != generation) {
            frame = if (image == null) plainFrame() else toNv21Frame(image)
            cachedSource = image
            cachedGeneration = generation
            cachedFrame = frame
        }
        // Rotation is always 0 here, while the library gives each frame the rotation that follows
        // from the camera and screen orientation.
        Frame(frame.size, frame.image.copyOf(), 0)
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 100L
        private val PLAIN_SIZE = Resolution(640, 480)
        private val PLAIN_COLOR = Color.rgb(128, 128, 128)

        /** The image the fake camera films; null gives a plain mid-grey 640x480 image. */
        @JvmStatic
        @Volatile
        var sourceImage: Bitmap? = null

        @JvmStatic
        fun with(context: Context): FotoapparatBuilder = FotoapparatBuilder(context)

        /** The source if frames can be made from it (not recycled, at least 2x2), else null. */
        private fun usable(source: Bitmap?): Bitmap? =
            source?.takeIf { !it.isRecycled && it.width >= 2 && it.height >= 2 }

        /** The source size rounded down to even numbers, or 640x480 without a usable source. */
        private fun frameSize(source: Bitmap?): Resolution {
            val image = usable(source) ?: return PLAIN_SIZE
            return Resolution(image.width and 1.inv(), image.height and 1.inv())
        }

        private fun plainFrame(): Frame {
            val row = IntArray(PLAIN_SIZE.width) { PLAIN_COLOR }
            return nv21(PLAIN_SIZE) { _, out -> row.copyInto(out) }
        }

        private fun toNv21Frame(source: Bitmap): Frame {
            val size = frameSize(source)
            return nv21(size) { y, out -> source.getPixels(out, 0, size.width, 0, y, size.width, 1) }
        }

        /**
         * NV21: the full Y plane, then one interleaved V,U pair per 2x2 block (taken from the
         * block's top-left pixel). BT.601 integer conversion. readRow fills one row of ARGB pixels.
         */
        private fun nv21(size: Resolution, readRow: (Int, IntArray) -> Unit): Frame {
            val w = size.width
            val h = size.height
            val out = ByteArray(w * h * 3 / 2)
            val row = IntArray(w)
            for (y in 0 until h) {
                readRow(y, row)
                val chromaStart = w * h + (y / 2) * w
                for (x in 0 until w) {
                    val p = row[x]
                    val r = (p shr 16) and 0xFF
                    val g = (p shr 8) and 0xFF
                    val b = p and 0xFF
                    out[y * w + x] = clamp(((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
                    if (y % 2 == 0 && x % 2 == 0) {
                        out[chromaStart + x] = clamp(((112 * r - 94 * g - 18 * b + 128) shr 8) + 128)
                        out[chromaStart + x + 1] = clamp(((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128)
                    }
                }
            }
            return Frame(size, out, 0)
        }

        private fun clamp(v: Int): Byte = v.coerceIn(0, 255).toByte()
    }
}
