package com.gallaza.idenfysdk.core.ui.uihelpers

/**
 * The camera preview view's size in pixels.
 */
class CameraViewSize(@JvmField val width: Int, @JvmField val height: Int)
