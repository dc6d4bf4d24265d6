// Stand-in for the camera library io.fotoapparat: the view that takes focus taps. It only needs
// to exist; callers attach their own click and touch listeners.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * An empty layout here, unlike Fotoapparat, whose FocusView detects taps and draws a focus marker.
 */
class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
