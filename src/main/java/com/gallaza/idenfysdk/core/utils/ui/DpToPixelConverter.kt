/*
 * Converts density-independent pixels to whole pixels using the system display density.
 */
package com.gallaza.idenfysdk.core.utils.ui

import android.content.res.Resources

object DpToPixelConverter {
    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
