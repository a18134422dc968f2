package com.ralvimex.drive.support;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.LoginActivity;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.ErrorLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import playservices.PlaceSearchActivity;
import standin.BackendServer;

/** Shared steps of the tests: the backend stand-in and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in and points every server setting of the app at it. The link to
     * the server is process-wide (GPRSService's static client); each test starts with none.
     */
    public static BackendServer backend(Context context) throws IOException {
        try {
            // These statics of GPRSService outlive a test. Setting them to null leaves each test
            // with no link, no running state and no last location.
            for (String name : new String[]{"serverClient", "running", "lastLocation"}) {
                java.lang.reflect.Field field = GPRSService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // So is the store's change listener (a location service of an earlier test).
            java.lang.reflect.Field listener = PreferenceStore.class.getDeclaredField("changeListener");
            listener.setAccessible(true);
            listener.set(null, null);
            // And the push token a fetch of an earlier test left.
            java.lang.reflect.Field token = ErrorLogger.class.getDeclaredField("fcmTokenStr");
            token.setAccessible(true);
            ((String[]) token.get(null))[0] = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // WorkManager's initializer, which Android runs before the Application, once per process.
        Configuration work = new Configuration.Builder().build();
        // setDelegate makes WorkManager.getInstance return an instance bound to this test's
        // application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), work,
                new WorkManagerTaskExecutor(work.getTaskExecutor())));
        BackendServer backend = BackendServer.start();
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.putString("SECONDARYDOMAIN", backend.url());
        prefs.putString("GEOCODEURL", backend.url() + "geocode");
        prefs.putString("DISTANCEURL", backend.url() + "distance");
        return backend;
    }

    /** The device as a driver has it: every permission granted at the prompts, location on. */
    public static void prepareDevice() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants each permission the manifest requests, as if every prompt were accepted.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Play services' place search screen.
        ComponentName search = new ComponentName("com.google.android.gms", PlaceSearchActivity.class.getName());
        IntentFilter pick = new IntentFilter(PlaceAutocomplete.ACTION);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the place search screen with an intent filter so that PlaceAutocomplete.ACTION
        // intents resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(search);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(search, pick);
    }

    /** The driver logs in with the vehicle on LoginActivity, as the OTP screen opens it. */
    public static LoginActivity loginWith(String mobile, String vehicle) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, LoginActivity.class).putExtra("mobile", mobile);
        // setup() runs the activity through create, start and resume before the fields are filled.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) screen.findViewById(R.id.edt_vehicleno)).setText(vehicle);
        screen.findViewById(R.id.btn_next).performClick();
        return screen;
    }

    /**
     * The device's part: runs each service the app asked to start (and those they start), one
     * instance each; a service asked for again while it runs keeps its instance. Keyed by class name.
     */
    public static Map<String, ServiceController<? extends Service>> runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
        // Services started while the earlier ones are being created join the same queue, so the
        // loop picks them up until it is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            // A second start of a service already running keeps its first controller.
            if (!running.containsKey(name)) {
                // Flags 0 and start id 1 are passed to onStartCommand.
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().startCommand(0, 1));
            }
        }
        return running;
    }

    /** Waits for the next screen the app starts and checks that it is the expected one. */
    public static Intent nextStarted(Class<?> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // next[0] is kept once found, because getNextStartedActivity removes the intent and the
        // final check would otherwise read null.
        waitUntil("a screen was started", () -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 10, condition);
    }

    /** Runs the main looper until the condition holds, failing after the seconds given. */
    public static void waitUntil(String what, int seconds, BooleanSupplier condition) {
        // Counted in real sleeps: Robolectric's clocks stand still while the looper waits.
        for (int tries = 0; tries < seconds * 200 && !condition.getAsBoolean(); tries++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more so that a timeout fails with the description given.
        assertTrue(what, condition.getAsBoolean());
    }
}
