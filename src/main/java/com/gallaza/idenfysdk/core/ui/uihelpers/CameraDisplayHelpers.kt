package com.gallaza.idenfysdk.core.ui.uihelpers

import android.graphics.RectF

object CameraDisplayHelpers {
    /**
     * The part of a viewWidth x viewHeight view that a preview of the given height/width ratio
     * covers when it is fitted inside and centred; null for an empty view or ratio.
     */
    @JvmStatic
    fun getVisibleArea(viewWidth: Int, viewHeight: Int, aspectRatio: Double): RectF? {
        if (viewWidth <= 0 || viewHeight <= 0 || aspectRatio <= 0) return null
        var width = viewWidth.toFloat()
        // For example, a 1080x1920 view with ratio 1.5 gives height 1620, which fits, so top is
        // 150 and the area runs from 0,150 to 1080,1770.
        var height = (viewWidth * aspectRatio).toFloat()
        if (height > viewHeight) {
            // For example, a 1080x1200 view with ratio 1.5 gives 1620, which is too tall, so the
            // area is 800x1200 with left 140.
            height = viewHeight.toFloat()
            width = (viewHeight / aspectRatio).toFloat()
        }
        val left = (viewWidth - width) / 2
        val top = (viewHeight - height) / 2
        return RectF(left, top, left + width, top + height)
    }
}
