// Stand-in for the camera library io.fotoapparat: a width x height size in pixels.
package io.fotoapparat.parameter

data class Resolution(@JvmField val width: Int, @JvmField val height: Int)
