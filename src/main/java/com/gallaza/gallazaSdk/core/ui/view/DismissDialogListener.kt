/*
 * Dismisses the dialog on any button click, ignoring which button was pressed.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
