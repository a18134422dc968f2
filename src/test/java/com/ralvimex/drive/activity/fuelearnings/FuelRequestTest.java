/*
 * Covers fuel requests end to end against FuelService and DocumentUploadService on a
 * BackendServer. The cases create a request from trips, check the status tabs, validate the OTP at
 * the pump and enter the filled amount with a bill photo. Screens that take their data in an
 * intent extra get it from fetch, which posts through the app's ApiRequester, so the extra is a
 * real server reply. FuelService lists are edited directly to set up and check state; a request
 * moves from status 2 to 4 after a good OTP, and to 5 once fuel is filled. The earnings cases seed
 * filled requests through addFilled and walk from months to days, search and a date range.
 */
package com.ralvimex.drive.activity.fuelearnings;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvimex.drive.R;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import standin.BackendServer;
import standin.DocumentUploadService;
import standin.FuelService;

@RunWith(RobolectricTestRunner.class)
public class FuelRequestTest {

    private static final String DRIVER = "9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private FuelService fuel;
    private DocumentUploadService documents;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        fuel = new FuelService(backend);
        documents = new DocumentUploadService(backend);
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.putString("DOCUMENTUPLOADURL", backend.url());
        // The stored driver mobile matches DRIVER, which every seeded trip and request uses.
        prefs.putValue("DRIVERMOBILE", DRIVER);
        prefs.putValue("ShiftId", "S1");
        TestSupport.prepareDevice();
        fuel.petrolBunks.addAll(Arrays.asList("Shell MG Road", "HP Ring Road"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static View row(RecyclerView list, int position) {
        // Waits for the holder instead of forcing a layout: the holder appears once the looper has
        // laid out the list.
        waitUntil("row " + position + " shown", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String fetch(String endpoint) {
        // The reply is held in a one-element array because the anonymous callback can only write
        // through an effectively final local. A failure comes back as text starting "failed: "
        // rather than being thrown.
        String[] reply = new String[1];
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("DriverId", DRIVER);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        new com.ralvimex.drive.network.ApiRequester(app, new core.base.app.network.ResponseCallback() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                reply[0] = response.toString();
            }

            @Override
            public void onFailure(String message) {
                reply[0] = "failed: " + message;
            }
        }).postJson(endpoint, body);
        // The reply arrives through a callback, not as a return value, so the method polls until
        // one of the callbacks has run.
        waitUntil(endpoint + " answered", () -> reply[0] != null);
        return reply[0];
    }

    private static Fragment tab(DriveFuelRequest screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // Passing false jumps without smooth scrolling. Idling the main looper lets the pager
        // attach the fragment before its view is read.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static int listed(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.list_fuelrequest);
        // A hidden list, or one without an adapter, counts as empty.
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void newRequestOpensTheTabsFilledByStatus() {
        // Trip amounts 4 and 5, plus two requests already decided: one Approved and one Rejected.
        fuel.trips.add(new FuelService.Trip(11, DRIVER, "T-11", "01-12-2026", 4));
        fuel.trips.add(new FuelService.Trip(12, DRIVER, "T-12", "02-12-2026", 5));
        fuel.requests.add(new FuelService.FuelRequest("FR1", DRIVER, List.of(7), 2, "Approved", "28-11-2026 10:00", 300, 300));
        fuel.requests.add(new FuelService.FuelRequest("FR2", DRIVER, List.of(8), 3, "Rejected", "29-11-2026 10:00", 200, 0));
        Intent intent = new Intent(app, DriverFuelNewRequest.class).putExtra("NewRequest", fetch("GetNewFuelRequests"));
        DriverFuelNewRequest screen = Robolectric.buildActivity(DriverFuelNewRequest.class, intent).setup().get();
        RecyclerView trips = screen.findViewById(R.id.listview);

        row(trips, 0).findViewById(R.id.checkBox_status).performClick();
        row(trips, 1).findViewById(R.id.checkBox_status).performClick();
        // A total of one digit (4 + 5) can be submitted too.
        assertEquals("9", ((TextView) screen.findViewById(R.id.txt_fuelamt)).getText().toString());
        screen.findViewById(R.id.txt_submit).performClick();
        // Submitting asks for confirmation, and the yes button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_yes).performClick();

        Intent opened = nextStarted(DriveFuelRequest.class);
        assertTrue(screen.isFinishing());
        // The new request is appended after the two seeded ones, at index 2, with both trip ids
        // and 4 + 5 = 9.
        FuelService.FuelRequest submitted = fuel.requests.get(2);
        assertEquals(List.of(11, 12), submitted.trips);
        assertEquals(9, submitted.amount);
        DriveFuelRequest tabs = Robolectric.buildActivity(DriveFuelRequest.class, opened).setup().get();
        // Tab 0 holds the new pending request, tab 1 holds FR1 as approved and tab 2 holds FR2 as
        // rejected, one row each.
        assertEquals(1, listed(tab(tabs, 0)));
        assertEquals(1, listed(tab(tabs, 1)));
        assertEquals(1, listed(tab(tabs, 2)));
        assertEquals(submitted.id, ((TextView) row(tab(tabs, 0).getView().findViewById(R.id.list_fuelrequest), 0)
                .findViewById(R.id.txt_requestno)).getText().toString());
        assertEquals("FR2", ((TextView) row(tab(tabs, 2).getView().findViewById(R.id.list_fuelrequest), 0)
                .findViewById(R.id.txt_requestno)).getText().toString());
    }

    /** Opens the approved requests, picks FR1 and asks the pump's OTP; returns the fuel tab's view. */
    private View requestOtp(DriveFuelRequest[] screen) {
        // FR1 covers trips 7 and 8 at status 2 with the amounts 600 and 500. The screen shows 500
        // as eligible and refuses any fill above it.
        fuel.requests.add(new FuelService.FuelRequest("FR1", DRIVER, List.of(7, 8), 2, "Approved", "28-11-2026 10:00", 600, 500));
        Intent intent = new Intent(app, DriveFuelRequest.class).putExtra("Fueldetails", fetch("GetFuelRequests"));
        // The activity goes back to the caller through the array because the method's return value
        // is the tab's view.
        screen[0] = Robolectric.buildActivity(DriveFuelRequest.class, intent).setup().get();
        ViewPager pager = screen[0].findViewById(R.id.pager);
        // With no pending request, the pager starts on tab 1.
        assertEquals("nothing pending opens the approved tab", 1, pager.getCurrentItem());
        View view = tab(screen[0], 1).getView();
        row(view.findViewById(R.id.list_fuelrequest), 0).findViewById(R.id.chk_amtselction).performClick();
        assertEquals("500", ((TextView) view.findViewById(R.id.txt_eligibleamt)).getText().toString());
        view.findViewById(R.id.txt_fillfuel).performClick();
        // The OTP request completes later, so the wait is for the OTP box to become visible.
        waitUntil("OTP box shown", () -> view.findViewById(R.id.LL_validateotp).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Enters the OTP the pump got and waits for the amount dialog. */
    private Dialog amountDialog(View view) {
        ((EditText) view.findViewById(R.id.edt_otp)).setText(fuel.otps.get(DRIVER));
        // The typed code is the OTP that FuelService recorded for DRIVER, so the server accepts it
        // and the amount dialog follows.
        view.findViewById(R.id.txt_submit).performClick();
        // The latest dialog could be an earlier one, so the wait also requires the amount field
        // inside it.
        waitUntil("amount dialog shown", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_fuelamount) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fillFuelWithOtpAndAmountUpdatesTheAmountAndUploadsTheBill() {
        DriveFuelRequest[] screen = new DriveFuelRequest[1];
        Dialog dialog = amountDialog(requestOtp(screen));
        // A valid OTP moves the request from status 2 to 4.
        assertEquals(4, fuel.requests.get(0).status);

        // With no camera app the driver is told so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With activity checking on, starting an intent that no activity resolves throws, and the
        // screen answers with this toast.
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.btn_image).performClick();
        assertEquals("Unable to Open Camera", ShadowToast.getTextOfLatestToast());
        // Turned off again so the next tap records the camera intent instead of throwing.
        shadowOf(app).checkActivities(false);

        dialog.findViewById(R.id.btn_image).performClick();
        Intent camera = shadowOf(screen[0]).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The photo comes back as a small bitmap in the "data" extra, which is where
        // ACTION_IMAGE_CAPTURE puts a thumbnail.
        shadowOf(screen[0]).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // DocumentUploadService must store the bill under its file name, and DriverAppUploadImages
        // must get a packet naming that stored path.
        waitUntil("bill stored", () -> documents.files.containsKey("FuelBills_Approved_1.jpg"));
        waitUntil("bill reported", () -> backend.packetsAt("DriverAppUploadImages").stream()
                .anyMatch(p -> p.startsWith("$SUNFUELIMGULOAD|") && p.contains("documents/FuelBills_Approved_1.jpg")));

        ((EditText) dialog.findViewById(R.id.txt_fuelamount)).setText("450");
        ((EditText) dialog.findViewById(R.id.txt_nooflitres)).setText("4.5");
        dialog.findViewById(R.id.btn_ok).performClick();
        // Status 5 marks the fill. The amount is kept as a number and the litres as the typed
        // text.
        waitUntil("fuel filled", () -> fuel.requests.get(0).status == 5);
        assertEquals(450, fuel.requests.get(0).filledAmount);
        assertEquals("4.5", fuel.requests.get(0).litres);
        waitUntil("reply shown", () -> "Fuel amount updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAmountAboveTheEligibleOneIsRefused() {
        Dialog dialog = amountDialog(requestOtp(new DriveFuelRequest[1]));
        ((EditText) dialog.findViewById(R.id.txt_fuelamount)).setText("501");
        ((EditText) dialog.findViewById(R.id.txt_nooflitres)).setText("5");
        // 501 is one above the 500 eligible, so the screen itself refuses it: the dialog stays
        // open and no UpdateFuelAmount request is sent.
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Fuel amount should not be greater than requested amount", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(backend.received.stream().anyMatch(r -> r.endpoint.equals("UpdateFuelAmount")));
    }

    @Test
    public void aWrongOtpIsRefused() {
        View view = requestOtp(new DriveFuelRequest[1]);
        String sent = fuel.otps.get(DRIVER);
        ((EditText) view.findViewById(R.id.edt_otp)).setText(sent.equals("0000") ? "1111" : "0000");
        // The typed code always differs from the sent one: it is 1111 when the sent code is 0000,
        // otherwise 0000.
        view.findViewById(R.id.txt_submit).performClick();
        // The app never gets the pump's OTP: the server checks the code typed.
        waitUntil("refusal shown", () -> "Invalid Otp".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.received.stream().anyMatch(r -> r.endpoint.equals("ValidateFuelRequestOTP")
                && r.body.get("OTP").getAsString().equals(sent.equals("0000") ? "1111" : "0000")));
        // A refused OTP leaves the request at status 2.
        assertEquals(2, fuel.requests.get(0).status);
    }

    @Test
    public void aValidationTheServerRefusesOpensNoAmountDialog() {
        View view = requestOtp(new DriveFuelRequest[1]);
        // Replaces the validation reply with Status false, so even the right OTP is refused and
        // the toast must show the OTPMESSAGE text.
        backend.handle("ValidateFuelRequestOTP", r -> com.google.gson.JsonParser.parseString(
                "{\"LstGetFuelResponse\":[{\"Status\":false,\"OTPHEADER\":\"OTP\",\"OTPMESSAGE\":\"OTP expired\"}]}"));
        ((EditText) view.findViewById(R.id.edt_otp)).setText(fuel.otps.get(DRIVER));
        view.findViewById(R.id.txt_submit).performClick();
        waitUntil("refusal shown", () -> "OTP expired".equals(ShadowToast.getTextOfLatestToast()));
        // Passes when there is no dialog at all, or when the latest dialog has no amount field.
        assertEquals(null, ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(R.id.txt_fuelamount));
    }

    @Test
    public void monthlyFuelEarningsListAndSearch() {
        // FR1 and FR2 fall in one month with 2 + 1 = 3 trips and 300 + 200 = 500 earned. FR3 falls
        // in the month before.
        addFilled("FR1", List.of(1, 2), 300, "03-12-2026");
        addFilled("FR2", List.of(3), 200, "05-12-2026");
        addFilled("FR3", List.of(4), 150, "20-11-2026");
        DriverFuelMyEarnings months = Robolectric.buildActivity(DriverFuelMyEarnings.class).setup().get();
        RecyclerView monthList = months.findViewById(R.id.list_myEarnings);
        waitUntil("months listed", () -> monthList.getAdapter() != null && monthList.getAdapter().getItemCount() == 2);
        // The earlier month is listed first, so the December row is at position 1.
        View december = row(monthList, 1);
        assertEquals("December 2026", ((TextView) december.findViewById(R.id.txt_tripdate)).getText().toString());
        december.performClick();

        Intent opened = nextStarted(DriverFuelMonthlyEarnings.class);
        // The tapped row passes the month's trip count, its earnings and its month number to the
        // day screen as extras.
        assertEquals("3", opened.getStringExtra("TotalTrips"));
        assertEquals("500", opened.getStringExtra("TotalEarning"));
        assertEquals(12, opened.getIntExtra("Month", 0));
        DriverFuelMonthlyEarnings days = Robolectric.buildActivity(DriverFuelMonthlyEarnings.class, opened).setup().get();
        RecyclerView dayList = days.findViewById(R.id.list_monthlyEarnings);
        assertEquals(2, dayList.getAdapter().getItemCount());
        assertEquals("500", ((TextView) days.findViewById(R.id.Txt_totalEarnings)).getText().toString());

        ((EditText) days.findViewById(R.id.Edt_Search)).setText("05-12");
        // The search text narrows the day list to matching dates, here FR2's day with 200.
        waitUntil("search applied", () -> dayList.getAdapter().getItemCount() == 1);
        assertEquals("200", ((TextView) row(dayList, 0).findViewById(R.id.txt_trip_amt)).getText().toString());
    }

    @Test
    public void aDateRangeInTheSameMonthOfAnEarlierYear() {
        // The same month, one year back.
        LocalDate month = LocalDate.now().minusYears(1);
        // From a day on or after today's day of month: the same month of this year would refuse it.
        int from = Math.min(LocalDate.now().getDayOfMonth(), month.lengthOfMonth() - 1);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        addFilled("FR1", List.of(1), 100, day.format(month.withDayOfMonth(from)));
        // FR2 lands on day 1 when from is above 1, and on the month's last day otherwise. The last
        // day is at least 28, so FR2 never falls on from or from + 1.
        addFilled("FR2", List.of(2), 200, day.format(month.withDayOfMonth(from > 1 ? 1 : month.lengthOfMonth())));
        DriverFuelMyEarnings months = Robolectric.buildActivity(DriverFuelMyEarnings.class).setup().get();
        RecyclerView monthList = months.findViewById(R.id.list_myEarnings);
        waitUntil("month listed", () -> monthList.getAdapter() != null && monthList.getAdapter().getItemCount() == 1);
        row(monthList, 0).performClick();
        DriverFuelMonthlyEarnings days = Robolectric.buildActivity(DriverFuelMonthlyEarnings.class,
                nextStarted(DriverFuelMonthlyEarnings.class)).setup().get();
        RecyclerView dayList = days.findViewById(R.id.list_monthlyEarnings);
        assertEquals(2, dayList.getAdapter().getItemCount());

        days.findViewById(R.id.txt_fromDate).performClick();
        pick(month.withDayOfMonth(from));
        days.findViewById(R.id.txt_toDate).performClick();
        pick(month.withDayOfMonth(from + 1));
        // Only FR1's day lies between from and from + 1, so one row of 100 remains.
        assertEquals(1, dayList.getAdapter().getItemCount());
        assertEquals("100", ((TextView) row(dayList, 0).findViewById(R.id.txt_trip_amt)).getText().toString());
    }

    private static void pick(LocalDate date) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    private void addFilled(String id, List<Integer> trips, int amount, String day) {
        // Each filled request has status 5 and both amounts equal to amount. Its day serves as the
        // request day, at 09:00, and as the filled day.
        FuelService.FuelRequest filled = new FuelService.FuelRequest(id, DRIVER, trips, 5, "Filled", day + " 09:00", amount, amount);
        filled.filledAmount = amount;
        filled.filledOn = day;
        fuel.requests.add(filled);
    }
}
