package app.gallaza.splash

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gallazaSdk.R

/**
 *  Fragment start screen
 */
class SplashFragment : Fragment() {
    private var splashIcon: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Looks up the host app's own splash layout by name at runtime. getIdentifier returns 0
        // when no such layout exists.
        val layoutId = context!!.resources.getIdentifier(
                "gallaza_splash_screen",
                "layout", context!!.packageName
        )

        /**
         * If developer didn't specify own splash screen, default will be inflated.
         */
        if (layoutId == 0) {
            return inflater.inflate(R.layout.gallaza_splash_screen_fragment_layout, container, false)
        }

        return inflater.inflate(layoutId, container, false)
    }

    /**
     * Method called after onCreateView is executed
     *
     * @param view Root view object
     * @param savedInstanceState Bundle
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        try {
            // A splash_screen_logo view from the host app takes priority. Otherwise the default
            // icon view is used.
            val splashIconId = context!!.resources.getIdentifier("splash_screen_logo",
                    "id", context!!.packageName)

            if (splashIconId == 0) {
                splashIcon = view
                        .findViewById(R.id.gallaza_iv_splash_screen_icon)
            } else {
                splashIcon = view.findViewById(splashIconId)
            }
        } catch (ignored: Throwable) {
            /**
             * If developer doesn't have splash logo, app shouldn't throw exception.
             */
        }
        splashIcon?.adjustViewBounds = true

        /**
        SDK gallaza icon.
         */

        val sdkIconId = context!!.resources
                .getIdentifier("gallaza_logo", "drawable", context!!.packageName)
        // The image is replaced only when an gallaza_logo drawable exists. Otherwise the icon keeps
        // the image from its layout.
        splashIcon?.let {
            if (sdkIconId != 0) {
                it.setImageDrawable(ContextCompat.getDrawable(activity!!, sdkIconId))
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement the listener, so attaching to any other context fails at once.
        if (context !is OnDocumentScanningFeatureListener) {
            throw RuntimeException(context!!.toString() + " must implement OnDocumentScanningFeatureListener")
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This interface has no methods. It is used only for the type check in onAttach.
     */
    interface OnDocumentScanningFeatureListener
}
