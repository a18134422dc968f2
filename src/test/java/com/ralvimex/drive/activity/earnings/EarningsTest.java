/*
 * Exercises the earnings screens from the home menu down to single trips, plus a date-range
 * filter, hidden amounts and paying dues through PaytmPGService. All of it runs against
 * EarningsService data on a BackendServer. setUp fills one month a year back, and the month before
 * it, with trips, so each assert is a sum over those trips. Two cases skip the network: they seed
 * the "Earnings" shared preferences and build the activity with no intent. row forces a layout
 * before reading a row, and the dues case counts backend requests to detect reloads.
 */
package com.ralvimex.drive.activity.earnings;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.paytm.pgsdk.PaytmPGService;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.activity.earningsscreen.Earnings;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;
import standin.EarningsService;

@RunWith(RobolectricTestRunner.class)
public class EarningsTest {

    private static final String MOBILE = "9876543210";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private EarningsService earnings;
    /** The first day of this month a year ago: the same month number as today's, another year. */
    private final LocalDate month = LocalDate.now().minusYears(1).withDayOfMonth(1);

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        earnings = new EarningsService(backend);
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        backend.fleet.addDriver(MOBILE, "Ravi", "D55");
        // T1 and T2 share day 3 and T3 is on day 10. T4 is the only TAXI trip, and T5 falls in the
        // previous month; the asserts below are sums over these rows.
        earnings.addTrip(MOBILE, "EMS", month.withDayOfMonth(3), "T1", "250.00", "25.50", 12.5, 30);
        earnings.addTrip(MOBILE, "EMS", month.withDayOfMonth(3), "T2", "150.50", "15.25", 8, 20);
        earnings.addTrip(MOBILE, "EMS", month.withDayOfMonth(10), "T3", "300.00", "30.00", 20, 45);
        earnings.addTrip(MOBILE, "TAXI", month.withDayOfMonth(20), "T4", "99.00", "9.00", 5, 15);
        earnings.addTrip(MOBILE, "EMS", month.minusMonths(1).withDayOfMonth(5), "T5", "100.00", "10.00", 4, 10);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A RecyclerView here has no size until it is measured, so it is measured and laid out at a
     * fixed 1080 by 1920 first. Without this, findViewHolderForAdapterPosition finds no holder for
     * the position.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts 0 when the list has no adapter yet, so waits can poll it before the data arrives.
     */
    private static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The logged-in driver's HomePage, with its menu entry (earnings or dues) tapped. */
    private HomePage fromHomeMenu(int entry) {
        // Logs in first because HomePage is built from the intent that the login starts.
        TestSupport.loginWith(MOBILE, "KA01AB1234");
        HomePage home = Robolectric.buildActivity(HomePage.class, nextStarted(HomePage.class)).setup().get();
        shadowOf(home).clickMenuItem(entry);
        return home;
    }

