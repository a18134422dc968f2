/*
 * Dismiss handlers: each instance dismisses one fixed AlertDialog on a view click, and the
 * companion, usable as a dialog button listener, dismisses whichever dialog reported the click.
 */
package com.ralvimex.drive.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

internal class DismissClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        alertDialog.dismiss()
    }

    companion object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
