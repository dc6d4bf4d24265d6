package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.support.v4.app.Fragment

/**
 * Base of the SDK's screens; their observers are bound to the support library's view lifecycle
 * owner, so they are removed with the view.
 */
abstract class ViewLifecycleFragment : Fragment()
