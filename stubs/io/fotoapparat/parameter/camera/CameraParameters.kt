// Stand-in for the camera library io.fotoapparat: the parameters the camera currently uses.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution

/**
 * Holds only four of the library's parameters; the library also reports ones such as jpegQuality
 * and previewFpsRange.
 */
data class CameraParameters(
    val flashMode: String,
    val focusMode: FocusMode,
    val pictureResolution: Resolution,
    val previewResolution: Resolution
)