    @Test
    public void monthListToMonthToDayShowsTheServersSums() throws Exception {
        HomePage host = fromHomeMenu(R.id.action_earnings);
        // The list may be absent or empty until the months reply arrives, so both conditions are
        // polled.
        waitUntil("months listed", () -> host.findViewById(R.id.list_myEarnings) != null
                && rows(host.findViewById(R.id.list_myEarnings)) > 0);
        RecyclerView months = host.findViewById(R.id.list_myEarnings);
        // Before a job type is picked, one month row appears, and its 99.00 equals T4's amount
        // alone.
        assertEquals(1, rows(months));
        assertEquals("99.00", text(row(months, 0), R.id.txt_totalamount));

        // Picking EMS in the filter dialog reloads the list in place, so the view is looked up
        // again below.
        host.findViewById(R.id.lay_filter).performClick();
        RadioGroup types = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        for (int i = 0; i < types.getChildCount(); i++) {
            if (((RadioButton) types.getChildAt(i)).getText().toString().equals("EMS")) {
                types.getChildAt(i).performClick();
            }
        }
        months = host.findViewById(R.id.list_myEarnings);
        // EMS gives two months: the one with T1 to T3 and the one with T5. The first row totals 3
        // trips and 250.00 + 150.50 + 300.00 = 700.50.
        assertEquals(2, rows(months));
        View first = row(months, 0);
        assertEquals("3", text(first, R.id.txt_totaltrips));
        assertEquals("700.50", text(first, R.id.txt_totalamount));

        first.performClick();
        Intent monthScreen = nextStarted(DriveMonthlyEarnings.class);
        DriveMonthlyEarnings monthly = Robolectric.buildActivity(DriveMonthlyEarnings.class, monthScreen).setup().get();
        RecyclerView days = monthly.findViewById(R.id.list_monthlyEarnings);
        // The day rows are day 3 and day 10. Day 3 holds T1 and T2, which give 250.00 + 150.50 =
        // 400.50.
        assertEquals(2, rows(days));
        View day3 = row(days, 0);
        assertEquals(DAY.format(month.withDayOfMonth(3)), text(day3, R.id.txt_tripdate));
        assertEquals("2", text(day3, R.id.txt_nooftrips));
        assertEquals("400.50", text(day3, R.id.txt_trip_amt));

        day3.performClick();
        Intent dayScreen = nextStarted(DriveDayWiseEarnings.class);
        DriveDayWiseEarnings daily = Robolectric.buildActivity(DriveDayWiseEarnings.class, dayScreen).setup().get();
        RecyclerView trips = daily.findViewById(R.id.list_monthlyEarnings);
        // Each trip row puts the trip number in the date field and joins distance and duration
        // with a line break, so 12.5 and 30 become "12.5 km\n30 min". The header shows the chosen
        // day.
        assertEquals(2, rows(trips));
        assertEquals("T1", text(row(trips, 0), R.id.txt_tripdate));
        assertEquals("250.00", text(row(trips, 0), R.id.txt_trip_amt));
        assertEquals("12.5 km\n30 min", text(row(trips, 0), R.id.txt_nooftrips));
        assertEquals(DAY.format(month.withDayOfMonth(3)), ((TextView) daily.findViewById(R.id.txt_header)).getText().toString());
    }

    private void pick(int day) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(month.getYear(), month.getMonthValue() - 1, day);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void dateRangeKeepsTheDaysBetweenTheChosenDates() throws Exception {
        // From a day on or after today's day of month: the same month of this year would refuse it.
        int last = month.lengthOfMonth();
        // Capping at the month's length minus one keeps from + 1 a valid day of the month.
        int from = Math.min(LocalDate.now().getDayOfMonth(), last - 1);
        // The TreeSet sorts and drops repeats, so the row count varies. On the 15th of a 30-day
        // month it holds 1, 15, 16 and 30; on the 1st it holds only 1, 2 and 30.
        TreeSet<Integer> dayNumbers = new TreeSet<>(java.util.List.of(1, from, from + 1, last));
        JSONArray list = new JSONArray();
        for (int d : dayNumbers) {
            // Each seeded day's amount is its own day number, so day 16 becomes "16.00".
            list.put(new JSONObject().put("Status", true).put("Date", DAY.format(month.withDayOfMonth(d)))
                    .put("Amount", d + ".00").put("NoofTrips", "1"));
        }
        // The screen is built without an intent, so month, year and job type come from these keys.
        app.getSharedPreferences("Earnings", 0).edit()
                .putString("MonthlyEarnings", new JSONObject().put("Monthlyearns", list).toString())
                .putInt("Month", month.getMonthValue()).putInt("Year", month.getYear())
                .putString("SELECTEDJOBTYPE", "EMS").commit();
        DriveMonthlyEarnings screen = Robolectric.buildActivity(DriveMonthlyEarnings.class).setup().get();
        RecyclerView days = screen.findViewById(R.id.list_monthlyEarnings);
        assertEquals(dayNumbers.size(), rows(days));

        screen.findViewById(R.id.txt_fromDate).performClick();
        pick(from);
        screen.findViewById(R.id.txt_toDate).performClick();
        pick(from + 1);

        days = screen.findViewById(R.id.list_monthlyEarnings);
        // Only from and from + 1 lie in the chosen range, whatever else the set held.
        assertEquals(2, rows(days));
        assertEquals(DAY.format(month.withDayOfMonth(from)), text(row(days, 0), R.id.txt_tripdate));
        assertEquals(DAY.format(month.withDayOfMonth(from + 1)), text(row(days, 1), R.id.txt_tripdate));
    }

