/*
 * Formats the picked Calendar's instant with DateUtils.format and writes the result into the given
 * EditText, replacing its current text.
 */
package com.ralvimex.drive.activity

import android.widget.EditText
import app.core.shared.ids.Callback
import com.ralvimex.drive.utilities.DateUtils
import java.util.Calendar

internal class DatePickedCallback(val text: EditText) : Callback<Calendar> {
    override fun onResult(selectedDate: Calendar) {
        val formatted = DateUtils.format(selectedDate.time)
        text.setText(formatted)
    }
}
