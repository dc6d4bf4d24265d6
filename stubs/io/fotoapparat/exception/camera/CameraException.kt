// Stand-in for the camera library io.fotoapparat: the error reported to the camera error callback.
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
