/*
 * Shows a date dialog and, once a day is chosen, a 24-hour time dialog, building the result in one
 * Calendar. The dialog limits the day but not the time, so the final value is clamped into
 * [minDate, maxDate] before being formatted for the callback.
 */
package com.ralvimex.drive.utilities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date then time picker held between minDate and maxDate. The choice reaches the callback as
 * "yyyy.MM.dd HH:mm:ss" text.
 */
public class DateTimePickerDialog {

    public interface IDateTimePicker {
        /**
         * The value passed is the formatted String.
         */
        void onDateTimeRecieved(Object dateTime);
    }

    private final Context context;
    private final Calendar minDate;
    private final Calendar maxDate;
    private final IDateTimePicker callback;

    public DateTimePickerDialog(Context context, Calendar minDate, Calendar maxDate, IDateTimePicker callback) {
        this.context = context;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.callback = callback;
    }

    public void showPicker() {
        // A copy so maxDate is not changed; both dialogs open on maxDate.
        final Calendar picked = (Calendar) maxDate.clone();
        DatePickerDialog dateDialog = new DatePickerDialog(context, (view, year, month, day) -> {
            // Keeps maxDate's time of day until the time dialog sets hour and minute.
            picked.set(year, month, day);
            new TimePickerDialog(context, (timeView, hour, minute) -> {
                picked.set(Calendar.HOUR_OF_DAY, hour);
                picked.set(Calendar.MINUTE, minute);
                picked.set(Calendar.SECOND, 0);
                // For example, minDate today 10:00 and a pick of today 09:00 becomes minDate
                // exactly, its own seconds included.
                if (picked.before(minDate)) {
                    picked.setTime(minDate.getTime());
                } else if (picked.after(maxDate)) {
                    picked.setTime(maxDate.getTime());
                }
                callback.onDateTimeRecieved(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH).format(picked.getTime()));
            }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true).show();
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        // These limit only which days can be chosen.
        dateDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dateDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        dateDialog.show();
    }
}
