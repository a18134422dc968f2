/*
 * Dialog button listener that cancels the dialog, whichever button was pressed.
 */
package com.ralvimex.drive.activity

import android.content.DialogInterface

internal object RacCancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
