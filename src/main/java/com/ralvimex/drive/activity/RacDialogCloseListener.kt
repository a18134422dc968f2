/*
 * View click listener that dismisses the AlertDialog given at construction, whichever view was
 * clicked.
 */
package com.ralvimex.drive.activity

import android.app.AlertDialog
import android.view.View

internal class RacDialogCloseListener(val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
