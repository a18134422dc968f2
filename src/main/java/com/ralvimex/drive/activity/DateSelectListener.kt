/*
 * Date picker callback that formats the chosen Calendar's time with DateUtils.formatDate and
 * writes the text into the given EditText.
 */
package com.ralvimex.drive.activity

import android.widget.EditText
import app.core.shared.ids.Callback
import com.ralvimex.drive.utilities.DateUtils
import java.util.Calendar

internal class DateSelectListener(private val editText: EditText?) : Callback<Calendar?> {
    override fun onResult(calendar: Calendar?) {
        // Both the calendar and the editText must be non-null; either null throws a
        // NullPointerException here.
        val selected = DateUtils.formatDate(calendar!!.time)
        editText!!.setText(selected)
    }
}
