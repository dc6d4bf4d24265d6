// Stand-in for the camera library io.fotoapparat: selectors. A selector picks one value out of
// the values the camera offers, or null when none fits.
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution

fun autoFocus(): Iterable<FocusMode>.() -> FocusMode? = { firstOrNull { it == FocusMode.Auto } }

fun continuousFocusPicture(): Iterable<FocusMode>.() -> FocusMode? =
    { firstOrNull { it == FocusMode.ContinuousFocusPicture } }

fun continuousFocusVideo(): Iterable<FocusMode>.() -> FocusMode? =
    { firstOrNull { it == FocusMode.ContinuousFocusVideo } }

fun fixed(): Iterable<FocusMode>.() -> FocusMode? = { firstOrNull { it == FocusMode.Fixed } }

/** The result of the first selector that picks something. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? = {
    selectors.asSequence().mapNotNull { selector -> selector(this) }.firstOrNull()
}

/** The resolution with the largest area. */
fun highestResolution(): Iterable<Resolution>.() -> Resolution? =
    { maxByOrNull { it.width.toLong() * it.height } }

fun back(): Iterable<LensPosition>.() -> LensPosition? = { firstOrNull { it == LensPosition.Back } }

fun front(): Iterable<LensPosition>.() -> LensPosition? = { firstOrNull { it == LensPosition.Front } }
