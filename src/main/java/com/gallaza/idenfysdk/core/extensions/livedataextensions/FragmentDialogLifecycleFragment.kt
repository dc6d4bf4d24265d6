package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.support.v4.app.DialogFragment

/**
 * Base of the SDK's dialog screens, with the support library's view lifecycle owner.
 */
abstract class FragmentDialogLifecycleFragment : DialogFragment()
