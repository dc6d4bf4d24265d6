// Stand-in for the camera library io.fotoapparat: a photo as a Bitmap plus its rotation in degrees.
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)
