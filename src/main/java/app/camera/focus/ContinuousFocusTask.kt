/*
 * Runnable that reads the camera's current parameters asynchronously and, in that callback, asks
 * for continuous focus, then reopens tap-to-focus for FocusClickListener.
 */
package app.camera.focus

import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable

/**
 * Switches the camera to continuous focus, then sets focusTapEnabled; FocusClickListener only
 * reacts to taps while that flag is true.
 */
class ContinuousFocusTask(private val fragment: DocumentCameraSessionFragment): Runnable {

    override fun run() {
        if (fragment.fotoapparat != null) {
            // The body runs later in the whenAvailable callback, so fotoapparat is checked again
            // inside it, since the fragment may have cleared it by then.
            fragment.fotoapparat?.getCurrentParameters()?.whenAvailable { parameters ->
                if (parameters != null) {
                    if (parameters.focusMode != FocusMode.ContinuousFocusPicture || parameters.focusMode != FocusMode.ContinuousFocusVideo) {
                        if (fragment.fotoapparat != null) {
                            // firstAvailable picks continuous picture focus when the camera
                            // supports it, otherwise continuous video focus.
                            fragment.fotoapparat!!.updateConfiguration(
                                UpdateConfiguration.builder()
                                    .focusMode(
                                        firstAvailable(
                                            continuousFocusPicture(),
                                            continuousFocusVideo()
                                        )
                                    )
                                    .build()
                            )

                            // Set only after the update is issued, so taps stay ignored if
                            // fotoapparat became null.
                            fragment.focusTapEnabled.set(true)
                        }
                    }
                }
            }
        }
    }
}
