/*
 * Dismisses the dialog on every click, regardless of the which argument.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface

internal object OkDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
