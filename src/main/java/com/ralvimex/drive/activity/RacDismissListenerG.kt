package com.ralvimex.drive.activity

import android.content.DialogInterface

/**
 * Stateless dialog button listener that dismisses the dialog for any button index.
 */
internal object RacDismissListenerG : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