    @Test
    public void hiddenAmountsAreHiddenOnTheMonthAndDayScreens() throws Exception {
        // With AMOUNTHIDESTATUS set, each amount view only has to be something other than VISIBLE,
        // so GONE and INVISIBLE both pass.
        new PreferenceStore(app).putBoolean("AMOUNTHIDESTATUS", true);
        JSONArray trips = new JSONArray().put(new JSONObject().put("Status", true).put("TripNo", "T1")
                .put("Amount", "250.00").put("Distance", "12 km").put("Duration", "30 min"));
        app.getSharedPreferences("Earnings", 0).edit()
                .putString("DAYWISEEARNINGS", new JSONObject().put("DayWiseEarnings", trips).toString())
                .putString("MonthlyEarnings", new JSONObject().put("Monthlyearns", new JSONArray().put(new JSONObject()
                        .put("Status", true).put("Date", "03/01/2025").put("Amount", "250.00").put("NoofTrips", "1"))).toString())
                .commit();

        DriveMonthlyEarnings monthly = Robolectric.buildActivity(DriveMonthlyEarnings.class).setup().get();
        assertNotEquals(View.VISIBLE, monthly.findViewById(R.id.txt_amount_monthly).getVisibility());
        assertNotEquals(View.VISIBLE, row(monthly.findViewById(R.id.list_monthlyEarnings), 0).findViewById(R.id.txt_trip_amt).getVisibility());

        DriveDayWiseEarnings daily = Robolectric.buildActivity(DriveDayWiseEarnings.class).setup().get();
        assertNotEquals(View.VISIBLE, daily.findViewById(R.id.txt_earning_Amount).getVisibility());
        assertNotEquals(View.VISIBLE, row(daily.findViewById(R.id.list_monthlyEarnings), 0).findViewById(R.id.txt_trip_amt).getVisibility());
    }

    private long requestsTo(String endpoint) {
        return backend.received.stream().filter(r -> r.endpoint.equals(endpoint)).count();
    }

    /**
     * Ticks only the first day row, which is day 3 in the dues list, then pays.
     */
    private void payFirstDay(Earnings screen) {
        RecyclerView days = screen.findViewById(R.id.recycler_view);
        ((CheckBox) row(days, 0).findViewById(R.id.list_view_item_checkbox)).setChecked(true);
        screen.findViewById(R.id.btn_pay).performClick();
    }

    @Test
    public void failedPaymentLeavesTheDuesAndASuccessfulOneIsReported() throws Exception {
        // Dropping the TAXI trip leaves only EMS dues: 25.50 + 15.25 + 30.00 = 70.75 over three
        // trips.
        earnings.trips.removeIf(t -> t.serviceType.equals("TAXI"));
        fromHomeMenu(R.id.action_dues);
        Intent start = nextStarted(Earnings.class);
        Earnings screen = Robolectric.buildActivity(Earnings.class, start).setup().get();
        // Lets delayed main-thread work run before the dues text is polled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        TextView due = screen.findViewById(R.id.txt_DueAmount);
        waitUntil("month dues shown", () -> due.getText().toString().equals("₹70.75"));
        assertEquals("3", ((TextView) screen.findViewById(R.id.txt_TotalTrips)).getText().toString());

        payFirstDay(screen);
        // A failed payment makes the screen ask MonthWiseEarnings again, which is the second
        // request, and rebuild the two day rows.
        waitUntil("month reloaded after the failure", () -> requestsTo("MonthWiseEarnings") == 2);
        waitUntil("list rebuilt", () -> rows(screen.findViewById(R.id.recycler_view)) == 2);
        EarningsService.Payment failed = earnings.payments.values().iterator().next();
        assertEquals("TXN_FAILURE", failed.status);
        // The failed attempt leaves the due amount unchanged.
        assertEquals("₹70.75", due.getText().toString());

        // Makes the next payment end as TXN_SUCCESS.
        PaytmPGService.setNextStatus("TXN_SUCCESS");
        payFirstDay(screen);
        // Paying day 3 settles 25.50 + 15.25 = 40.75, which leaves 70.75 - 40.75 = 30.0, shown
        // with one decimal.
        waitUntil("dues settled", () -> due.getText().toString().equals("₹30.0"));
        BackendServer.Request report = backend.received.stream().filter(r -> r.endpoint.equals("UpdateTransactionDetails")
                && r.body.get("STATUS").getAsString().equals("TXN_SUCCESS")).findFirst().get();
        // The reported amount is day 3's dues, and the EarningsService payment records that single
        // day.
        assertEquals("40.75", report.body.get("TXNAMOUNT").getAsString());
        assertTrue(earnings.payments.values().stream().anyMatch(p -> p.status.equals("TXN_SUCCESS")
                && p.days.equals(java.util.List.of(month.withDayOfMonth(3)))));
    }
}
