// Stand-in for the camera library io.fotoapparat: a change to apply to a running camera
// (only the focus mode is supported).
package io.fotoapparat.configuration

import io.fotoapparat.parameter.FocusMode

class UpdateConfiguration private constructor(
    internal val focusMode: (Iterable<FocusMode>.() -> FocusMode?)?
) {

    class Builder internal constructor() {
        private var focusMode: (Iterable<FocusMode>.() -> FocusMode?)? = null

        fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?): Builder = apply { focusMode = selector }

        fun build(): UpdateConfiguration = UpdateConfiguration(focusMode)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
