/*
 * Singleton dialog button handler that cancels the dialog reporting the click, whichever button it
 * was.
 */
package com.ralvimex.drive.activity

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
