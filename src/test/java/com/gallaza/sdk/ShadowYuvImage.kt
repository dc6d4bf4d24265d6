/*
 * Installed through @Config in ResultsFlowTest. Each call reads the real image's NV21 buffer and
 * size through @RealObject and converts only the requested rectangle, pixel by pixel, into an ARGB
 * bitmap. It returns whatever that bitmap's JPEG compress returns.
 */
package com.gallaza.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/**
 * Robolectric cannot encode NV21 frames to JPEG; this decodes them to pixels and lets the Bitmap
 * encoder write the JPEG, so the camera frames reach the SDK as real images.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val width = image.width
        val height = image.height
        val pixels = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val luma = (data[y * width + x].toInt() and 0xff) - 16
            // NV21 holds the full-size luma plane first, then one V,U byte pair for each 2×2 block
            // of pixels, V before U.
            val chroma = width * height + (y / 2) * width + (x / 2) * 2
            val v = (data[chroma].toInt() and 0xff) - 128
            val u = (data[chroma + 1].toInt() and 0xff) - 128
            // This is integer BT.601 conversion scaled by 256. Luma 235 with neutral chroma gives
            // (298·219+128)>>8 = 255, luma 16 gives 0, and every channel is clamped to 0..255.
            val c = 298 * luma
            pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = Color.rgb(
                ((c + 409 * v + 128) shr 8).coerceIn(0, 255),
                ((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255),
                ((c + 516 * u + 128) shr 8).coerceIn(0, 255))
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
