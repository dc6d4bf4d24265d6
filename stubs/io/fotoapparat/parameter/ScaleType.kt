// Stand-in for the camera library io.fotoapparat: how the preview is fitted into the CameraView.
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }
