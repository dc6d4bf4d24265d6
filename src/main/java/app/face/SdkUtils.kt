package app.face

import io.fotoapparat.parameter.Resolution

object SdkUtils {
    /**
     * How many photo pixels one preview frame pixel spans, by width.
     */
    @JvmStatic
    fun getScreenToCameraScale(pictureResolution: Resolution, cameraResolution: Resolution): Float =
        if (cameraResolution.width == 0) 0f else pictureResolution.width.toFloat() / cameraResolution.width
}
