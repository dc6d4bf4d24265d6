/*
 * Sizes the instruction pager as a square taken from the screen width, and caps the title and text
 * widths to match. Short screens also get smaller text and a smaller ratio.
 */
package com.gallaza.gallazaSdk.instructions.ui.utils

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.TextView
import java.util.Objects
import kotlin.math.roundToInt

internal class InstructionsLayoutHelper {
    fun adjustLayout(
        context: Context,
        instructionText: TextView,
        instructionTitle: TextView,
        viewPager: ViewPager
    ) {
        val displayMetrics = DisplayMetrics()
        // Throws if the context is null, and the cast fails unless the context is an Activity.
        val windowManager = (Objects.requireNonNull(context) as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val displayHeightPixels = displayMetrics.heightPixels
        val displayWidthPixels = displayMetrics.widthPixels.toDouble()
        var proportion = 0.8
        // Screens at most 1080 px tall use 12 and 14 sp text and a 0.75 ratio instead of 0.8.
        if (displayHeightPixels <= 1080) {
            instructionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            instructionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            proportion = 0.75
        }
        val layoutParams =
            viewPager.layoutParams as ConstraintLayout.LayoutParams
        // Both sides come from the width, so the pager is square: a 1080 px wide screen gives 864
        // px, or 810 px at 0.75.
        layoutParams.height = (displayWidthPixels * proportion).roundToInt()
        layoutParams.width = (displayWidthPixels * proportion).roundToInt()
        viewPager.layoutParams = layoutParams
        instructionTitle.maxWidth = (displayWidthPixels * proportion).roundToInt()
        instructionText.maxWidth = (displayWidthPixels * proportion).roundToInt()
    }
}
