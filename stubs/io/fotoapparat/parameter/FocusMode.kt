// Stand-in for the camera library io.fotoapparat: the focus modes; the stand-in supports all four.
package io.fotoapparat.parameter

/**
 * Only four modes are offered here, as an enum; the library's FocusMode is a sealed class that
 * also has Infinity, Macro and Edof.
 */
enum class FocusMode { ContinuousFocusPicture, ContinuousFocusVideo, Auto, Fixed }
