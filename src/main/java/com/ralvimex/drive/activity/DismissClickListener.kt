package com.ralvimex.drive.activity

import android.app.AlertDialog
import android.view.View

/**
 * Click handler that closes the given dialog.
 */
internal class DismissClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        alertDialog.dismiss()
    }
}
