/*
 * Shows a driver's earnings for one month from a JSON string cached in the "Earnings" preferences,
 * one row per day, and lets the user narrow the list to a from/to day range chosen with a calendar
 * picker. onCreate sets up views and preferences, binds the click handlers, then fills the list
 * from the cache. Picking a from date and then a to date drives showDatePicker, whose callback
 * filters the cached rows by day of month. Tapping a row posts a day-wise earnings request, stores
 * the reply in the same preferences file and opens DriveDayWiseEarnings.
 */
package com.ralvimex.drive.activity.earnings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.utilities.CalendarPickerDialog;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.adapter.MonthlyEarningsAdapter;
import app.core.shared.ids.Callback;
import core.base.app.network.ResponseCallback;
import app.models.TextBlock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveMonthlyEarnings extends BaseActivity implements
        View.OnClickListener,
        MonthlyEarningsAdapter.OnMonthClickListener {

    /**
     * Backing lists for the adapter; each load clears and refills the same list object, then
     * installs a new adapter over it.
     */
    private ArrayList<TextBlock> rangeEarnings, allEarnings;
    /**
     * Job type read from preferences in initViews and sent with each day-wise earnings request.
     */
    private String jobType;
    private ImageView backButton;
    private ImageView refreshButton;

    private RecyclerView earningsList;
    private MonthlyEarningsAdapter adapter;


    private TextView fromDateView;
    private TextView toDateView;
    private TextView headerView;


    //Calendar
    private Calendar fromCalendar;
    private Calendar toCalendar;
    private Calendar todayCalendar;
    /**
     * The one pattern used both to write picked dates into the date views and to parse them back,
     * so those texts always round-trip through getDayOfMonth and getMonthOfDate.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * One-based month, since showDatePicker passes month - 1 to GregorianCalendar, which expects a
     * zero-based month.
     */
    private int month;
    private int year;

    //Local storage
    private SharedPreferences prefs;
    private PreferenceStore preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first, because bindClickListeners needs the found views and
        // loadAllEarnings needs prefs and the lists it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_monthly_earnings);
        Log.e("LifeCycle__", "onCreate_B");
        initViews();
        bindClickListeners();
        loadAllEarnings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("LifeCycle__", "onDestroy_B");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("LifeCycle__", "onPause_B");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("LifeCycle__", "onRestart_B");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e("LifeCycle__", "onResume_B");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("LifeCycle__", "onStart_B");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("LifeCycle__", "onStop_B");
    }

    @Override
    protected void onServerMessage(String message) {
        // Leaves this screen for HomePage, passing the server text as the "ServerMsg" extra, and
        // finishes so back does not return here.
        this.startActivity(new Intent(this, HomePage.class)
                .putExtra("ServerMsg", message));
        finish();
    }

    @Override
    protected void initSession(PreferenceStore preference) {


    }

    /**
     * Rebuilds the full list from the cached "Monthlyearns" array, but only when its first element
     * has Status true; element 0 is also shown as a row. An empty array, a missing key or an empty
     * cache throws, the exception is caught and the list on screen is left unchanged.
     */
    private void loadAllEarnings() {
        try {
            // shows all earnings
            allEarnings.clear();

            JSONArray response = new JSONObject(prefs.getString("MonthlyEarnings", ""))
                    .getJSONArray("Monthlyearns");
            if (response.getJSONObject(0).getBoolean("Status")) {
                int count = response.length();
                for (int i = 0; i < count; i++) {
                    JSONObject day = response.getJSONObject(i);
                    TextBlock item = new TextBlock();
                    // Date goes to the footer, Amount to the subtitle and NoofTrips to the title;
                    // the same mapping is used in loadEarningsInRange.
                    item.setFooter(day.getString("Date"));
                    item.setSubtitle(day.getString("Amount"));
                    item.setTitle(day.getString("NoofTrips"));
                    allEarnings.add(item);
                }


                adapter = new MonthlyEarningsAdapter(this, allEarnings, this);
                earningsList.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshEarnings() {

        // Only acts once a from date has been picked, since an empty view has length 0; it clears
        // both dates and shows every day again.
        if (fromDateView.getText().toString().length() > 2) {

            fromDateView.setText(null);
            toDateView.setText(null);

            loadAllEarnings();
        }
    }


    /**
     * Keeps only the cached days whose day of month lies in minDay..maxDay inclusive. Month and
     * year are not compared, so with minDay 5 and maxDay 10 a row dated on the 7th is kept. A Date
     * that fails to parse counts as today's day of month.
     */
    private void loadEarningsInRange(int minDay, int maxDay) {

        try {
            rangeEarnings.clear();
            JSONArray response = new JSONObject(prefs.getString("MonthlyEarnings", ""))
                    .getJSONArray("Monthlyearns");

            if (response.getJSONObject(0).getBoolean("Status")) {

                int count = response.length();
                for (int i = 0; i < count; i++) {
                    JSONObject day = response.getJSONObject(i);
                    if (getDayOfMonth(day.getString("Date")) >= minDay
                            && getDayOfMonth(day.getString("Date")) <= maxDay
                    ) {

                        TextBlock item = new TextBlock();
                        item.setFooter(day.getString("Date"));
                        item.setSubtitle(day.getString("Amount"));
                        item.setTitle(day.getString("NoofTrips"));
                        rangeEarnings.add(item);

                    }
                }

                adapter = new MonthlyEarningsAdapter(this, rangeEarnings, this);
                earningsList.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void initViews() {
        try {
            prefs = getSharedPreferences("Earnings", android.content.Context.MODE_PRIVATE);
            preferenceHelper = new PreferenceStore(this);
            rangeEarnings = new ArrayList<>();
            allEarnings = new ArrayList<>();

            backButton = findViewById(R.id.img_back);
            earningsList = findViewById(R.id.list_monthlyEarnings);
            refreshButton = findViewById(R.id.img_refresh);


            fromDateView = findViewById(R.id.txt_fromDate);
            toDateView = findViewById(R.id.txt_toDate);

            headerView = findViewById(R.id.txt_header);


            todayCalendar = Calendar.getInstance();

            // These defaults apply only when the keys are missing from the "Earnings" file.
            month = prefs.getInt("Month", 2);
            year = prefs.getInt("Year", 1);
            jobType = prefs.getString("SELECTEDJOBTYPE", "EMS");
            // Uses the stored month name, falling back to the current month's full name.
            headerView.setText(prefs.getString("MonthName", DateFormat.format("MMMM", new Date()).toString()));

            // Hide the amount column when "AMOUNTHIDESTATUS" is set
            if (preferenceHelper.getBoolean("AMOUNTHIDESTATUS", false)) {
                View layout = findViewById(R.id.txt_amount_monthly);
                layout.setVisibility(View.GONE);
            }


            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            earningsList.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            earningsList.addItemDecoration(dividerItemDecoration);

            earningsList.setItemAnimator(new DefaultItemAnimator());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        fromDateView.setOnClickListener(this);
        toDateView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }


    @Override
    public void onClick(View v) {
        // Dispatches the four clickable views bound in bindClickListeners; rows are handled by the
        // onClick(String) overload.
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_refresh:
                refreshEarnings();
                break;
            case R.id.txt_fromDate:
                // Choosing a new from date clears the to date and restores the full list, then
                // opens the picker starting at day 1 of the stored month.
                toDateView.setText(null);
                loadAllEarnings();
                showDatePicker(month, year, 1, fromDateView);
                break;
            case R.id.txt_toDate:
                // A to date needs a from date, because pickToDate and showDatePicker parse the
                // from-date text.
                if (TextUtils.isEmpty(fromDateView.getText().toString())) {
                    Toast.makeText(this, "Select From Date", Toast.LENGTH_SHORT).show();
                } else {
                    pickToDate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the to-date picker only if a later day is still available after the from date. In the
     * current month that means before today. In any other month it means before the last day of
     * that month.
     */
    private void pickToDate() {
        try {
            String fromDate = fromDateView.getText().toString();
            // getMonthOfDate returns a zero-based month, the same scale as Date.getMonth, so the
            // two compare directly. The year check uses the stored year, not the year in the
            // from-date text.
            if (getMonthOfDate(fromDate) == todayCalendar.getTime().getMonth() && year == todayCalendar.get(Calendar.YEAR)) {
                if (getDayOfMonth(fromDate) >= todayCalendar.getTime().getDate()) {
                    Toast.makeText(this, "Invalid From Date", Toast.LENGTH_SHORT).show();
                } else {
                    showDatePicker(month, year, getDayOfMonth(fromDate) + 1, toDateView);
                }
            } else {
                // Finds the last day of fromCalendar's month by moving one month ahead, going to
                // day 1 and stepping back one day. If fromCalendar is in a 30-day month, it lands
                // on the 1st of the next month and steps back to 30. fromCalendar was set when the
                // from picker opened.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(fromCalendar.getTime());
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, -1);
                int lastDayOfMonth = calendar.getTime().getDate();
                // When the from date is already the last day of the month, no later day is left to
                // offer.
                if (getDayOfMonth(fromDate) == lastDayOfMonth) {
                    Toast.makeText(this, "Invalid From Date", Toast.LENGTH_SHORT).show();
                } else {
                    showDatePicker(month, year, getDayOfMonth(fromDate) + 1, toDateView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the day of month of a "dd/MM/yyyy" string, or today's day of month if parsing fails,
     * so callers never receive an error value.
     */
    public final int getDayOfMonth(String dateString) {
        try {
            Date date = dateFormat.parse(dateString);
            return date.getDate();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return todayCalendar.getTime().getDate();
    }

    public final SimpleDateFormat getDateFormat() {
        return dateFormat;
    }


    /**
     * Returns the zero-based month of a "dd/MM/yyyy" string, or today's month if parsing fails.
     */
    public final int getMonthOfDate(String dateString) {
        try {
            Date date = dateFormat.parse(dateString);
            return date.getMonth();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return todayCalendar.getTime().getMonth();
    }

    /**
     * Sets fromCalendar and toCalendar as the selectable bounds and opens the picker. For the from
     * view, the lower bound is the given day of the one-based month. For the to view, the day
     * argument is ignored and the bound is the parsed from date plus one day.
     */
    public final void showDatePicker(int month, int year, int day, final TextView target) {
        try {
            if (target == fromDateView) {
                fromCalendar = new GregorianCalendar(year, month - 1, day);
            } else {
                GregorianCalendar fromCalendar = new GregorianCalendar();
                fromCalendar.setTime(dateFormat.parse(fromDateView.getText().toString()));
                // Adding 1 to the day relies on GregorianCalendar's lenient mode to roll past
                // month end, so the 31st plus one becomes the 1st of the next month.
                this.fromCalendar = new GregorianCalendar(
                        fromCalendar.get(Calendar.YEAR),
                        fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH) + 1
                );
            }
            // The upper bound is now for the current month and year, otherwise the last day of
            // fromCalendar's month, found with the same month-ahead, back-one-day steps as
            // pickToDate.
            if (month - 1 == todayCalendar.getTime().getMonth() && year == todayCalendar.get(Calendar.YEAR)) {
                // current month: up to today
                toCalendar = Calendar.getInstance();
            } else {
                // other month: up to the last day of the from-date's month
                toCalendar = Calendar.getInstance();
                toCalendar.setTime(fromCalendar.getTime());
                toCalendar.add(Calendar.MONTH, 1);
                toCalendar.set(Calendar.DATE, 1);
                toCalendar.add(Calendar.DATE, -1);
            }
            CalendarPickerDialog datePicker = new CalendarPickerDialog(
                    this,
                    fromCalendar, toCalendar, new Callback<Calendar>() {
                        @Override
                        public void onResult(Calendar selectedDate) {
                            // The picked date is formatted with the shared pattern so later calls
                            // to getDayOfMonth can parse it back.
                            String dateText = getDateFormat().format(selectedDate.getTime());

                            //setting day to target
                            target.setText(dateText);

                            if (target == toDateView) {


                                String startDate = fromDateView.getText().toString();
                                String endDate = toDateView.getText().toString();

                                // loadAllEarnings installs the full list and loadEarningsInRange
                                // then replaces that adapter, so the filtered rows are what the
                                // user sees.
                                loadAllEarnings();
                                loadEarningsInRange(getDayOfMonth(startDate),
                                        getDayOfMonth(endDate));


                            }

                        }

                    }
            );
            datePicker.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(final String tripDate) {

        try {
            JSONObject request = new JSONObject();
            request.put("cmd", settingsStore.buildDayWiseEarning(tripDate, jobType));
            new ApiRequester(
                    this, true, "Please Wait", new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (response != null) {
                                try {
                                    JSONArray res = response.getJSONArray("DayWiseEarnings");
                                    // On Status true, the raw reply and the chosen date are saved
                                    // to the "Earnings" file before DriveDayWiseEarnings starts.
                                    // Otherwise the server's Response text from the first element
                                    // is shown; a null reply does nothing.
                                    if (res.getJSONObject(0).getBoolean("Status")) {
                                        SharedPreferences.Editor editor = getSharedPreferences("Earnings", MODE_PRIVATE).edit();
                                        editor.putString("DAYWISEEARNINGS", response.toString()).apply();
                                        editor.putString("SELECTEDDATE", tripDate).apply();

                                        Intent intent = new Intent(DriveMonthlyEarnings.this, DriveDayWiseEarnings.class);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(
                                                DriveMonthlyEarnings.this,
                                                res.getJSONObject(0).getString("Response"),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onFailure(String errorString) {
                            // Transport or server failures only show the error text; the screen
                            // stays as it is.
                            Toast.makeText(DriveMonthlyEarnings.this, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }).postJson("DriverDayWiseEarnings", request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
