/*
 * Tests street jobs, trips the driver starts from HomePage's menu for a customer at the roadside.
 * The main test fills the category form, checks the customer's OTP, and runs StreetJob to a fare
 * from the pickup and drop positions plus extras. It then takes cash on TripReceipt and checks
 * that the shift totals grow. Job details pass between screens through the taxi preferences
 * (getTaxiString). The position comes from the static LocationHolder, set by at(). A second test
 * shows the drop is refused while MDTIntegration is on.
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
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.models.ShiftBean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import app.models.LocationHolder;
import standin.BackendServer;
import standin.StreetEmsService;

@RunWith(RobolectricTestRunner.class)
public class StreetJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);
    private BackendServer backend;
    private StreetEmsService street;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        TestSupport.prepareDevice();
        // StreetEmsService records the OTPs sent to customers, the rate per km for each category,
        // and the payment mode for each job number.
        street = new StreetEmsService(backend);
        // This place sits exactly at the starting position, so the pickup resolves to "12 MG
        // Road".
        backend.places.add(new BackendServer.Place("12 MG Road", 12.97, 77.59));
        at(12.97, 77.59);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void at(double latitude, double longitude) {
        LocationHolder.latitude = latitude;
        LocationHolder.longitude = longitude;
        LocationHolder.time = System.currentTimeMillis();
    }

    /** The customer's OTP dialog, with the code typed and confirmed. */
    private AlertDialog customerOtp(AlertDialog dialog, String typed) {
        ((EditText) dialog.findViewById(R.id.edt_otp)).setText(typed);
        // Returns the same dialog so the test can check it stays open after a refused code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void aStreetJobRunsFromTheMenuThroughTheCustomerOtpToTheReceipt() {
        backend.fleet.addVendor(3, "City Cabs", "TAXI");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        backend.fleet.addDriver("9876543210", "Ravi", "D55").gpsOdometer = "100";
        // Hatchback has no trip types or packages. Sedan has Local/Outstation and 4hr/8hr and is
        // billed at 12 per km.
        backend.fleet.addCategory("Hatchback", List.of(), List.of());
        backend.fleet.addCategory("Sedan", List.of("Local", "Outstation"), List.of("4hr", "8hr"));
        street.ratePerKm.put("Sedan", 12.0);
        TestSupport.loginWith("9876543210", "KA01AB1234");
        HomePage home = Robolectric.buildActivity(HomePage.class, nextStarted(HomePage.class)).setup().get();

        shadowOf(home).clickMenuItem(R.id.action_streetjob);
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        // The first category, Hatchback, has no trip types, so that row is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.LL_tripTypeLayout).getVisibility());
        ((Spinner) form.findViewById(R.id.spinner_Category)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, form.findViewById(R.id.LL_packageTypeLayout).getVisibility());
        ((Spinner) form.findViewById(R.id.spinner_TripType)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_Package)).setSelection(1);
        ((EditText) form.findViewById(R.id.edt_mobileno)).setText("9000000009");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("customer OTP dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_otp) != null);
        AlertDialog otp = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String sent = street.sentOtps.get("9000000009");

        customerOtp(otp, sent.equals("0000") ? "1111" : "0000");
        assertEquals("Please enter a valid OTP", ShadowToast.getTextOfLatestToast());
        assertTrue(otp.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused OTP starts no screen and assigns no job number.
        assertEquals("", prefs.getTaxiString("TAXIJOBNO", ""));

        customerOtp(otp, sent);
        nextStarted(StreetJob.class);
        assertEquals("9000000009", prefs.getTaxiString("TAXICUSMOBILENO", ""));
        assertEquals("12 MG Road", prefs.getTaxiString("TAXIPICKUPLOCATION", ""));
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));
        waitUntil("street job sent", () -> backend.packetsAt("GeneralService").stream()
                .anyMatch(p -> p.startsWith("$SUNSTTRIPSTART|") && p.contains("|Sedan|Outstation|8hr|")));

        StreetJob job = Robolectric.buildActivity(StreetJob.class).setup().get();
        assertEquals("12 MG Road", ((TextView) job.findViewById(R.id.txt_pickuploc)).getText().toString());
        assertEquals("5", prefs.getString("DEVICESTATUS", ""));
        // The server closes another job, whose number starts with this one's: this job goes on.
        String jobNo = prefs.getTaxiString("TAXIJOBNO", "");
        // The closed job's number is this job's number followed by "1". A prefix match must not
        // end this job.
        job.onServerMessage("$SUNRACCLOSETRIP|" + jobNo + "1|Trip closed|Closed by dispatch|$^CMD9");
        assertEquals(jobNo, prefs.getTaxiString("TAXIJOBNO", ""));
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));
        at(12.99, 77.61);
        // The distance checked below comes from the two positions, not from this odometer value.
        prefs.putValue("GpsOdometer", "103.5");
        job.findViewById(R.id.btn_submit).performClick();
        Dialog extras = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        // The extras dialog must be as wide as the screen.
        assertEquals(job.getWindow().getDecorView().getWidth(), extras.getWindow().getDecorView().getWidth());
        ((EditText) extras.findViewById(R.id.edt_extras1)).setText("50");
        extras.findViewById(R.id.btn_submit).performClick();

        nextStarted(TripReceipt.class);
        // Fare = km × 12 + extras 50. For 3.10 km that gives 3.10 × 12 + 50 = 87.20.
        double km = BackendServer.metres(12.97, 77.59, 12.99, 77.61) / 1000;
        assertEquals(String.format(Locale.ENGLISH, "%.2f", km), prefs.getTaxiString("TAXITOTALKM", ""));
        assertEquals(String.format(Locale.ENGLISH, "Rs. %.2f", km * 12 + 50), prefs.getTaxiString("TAXITOTALFARE", ""));
        // Drop and pickup latitudes are stored as plain strings.
        assertEquals("12.99", prefs.getTaxiString("TAXIDROPLAT", ""));
        assertEquals("12.97", prefs.getTaxiString("TAXIPICKUPLAT", ""));

        // The receipt: paid in cash, the login's shift totals grow, and the driver is home again.
        TripReceipt receipt = Robolectric.buildActivity(TripReceipt.class).setup().get();
        assertEquals(String.format(Locale.ENGLISH, "₹ %.2f", km * 12 + 50), ((TextView) receipt.findViewById(R.id.txt_totalFare)).getText().toString());
        assertEquals("12 MG Road", ((TextView) receipt.findViewById(R.id.pickuplocation)).getText().toString());
        receipt.findViewById(R.id.btn_finish).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        payment.findViewById(R.id.LL_paymentcash).performClick();
        payment.findViewById(R.id.btn_submit).performClick();
        nextStarted(HomePage.class);
        // The payment mode is recorded under this job's number.
        assertEquals("Cash", street.payments.get(prefs.getTaxiString("TAXIJOBNO", "")));
        assertFalse(prefs.getBoolean("TRIPAVAILABLE", true));
        AtomicReference<ShiftBean> totals = new AtomicReference<>();
        new DriveDatabase(app).getShiftDetailsAsync((ok, row) -> totals.set(row));
        waitUntil("shift totals", () -> totals.get() != null);
        // The login's shift counts one street job, and its km matches the trip distance.
        assertEquals("1", totals.get().getTaxiJobCount());
        assertEquals(km, Double.parseDouble(totals.get().getTaxiJobKm()), 0.01);
    }

    @Test
    public void aManualDropIsRefusedWhileTheMeterIsIntegrated() {
        // With the meter integration on, a manual drop must be refused.
        prefs.putBoolean("MDTIntegration", true);
        StreetJob job = Robolectric.buildActivity(StreetJob.class).setup().get();
        job.findViewById(R.id.btn_submit).performClick();
        assertEquals("Stop The Meter To Continue..", ShadowToast.getTextOfLatestToast());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog is open or the latest one is not the trip-extras dialog.
        assertTrue("no trip extras dialog", latest == null || latest.findViewById(R.id.edt_extras1) == null);
        assertFalse(backend.received.stream().anyMatch(r -> r.endpoint.equals("StreetJobTripend")));
    }
}
