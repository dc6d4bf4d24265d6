/*
 * Keeps one behavior per view through a view tag and moves the sheet by translationY each time its
 * state is set.
 */
package com.gallaza.gallazaSdk.instructions.ui.utils

import android.view.View
import com.gallazaSdk.R

/**
 * Keeps a sheet at the top of the screen either expanded (3) or collapsed (4) to its first child's
 * height, moving it with its translation, and tells a callback when the state changes.
 */
class TopSheetBehavior<V : View> private constructor(private val sheet: V) {

    abstract class TopSheetCallback {
        abstract fun onStateChanged(bottomSheet: View, newState: Int)

        abstract fun onSlide(bottomSheet: View, slideOffset: Float, fromExpanded: Boolean?)
    }

    private var callback: TopSheetCallback? = null

    var state: Int = STATE_COLLAPSED
        set(value) {
            // Any other value is ignored, leaving the state and the position as they were.
            if (value != STATE_EXPANDED && value != STATE_COLLAPSED) return
            val changed = field != value
            field = value
            sheet.translationY = if (value == STATE_EXPANDED) 0f else collapsedOffset()
            // Translation is applied on every set, even an unchanged one, but the callback fires
            // only on a real change.
            if (changed) callback?.onStateChanged(sheet, value)
        }

    fun setBottomSheetCallback(callback: TopSheetCallback?) {
        this.callback = callback
    }

    private fun collapsedOffset(): Float {
        val peek = (sheet as? android.view.ViewGroup)?.getChildAt(0)?.height ?: 0
        // For a 600 px sheet with a 150 px first child this gives -450. coerceAtLeast(0) stops a
        // taller child from pushing the offset positive. A sheet that is not a ViewGroup, or has
        // no child, peeks 0 and hides fully.
        return -(sheet.height - peek).coerceAtLeast(0).toFloat()
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4

        @JvmStatic
        fun <V : View> from(view: V): TopSheetBehavior<V> {
            // The tag caches the instance, so later calls on the same view return it with its
            // callback and state.
            @Suppress("UNCHECKED_CAST")
            return view.getTag(R.id.gallaza_constraintLayout_instructions_top_sheet_root) as? TopSheetBehavior<V>
                ?: TopSheetBehavior(view).also { view.setTag(R.id.gallaza_constraintLayout_instructions_top_sheet_root, it) }
        }
    }
}
