/*
 * Draws a frame guide over the camera preview. A caller sets the rectangle in view pixels with
 * setValuesForRectangle and can turn the shading off. onDraw then shades everything outside the
 * rectangle with partly transparent black and strokes a white outline on its edge. Nothing is
 * drawn until a non-empty rectangle is set. Neither setter requests a redraw, so a change shows
 * only at the next draw.
 */
package com.gallaza.idenfysdk.core.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Darkens the camera preview outside a rectangle and outlines it, so the user sees where to hold
 * the document.
 */
class CustomViewHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val rect = RectF()
    private var transparentBackgroundVisible = true
    private val shade = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val outline = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
        isAntiAlias = true
    }

    fun setValuesForRectangle(left: Int, top: Int, right: Int, bottom: Int) {
        rect.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    fun changeTransparentBackgroundVisibility(visible: Boolean) {
        transparentBackgroundVisible = visible
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (rect.isEmpty) return
        if (transparentBackgroundVisible) {
            val path = Path().apply {
                // EVEN_ODD turns the inner rectangle into a hole in the full-view rectangle, so
                // only the area outside it is shaded.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addRect(rect, Path.Direction.CW)
            }
            canvas.drawPath(path, shade)
        }
        canvas.drawRect(rect, outline)
    }
}
