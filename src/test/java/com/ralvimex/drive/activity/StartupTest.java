/*
 * Tests the path from app start to HomePage. It covers SplashScreen routing, requesting and
 * checking the mobile OTP, logging in to open a shift, the startup command, and a forced update
 * driven by remote config. Each test gets a fresh backend with one vendor, vehicle and driver.
 * Setting OTPURL to the backend sends OTP requests there. FirebaseRemoteConfig.SERVER_VALUES is
 * static and is cleared in tearDown so an update flag does not carry into other tests.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.aldetec.DriveDatabase;
import app.models.ShiftBean;
import standin.BackendServer;
import standin.OtpService;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private OtpService otp;

    @Before
    public void setUp() throws Exception {
        // OtpService is attached to this backend, and its sent map records the code sent to each
        // number.
        backend = TestSupport.backend(app);
        otp = new OtpService(backend);
        new PreferenceStore(app).putString("OTPURL", backend.url());
        TestSupport.prepareDevice();
        // Vendor 3 ties the vehicle added on the next line to this vendor.
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        backend.fleet.addDriver("9876543210", "Ravi", "D55");
    }

    @After
    public void tearDown() {
        backend.stop();
        // The remote-config values are shared statically, so they are cleared here.
        FirebaseRemoteConfig.SERVER_VALUES.clear();
    }

    @Test
    public void newInstallOpensTheOtpScreen() {
        // With no login stored, the splash goes to OTP verification and registers a push token
        // with the backend.
        Robolectric.buildActivity(SplashScreen.class).setup();
        nextStarted(MobileVerificationOtpActivity.class);
        waitUntil("push token registered", () -> !backend.packetsAt("FireBaseAppRegistration").isEmpty());
    }

    @Test
    public void anOfflineDeviceIsWarnedOnTheOtpScreen() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the OTP screen shows the offline snackbar as soon as it
        // starts.
        shadowOf(network).setActiveNetworkInfo(null);
        MobileVerificationOtpActivity screen = Robolectric.buildActivity(MobileVerificationOtpActivity.class).setup().get();
        TextView warning = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Device Not connected to internet", warning.getText().toString());
    }

    @Test
    public void otpRequestAndVerifyOpenLoginWithTheNumber() {
        MobileVerificationOtpActivity screen = Robolectric.buildActivity(MobileVerificationOtpActivity.class).setup().get();
        EditText mobile = screen.findViewById(R.id.edt_usermobile);
        EditText code = screen.findViewById(R.id.edt_otp);
        Button action = screen.findViewById(R.id.btn_login);

        // Five digits is too short: the field shows an error and no OTP is sent.
        mobile.setText("98765");
        action.performClick();
        assertEquals("Enter mobile number", String.valueOf(mobile.getError()));
        assertTrue(otp.sent.isEmpty());

        mobile.setText("9876543210");
        action.performClick();
        // The same button changes to "Verify OTP" once the code has been requested.
        waitUntil("OTP field shown", () -> "Verify OTP".contentEquals(action.getText()));
        String sent = otp.sent.get("9876543210");

        // Chooses a code that always differs from the one sent: "1111" if the sent code is "0000",
        // otherwise "0000".
        code.setText(sent.equals("0000") ? "1111" : "0000");
        action.performClick();
        waitUntil("refusal shown", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code only shows a toast. The screen stays open.
        assertFalse(screen.isFinishing());

        code.setText(sent);
        action.performClick();
        Intent login = nextStarted(LoginActivity.class);
        // The verified number is passed to the login screen as the "mobile" extra.
        assertEquals("9876543210", login.getStringExtra("mobile"));
    }

    private LoginActivity loginWith(String vehicle) {
        return TestSupport.loginWith("9876543210", vehicle);
    }

    @Test
    public void loginOpensAShiftAndGoesHome() {
        loginWith("KA01AB1234");
        Intent home = nextStarted(HomePage.class);
        assertEquals("D55", home.getStringExtra("DriverId_login"));
        PreferenceStore prefs = new PreferenceStore(app);
        assertTrue(prefs.getBoolean("LOGINSTATUS", false));
        // The backend is new for each test, so the login's shift is the only one there.
        String shiftId = backend.fleet.shifts.keySet().iterator().next();
        assertEquals(shiftId, prefs.getString("SHIFTID", ""));

        AtomicReference<ShiftBean> row = new AtomicReference<>();
        // The shift row is read asynchronously, so the test waits for the callback to fill it.
        new DriveDatabase(app).getShiftDetailsAsync((ok, r) -> row.set(r));
        waitUntil("shift row", () -> row.get() != null);
        assertEquals(shiftId, row.get().getShiftId());
    }

    @Test
    public void refusedLoginStaysOnTheLoginScreen() {
        LoginActivity screen = loginWith("KA99ZZ0000");
        waitUntil("refusal shown", () -> "Vehicle not registered".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves LOGINSTATUS false and keeps the screen open.
        assertFalse(new PreferenceStore(app).getBoolean("LOGINSTATUS", false));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loggedInStartSendsTheStartupCommandAndGoesHome() {
        // Logging in first makes the next splash start take the logged-in path.
        loginWith("KA01AB1234");
        nextStarted(HomePage.class);

        Robolectric.buildActivity(SplashScreen.class).setup();
        nextStarted(HomePage.class);
        assertTrue(backend.received.stream().anyMatch(r -> r.endpoint.equals("StartupCommand")));

        // A reply that carries the GoSafe payload only under its all-caps key still goes home.
        backend.fleet.drivers.get("9876543210").goSafeData = "$GOSAFEDATA|arogya_setu~1|training_video~0|infographic_card~0|sanitization_kit~0|#";
        // Replaces the StartupCommand reply with the shift's record, without SafeLogin and with
        // the GoSafe payload moved under the GOSAFEDATA key.
        backend.handle("StartupCommand", r -> {
            JsonObject reply = backend.fleet.record(backend.fleet.shifts.values().iterator().next(), backend.url());
            reply.remove("SafeLogin");
            reply.add("GOSAFEDATA", reply.remove("GoSafeData"));
            return reply;
        });
        Robolectric.buildActivity(SplashScreen.class).setup();
        nextStarted(HomePage.class);
        // The payload must be stored unchanged under GOSAFEDATA.
        assertEquals(backend.fleet.drivers.get("9876543210").goSafeData, new PreferenceStore(app).getString("GOSAFEDATA", ""));
    }

    @Test
    public void aForcedUpdateHoldsAnOutdatedBuildAtTheUpdateDialog() {
        loginWith("KA01AB1234");
        nextStarted(HomePage.class);
        // Clears the list so the check below sees only requests made after the update flag is set.
        backend.received.clear();
        FirebaseRemoteConfig.SERVER_VALUES.put("force_update_required", true);
        // The build under test counts as outdated against this version, so the splash must not
        // send the startup command.
        FirebaseRemoteConfig.SERVER_VALUES.put("force_update_currentversion", "2.0");

        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent verification = nextStarted(MobileVerificationOtpActivity.class);
        assertEquals("Please update the app to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.received.stream().anyMatch(r -> r.endpoint.equals("StartupCommand")));
        MobileVerificationOtpActivity screen = Robolectric.buildActivity(MobileVerificationOtpActivity.class, verification).setup().get();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version available", shadowOf(update).getTitle().toString());
        // The update dialog cannot be dismissed. Its negative button finishes the screen once the
        // looper has run.
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
