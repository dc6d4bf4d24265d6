// Stand-in for the camera library io.fotoapparat: which camera lens to use.
package io.fotoapparat.characteristic

enum class LensPosition { Back, Front }
