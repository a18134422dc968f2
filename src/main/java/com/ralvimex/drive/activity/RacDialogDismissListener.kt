/*
 * View click listener that dismisses the Dialog given at construction, whichever view was clicked.
 */
package com.ralvimex.drive.activity

import android.app.Dialog
import android.view.View

internal class RacDialogDismissListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
