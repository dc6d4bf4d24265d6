package app.camera.focus

import android.view.View
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.firstAvailable

/**
 * On a tap, switches to auto focus and posts deferredAction after 3 seconds, but only while
 * focusTapEnabled is set.
 */
class FocusClickListener(private val fragment: DocumentCameraSessionFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        if (fragment.focusTapEnabled.get()) {
            if (fragment.fotoapparat != null) {
                // Cleared before the asynchronous parameter read, so further taps are ignored
                // until focusTapEnabled is set again.
                fragment.focusTapEnabled.set(false)

                fragment.fotoapparat!!.getCurrentParameters().whenDone(object : WhenDoneListener<CameraParameters> {
                    override fun whenDone(it: CameraParameters?) {
                        if (it != null) {
                            if (it.focusMode != FocusMode.Auto) {
                                // Checked again because the camera may be released before the
                                // parameters arrive.
                                if (fragment.fotoapparat != null) {
                                    fragment.fotoapparat!!.updateConfiguration(
                                        UpdateConfiguration.builder()
                                            .focusMode(
                                                firstAvailable(
                                                    autoFocus()
                                                )
                                            ).build()
                                    )
                                    // Posts deferredAction to run 3000 ms later on
                                    // sessionHandler; nothing is posted if either is null.
                                    if (fragment.sessionHandler != null && fragment.deferredAction != null) {
                                        fragment.sessionHandler?.postDelayed(
                                            fragment.deferredAction,
                                            3000
                                        )
                                    }
                                }
                            }
                            // Already in auto focus: only the switch back is posted.
                            if (it.focusMode == FocusMode.Auto) {
                                if (fragment.sessionHandler != null && fragment.deferredAction != null) {
                                    fragment.sessionHandler?.postDelayed(
                                        fragment.deferredAction,
                                        3000
                                    )
                                }
                            }
                        }
                    }
                })
            }
        }
    }
}
