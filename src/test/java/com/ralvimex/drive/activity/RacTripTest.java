/*
 * Drives RAC trips through their screens under Robolectric against the test backend. setUp
 * registers ride R77, a vendor, vehicle and driver, then logs in. Each test either walks the
 * screens in order (HomePage, ReachedPickup, RACTripStart, TripReceipt, CustomerRating) or builds
 * one screen on its own with stored preferences. Tests move between screens by clicking views and
 * taking the next started intent. Outcomes are checked through the ride's fields, the endpoints
 * the backend received, preference flags and the ractripdetails table. The GPS position lives in
 * the static LocationHolder, which here() writes before the screens read it.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import app.aldetec.DriveDatabase;
import app.models.LocationHolder;
import standin.BackendServer;
import standin.Fleet;
import standin.RacService;
import standin.Trips;

@RunWith(RobolectricTestRunner.class)
public class RacTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the screens run in, so the tests read the flags, such as
     * TRIPAVAILABLE and TRIPID, that the screens store.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);
    private BackendServer backend;
    private RacService rac;
    private RacService.Ride ride;
    /**
     * Starts as an empty list so tearDown can destroy it without a null check. Only the full-trip
     * test replaces it with the services it started.
     */
    private Collection<ServiceController<? extends Service>> services = Collections.emptyList();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        TestSupport.prepareDevice();
        rac = new RacService(backend);
        // R77 is the trip id that the printed receipt must show and that the pushed-cancel test
        // targets.
        ride = rac.add("R77");
        ride.customer = "Meera";
        ride.pickup = "Terminal 2";
        ride.otp = "4321";
        ride.requestNo = "MMT9";
        // The vendor id 3 is the one addVehicle uses on the next line to tie the vehicle to this
        // vendor.
        backend.fleet.addVendor(3, "City Cabs", "RAC");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        Fleet.Driver driver = backend.fleet.addDriver("9876543210", "Ravi", "D55");
        // This odometer value is the base the full-trip test adds its GPS kilometres to (1000 +
        // km). The manual-odometer test also checks against a value that refuses 990 and accepts
        // 1005.5.
        driver.gpsOdometer = "1000";
        // Comma-separated reasons. The cancel test picks the second one and expects "Vehicle
        // issue" back.
        driver.cancelReasons = "Customer not found,Vehicle issue";
        driver.showPrinter = true;
        driver.addPaymentButton = true;
        TestSupport.loginWith("9876543210", "KA01AB1234");
        // Login must start HomePage before any test runs. Later nextStarted calls then look for
        // screens the test itself opens.
        nextStarted(HomePage.class);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The default position near the pickup. The trip-end test moves it before the trip ends.
        here(12.9700, 77.5900);
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
        backend.stop();
    }

    private static void here(double latitude, double longitude) {
        LocationHolder.latitude = latitude;
        LocationHolder.longitude = longitude;
        // The fix is stamped with the current time, so it reads as fresh.
        LocationHolder.time = System.currentTimeMillis();
    }

    private boolean sent(String endpoint) {
        // The list is locked while it is scanned because requests can be added from other threads
        // while waitUntil polls.
        synchronized (backend.received) {
            return backend.received.stream().anyMatch(r -> r.endpoint.equals(endpoint));
        }
    }

    /** The job command reaches HomePage, which opens the pickup screen. */
    private ReachedPickup arrive() {
        // A new HomePage receives the ride's job command through onMessage. The ReachedPickup
        // intent it starts is then used to build that screen, so the screen gets the intent's
        // extras.
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.onMessage(ride.command());
        Intent pickup = nextStarted(ReachedPickup.class);
        return Robolectric.buildActivity(ReachedPickup.class, pickup).setup().get();
    }

    private void enterOtp(String otp) {
        // Takes the most recent AlertDialog, so this must be called right after the click that
        // opens the OTP dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_crnvalue)).setText(otp);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void aRacTripRunsFromTheJobCommandToTheRating() throws Exception {
        // With payment confirmation on, finishing the receipt shows a payment-mode dialog, which
        // the test answers with cash.
        ride.paymentConfirmation = true;
        // The services that the login started are run so GPS fixes reach the tracking. They are
        // kept for tearDown to destroy.
        services = TestSupport.runStartedServices().values();
        ReachedPickup reached = arrive();
        assertEquals("Terminal 2", ((TextView) reached.findViewById(R.id.txt_pickuploc)).getText().toString());
        assertEquals("Meera", ((TextView) reached.findViewById(R.id.txt_customerName)).getText().toString());
        waitUntil("stopovers looked up", () -> sent("GetStopovers"));

        reached.findViewById(R.id.btn_submit).performClick();
        enterOtp("4321");
        Intent started = nextStarted(RACTripStart.class);
        // Status "5" is what the ride holds once the correct OTP starts the trip.
        assertEquals("5", ride.status);

        // The device's GPS fixes along the way, about 1.1 km apart, reach the running tracking.
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Tracks the previous fix so each new fix adds its distance from the last one.
        Location last = null;
        double km = 0;
        // Four fixes (i = 0..3), each 0.01° of latitude north of the last. Each step is about 1.1
        // km, so km ends near 3.3.
        for (int i = 0; i <= 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(12.97 + 0.01 * i);
            fix.setLongitude(77.59);
            fix.setTime(System.currentTimeMillis());
            // The first fix adds nothing. Later fixes add distanceTo in metres divided by 1000.
            // For example, at i = 1 km is about 1.11 and the expected odometer is about 1001.11.
            km += last == null ? 0 : last.distanceTo(fix) / 1000;
            last = fix;
            shadowOf(gps).simulateLocation(fix);
            // A new final local is needed for each fix so the lambda can capture it.
            float expected = 1000 + (float) km;
            // Waiting after each fix makes sure the tracking handles it before the next fix
            // arrives. The tolerance is 0.01 km.
            waitUntil("odometer at fix " + i, () -> Math.abs(Float.parseFloat(prefs.getValue("GpsOdometer")) - expected) < 0.01);
        }
        // RACTripStart is built only after the GPS loop, from the intent that the OTP step
        // started.
        RACTripStart trip = Robolectric.buildActivity(RACTripStart.class, started).setup().get();
        trip.findViewById(R.id.btn_submit).performClick();
        Intent receiptIntent = nextStarted(TripReceipt.class);

        // A bonded printer named Robokits_Bluetooth is set up before the receipt screen is built,
        // so it is already present when the screen starts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Robokits_Bluetooth");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        TripReceipt receipt = Robolectric.buildActivity(TripReceipt.class, receiptIntent).setup().get();
        // The billed distance must match the GPS distance summed above, within 0.01 km.
        assertEquals(km, ride.km, 0.01);
        // Locale.ENGLISH keeps a dot as the decimal mark, so the expected strings match however
        // the test machine is set up.
        String total = String.format(Locale.ENGLISH, "%.2f", ride.total);
        assertEquals("₹ " + total, ((TextView) receipt.findViewById(R.id.txt_totalFare)).getText().toString());
        assertEquals(String.format(Locale.ENGLISH, "TOTAL DISTANCE : %.2f", ride.km), ((TextView) receipt.findViewById(R.id.txt_totalDistance)).getText().toString());
        assertEquals("₹ " + total, ((TextView) receipt.findViewById(R.id.tv_triptotal)).getText().toString());

        // The rider pays part online meanwhile: the payment check asks the server what is left to collect.
        ride.paidOnline = 100;
        // The amount still due after 100 is paid online. It must replace the total on screen and
        // appear on the printout.
        String due = String.format(Locale.ENGLISH, "%.2f", ride.total - 100);
        receipt.findViewById(R.id.btn_checkpayment).performClick();
        waitUntil("amount due checked", () -> ((TextView) receipt.findViewById(R.id.txt_totalFare)).getText().toString().equals("₹ " + due));

        receipt.findViewById(R.id.btn_print).performClick();
        waitUntil("printer connected", () -> receipt.printerOutputStream != null);
        // The lookup throws while the Bluetooth socket is still null, so the wait treats an
        // exception as "not yet".
        waitUntil("receipt printed", () -> {
            try {
                return shadowOf(receipt.bluetoothSocket).getOutputStreamSink().available() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        InputStream printed = shadowOf(receipt.bluetoothSocket).getOutputStreamSink();
        // Reads every byte written to the socket so far and decodes it as UTF-8.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Trip id: R77") && text.contains("AMOUNT TO PAY:" + due));

        // The driver confirms the rider paid, in cash.
        receipt.findViewById(R.id.btn_finish).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The payment dialog appears only after the main looper runs the queued work.
        ShadowLooper.idleMainLooper();
        Dialog payment = ShadowDialog.getLatestDialog();
        payment.findViewById(R.id.LL_paymentcash).performClick();
        payment.findViewById(R.id.btn_submit).performClick();
        Intent rating = nextStarted(CustomerRating.class);
        // Status "10" is what the ride holds after payment is confirmed.
        assertEquals("10", ride.status);

        CustomerRating rate = Robolectric.buildActivity(CustomerRating.class, rating).setup().get();
        // The rating is submitted untouched, and the ride records "5", the bar's starting value.
        rate.findViewById(R.id.btn_submitRating).performClick();
        nextStarted(HomePage.class);
        assertEquals("5", ride.rating);
        // The default here is true, so the check fails if the flag was never written as false.
        assertFalse(prefs.getBoolean("TRIPAVAILABLE", true));
    }

    /** A job of type 4 asks Wallet or Cash after the paid mode: the wallet code is not its answer. */
    @Test
    public void theWalletOrCashDialogWantsItsOwnChoice() {
        ride.jobType = 4;
        ride.paymentConfirmation = true;
        arrive();
        // The receipt is built without an intent, after arrive() has stored the job.
        TripReceipt receipt = Robolectric.buildActivity(TripReceipt.class).setup().get();
        receipt.findViewById(R.id.btn_finish).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog mode = ShadowDialog.getLatestDialog();
        mode.findViewById(R.id.LL_paymentwallet).performClick();
        mode.findViewById(R.id.btn_submit).performClick();
        // Submits the follow-up Wallet-or-Cash dialog with nothing picked. The wallet pick in the
        // previous dialog must not count as its answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("Select Payment Mode", ShadowToast.getTextOfLatestToast());
        assertFalse(sent("UpdatePaymentStatus"));
    }

    /** The printer is off: the connection fails and the receipt screen is usable again. */
    @Test
    public void aPrinterThatDoesNotConnectReleasesTheReceipt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Robokits_Bluetooth");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Opens and closes an RFCOMM socket on the printer before the screen uses it. The test
        // relies on this to make the screen's connection fail.
        printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();

        TripReceipt receipt = Robolectric.buildActivity(TripReceipt.class).setup().get();
        receipt.findViewById(R.id.btn_print).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing right after the click, and it must close once the
        // connection fails.
        assertTrue(progress.isShowing());
        waitUntil("progress closed", () -> !progress.isShowing());
        // Shows that no output stream was kept after the failure.
        assertNull(receipt.printerOutputStream);
    }

    /**
     * The second (Google) lookup finds no pickup position: the first lookup's duration stays. The
     * trip-end reply has no rating reasons: the receipt still bills the trip.
     */
    @Test
    public void aTripEndWithoutGoogleDistanceOrRatingReasonsIsStillBilled() {
        ride.ctodType = "Google";
        // Non-numeric coordinates, so no pickup position can be worked out from them.
        ride.pickupLatLon = "NA,NA";
        ride.lowRatingReasons = null;
        ReachedPickup reached = arrive();
        reached.findViewById(R.id.btn_submit).performClick();
        enterOtp("4321");
        Intent started = nextStarted(RACTripStart.class);
        // Moves the driver north to latitude 13.0 before the trip screen is built and ended.
        here(13.0, 77.59);
        RACTripStart trip = Robolectric.buildActivity(RACTripStart.class, started).setup().get();
        trip.findViewById(R.id.btn_submit).performClick();
        TripReceipt receipt = Robolectric.buildActivity(TripReceipt.class, nextStarted(TripReceipt.class)).setup().get();
        assertEquals(String.format(Locale.ENGLISH, "₹ %.2f", ride.total), ((TextView) receipt.findViewById(R.id.txt_totalFare)).getText().toString());
        // try-with-resources closes the cursor and database handle after the check.
        try (Cursor row = new DriveDatabase(app).getReadableDatabase().rawQuery("SELECT RACCTODDURATION FROM ractripdetails", null)) {
            assertTrue(row.moveToFirst());
            // The stored duration is used as the failure message, so a failed run shows the value
            // it found.
            assertTrue(row.getString(0), Float.parseFloat(row.getString(0)) > 0);
        }
    }

    /**
     * The booking tapped in the upcoming list opens its pickup; its stopovers are drawn as one route
     * on every row while the list scrolls down and back up.
     */
    @Test
    public void anUpcomingBookingOpensItsPickupAndItsStopoverRoute() {
        for (int i = 0; i < 30; i++) {
            // Thirty stopovers with latitudes from 12.90 upward. Index 15 has an empty name, so
            // stale text on a recycled row would show up.
            ride.stopovers.add(new BackendServer.Place(i == 15 ? "" : "Stop " + i, 12.9 + i / 100.0, 77.6));
        }
        Trips.Trip upcoming = backend.trips.add("RAC", "R77", "Terminal 2", "2026-12-12 10:00:00", false);
        upcoming.command = ride.command();
        upcoming.requestNo = ride.requestNo;
        ViewPager pager = Robolectric.buildActivity(HomePage.class).setup().get().findViewById(R.id.viewpager);
        // A one-element array lets the wait lambda store the list it finds.
        RecyclerView[] list = new RecyclerView[1];
        // The UPCOMING page and its adapter appear asynchronously, so the test waits for both.
        waitUntil("upcoming list", () -> pager.findViewWithTag("UPCOMING") != null
                && (list[0] = pager.findViewWithTag("UPCOMING").findViewById(R.id.recycler_view)).getAdapter() != null);
        // Measures and lays out the list so row 0 has a view holder that can be clicked.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 480, 800);
        list[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        ReachedPickup reached = Robolectric.buildActivity(ReachedPickup.class, nextStarted(ReachedPickup.class)).setup().get();
        waitUntil("stopovers looked up", () -> sent("GetStopovers"));
        reached.findViewById(R.id.tv_stopovers).performClick();

        Intent opened = nextStarted(MulticityStopoverActivity.class);
        MulticityStopoverActivity stops = Robolectric.buildActivity(MulticityStopoverActivity.class, opened).setup().get();
        RecyclerView route = stops.findViewById(R.id.rv_stopover);
        waitUntil("stopovers listed", () -> route.getAdapter() != null);
        // An exact 480×300 area shows only a few of the 30 rows, so scrolling makes the list reuse
        // row views.
        route.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        route.layout(0, 0, 480, 300);
        // Forty steps of 60 px down (2400 px), then forty back up, checking every visible row
        // after each step.
        for (int step = 0; step < 80; step++) {
            route.scrollBy(0, step < 40 ? 60 : -60);
            for (int c = 0; c < route.getChildCount(); c++) {
                View row = route.getChildAt(c);
                int at = route.getChildAdapterPosition(row);
                // Only the first row hides its top connector and only the last (29) hides its
                // bottom one, so the rows draw as one continuous route.
                assertEquals("top line at " + at, at == 0 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.top_line).getVisibility());
                assertEquals("bottom line at " + at, at == 29 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.bottom_line).getVisibility());
                assertEquals(at == 15 ? "" : "Stop " + at, ((TextView) row.findViewById(R.id.tv_stop_location)).getText().toString());
            }
        }
    }

    @Test
    public void aWrongPickupOtpIsRefused() {
        ReachedPickup reached = arrive();
        reached.findViewById(R.id.btn_submit).performClick();
        enterOtp("1111");
        assertEquals("Please enter a valid OTP", ShadowToast.getTextOfLatestToast());
        // The default is false, so this shows the OTP-required flag is still set after the
        // refusal.
        assertTrue(prefs.getBoolean("OtpVerification", false));
        assertFalse(sent("UpdateJobStatusV2"));
        // A null status shows the refused OTP did not move the ride forward.
        assertNull(ride.status);
    }

    @Test
    public void aManualOdometerIsCheckedAgainstTheGarageOutValue() {
        ride.meterType = "Manual";
        // Turning off OTP verification makes the submit click open the odometer dialog used below.
        prefs.putValue("OtpVerification", "false");
        ReachedPickup reached = arrive();
        reached.findViewById(R.id.btn_submit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_odometer)).setText("990");
        ((EditText) dialog.findViewById(R.id.edt_datetime)).setText("2026/12/12 10:00:00");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals("Pickup Km Should Be Greater Than Garage Out Km", ShadowToast.getTextOfLatestToast());
        // The dialog stays open, so the driver can correct the reading and submit again.
        assertTrue(dialog.isShowing());
        assertFalse(sent("UpdateJobStatusV2"));

        ((EditText) dialog.findViewById(R.id.edt_odometer)).setText("1005.5");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitUntil("pickup reported", () -> sent("UpdateJobStatusV2"));
    }

    @Test
    public void aForceClosedBookingSendsTheDriverHomeOnly() {
        ride.forceClosed = true;
        ReachedPickup reached = arrive();
        reached.findViewById(R.id.btn_submit).performClick();
        enterOtp("4321");
        nextStarted(HomePage.class);
        assertEquals("Trip closed by the dispatcher", ShadowToast.getTextOfLatestToast());
        // After the toast, HomePage must be the only screen started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCancelWithAReasonClearsTheTrip() {
        ReachedPickup reached = arrive();
        reached.findViewById(R.id.img_canceljob).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup reasons = dialog.findViewById(R.id.rg_reassignjob);
        // Checks the radio button with id 2. The test expects it to stand for "Vehicle issue", the
        // second reason from setUp.
        reasons.check(2);
        dialog.findViewById(R.id.dialogreason_btn_ok).performClick();
        nextStarted(HomePage.class);
        assertEquals("Vehicle issue", ride.cancelReason);
        assertFalse(prefs.getBoolean("TRIPAVAILABLE", true));
        // TRIPID is reset to "N/A" rather than removed.
        assertEquals("N/A", prefs.getString("TRIPID", ""));
        try (Cursor rows = new DriveDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM ractripdetails", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aPushedJobCancelEndsTheTrip() {
        ReachedPickup reached = arrive();
        // A close for R770, whose id only begins with R77, must leave this trip running.
        reached.onServerMessage("$SUNRACCLOSETRIP|R770|Trip closed|Another booking was closed|$^CMD54");
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));
        // A cancel for R77 clears the trip and its stored row before the driver presses OK.
        reached.onServerMessage("$JOBCANCEL|R77|Trip cancelled|The rider cancelled the trip|$^CMD55");
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The rider cancelled the trip", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs.getBoolean("TRIPAVAILABLE", true));
        try (Cursor rows = new DriveDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM ractripdetails", null)) {
            assertEquals(0, rows.getCount());
        }
        // OK on the alert sends the driver back to HomePage.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(HomePage.class);
    }

    @Test
    public void aLowRatingWithoutAReasonIsRefused() {
        // The stored trip reply offers two low-rating reasons, which the comments section shows
        // for a rating of 2.
        prefs.putString("RACTRIPRESPONSE", "{\"Status\":true,\"LowRatingReasons\":\"Late|Rude\"}");
        prefs.putString("TRIPID", "R77");
        CustomerRating rate = Robolectric.buildActivity(CustomerRating.class).setup().get();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2f);
        assertEquals(View.VISIBLE, rate.findViewById(R.id.RL_ratingComments).getVisibility());
        rate.findViewById(R.id.btn_submitRating).performClick();
        // Submitting without a reason only shows a toast. Nothing is sent.
        assertEquals("Select Reason", ShadowToast.getTextOfLatestToast());
        assertFalse(sent("CustomerRating"));

        // Slid down to no star, the bar is back at five, which needs no reason.
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(0f);
        assertEquals(5f, ((RatingBar) rate.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(View.GONE, rate.findViewById(R.id.RL_ratingComments).getVisibility());
        // At five stars the reason section is hidden and the message is shown instead.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.txt_Message).getVisibility());
    }

    @Test
    public void aTripReplyWithoutRatingReasonsStillRates() {
        // Status "10" matches a ride that has been paid, the state rating starts from.
        ride.status = "10";
        // The stored reply has no LowRatingReasons key. The screen must still submit the default
        // rating.
        prefs.putString("RACTRIPRESPONSE", "{\"Status\":true}");
        prefs.putString("TRIPID", "R77");
        CustomerRating rate = Robolectric.buildActivity(CustomerRating.class).setup().get();
        rate.findViewById(R.id.btn_submitRating).performClick();
        nextStarted(HomePage.class);
        assertEquals("5", ride.rating);
    }
}
