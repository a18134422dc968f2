/*
 * Reads the item at the chosen index from the adapter as a String, which throws if the item is not
 * a String, then dismisses the dialog.
 */
package com.ralvimex.drive.activity

import android.content.DialogInterface
import android.widget.ArrayAdapter

internal class ItemSelectListener(val adapter: ArrayAdapter<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val selected = adapter.getItem(which) as String
        dialog.dismiss()
    }
}
