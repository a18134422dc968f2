/*
 * Shows a non-cancelable, title-less dialog with only a date picker. The picker opens at minDate
 * and is pushed back inside the minDate–maxDate range whenever the user moves outside it. The
 * constructor builds the whole dialog, show displays it, and onClick handles both buttons. OK
 * hands a Calendar with the picked date to the callback, while cancel closes the dialog without
 * calling it.
 */
package com.ralvimex.drive.utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import app.core.shared.ids.Callback;

import com.ralvimex.drive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarPickerDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Callback<Calendar> callback;
    Calendar selectedDate;
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * Initial picker values copied from minDate in createDialog; month is zero-based, as in
     * Calendar.
     */
    int day, month, year;

    public CalendarPickerDialog(Context context, Calendar minDate, Calendar maxDate, Callback<Calendar> callback) {
        new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
        // Sets the default locale for the whole process, so later default-locale formatting
        // anywhere in the app is affected, not only this dialog.
        Locale.setDefault(Locale.ENGLISH);
        this.context = context;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.callback = callback;
        createDialog();
    }

    private void createDialog() {
        Locale.setDefault(Locale.ENGLISH);
        dialog = new Dialog(context);
        // A window feature must be requested before content is set, so this stays ahead of the
        // inflate and setContentView calls.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_date_time_picker, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        datePicker = dialog.findViewById(R.id.datePicker);

        timePicker = dialog.findViewById(R.id.timePicker);
        // Only the date is picked; the layout's time-of-day widget stays hidden.
        timePicker.setVisibility( View.GONE );
        year = minDate.get(Calendar.YEAR);
        day = minDate.get(Calendar.DAY_OF_MONTH);
        month = minDate.get(Calendar.MONTH);
        // The listener checks each change against the lower bound field by field, then against the
        // upper bound. Example: with minDate on 10 March, turning to 5 March of the same year
        // meets the day test (5 < 10, same year and month), so the picker snaps back to 10 March.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Keep the picked date between minDate and maxDate
                if (year < minDate.get(Calendar.YEAR))
                    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                if (monthOfYear < minDate.get(Calendar.MONTH) && year == minDate.get(Calendar.YEAR))
                    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                if (dayOfMonth < minDate.get(Calendar.DAY_OF_MONTH) && year == minDate.get(Calendar.YEAR) && monthOfYear == minDate.get(Calendar.MONTH))
                    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));

                if (year > maxDate.get(Calendar.YEAR))
                    view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
                if (monthOfYear > maxDate.get(Calendar.MONTH) && year == maxDate.get(Calendar.YEAR))
                    view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
                if (dayOfMonth > maxDate.get(Calendar.DAY_OF_MONTH) && year == maxDate.get(Calendar.YEAR) && monthOfYear == maxDate.get(Calendar.MONTH))
                    view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));

            }
        });


        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(this);

    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than cancel counts as OK. The result starts from
        // Calendar.getInstance(), so it keeps the current time of day, and only day, month and
        // year come from the picker.
        if (v.getId() != R.id.btn_cancel) {
            selectedDate = Calendar.getInstance();

            selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            selectedDate.set(Calendar.MONTH, datePicker.getMonth());
            selectedDate.set(Calendar.YEAR, datePicker.getYear());
            callback.onResult(selectedDate);
        }
        // Dismissed on both paths, because the dialog is not cancelable and these buttons are its
        // only way out.
        dialog.dismiss();
    }
}
