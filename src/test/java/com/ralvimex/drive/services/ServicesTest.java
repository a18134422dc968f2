package com.ralvimex.drive.services;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvimex.drive.activity.HomePage;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private PreferenceStore prefs;
    private ServiceController<GPRSService> link;
    /**
     * Starts as an empty map so that tearDown can iterate it in tests that never run the started
     * services.
     */
    private Map<String, ServiceController<? extends Service>> services = Map.of();

    @Before
    public void setUp() throws Exception {
        // TestSupport.backend clears GPRSService's static link and the store's listener left by an
        // earlier test, then points the server URLs at this backend, so it must run before any
        // service is built.
        backend = TestSupport.backend(app);
        prefs = new PreferenceStore(app);
    }

    /** What a login leaves, for the tests that start the server link alone. */
    private void loggedIn() {
        // 100 km is the base that both odometer tests add the travelled kilometres to.
        prefs.putValue("GpsOdometer", "100");
        prefs.putValue("DRIVERMOBILE", "9876543210");
        prefs.putStartupString("OVERSPEEDLIMIT", "80");
        prefs.putStartupString("LOCATIONREQUEST", "10000");
    }

    @After
    public void tearDown() {
        // Only the tests that build GPRSService by hand set link; in the others it stays null.
        if (link != null) {
            link.destroy();
        }
        services.values().forEach(ServiceController::destroy);
        backend.stop();
    }

    @Test
    public void afterALoginTheDevicesFixesRaiseTheOdometerAndReachTheServer() throws Exception {
        backend.fleet.addVendor(3, "Metro Cabs", "EMS");
        backend.fleet.addVehicle("KA01AB1234", "V77", 3);
        backend.fleet.addDriver("9876543210", "Ravi", "D55").gpsOdometer = "100";
        // The fleet's setting: a poll packet on each 15 s tick of the server link.
        backend.fleet.deviceSettings.put("POLLINGINTERVAL", "1");
        TestSupport.prepareDevice();
        TestSupport.loginWith("9876543210", "KA01AB1234");
        TestSupport.nextStarted(HomePage.class);
        // Snapshot taken before any service starts, so that the later difference holds only timers
        // started during this test.
        Set<Thread> timersBefore = timerThreads();
        services = TestSupport.runStartedServices();
        assertTrue(services.keySet().containsAll(List.of(TrackingService.class.getName(),
                GPRSService.class.getName(), FusedLocationService.class.getName())));

        // The device's GPS fixes, about 1.1 km apart; tracking polls the provider every 11 s.
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The two fixes are 0.01° of latitude apart, about 1.1 km at roughly 111 km per degree.
        Location first = fix(12.9716, 77.5946, 5), second = fix(12.9816, 77.5946, 5);
        first.setTime(System.currentTimeMillis());
        second.setTime(first.getTime() + 11_000);
        for (Location l : new Location[]{first, second}) {
            shadowOf(gps).simulateLocation(l);
            // Advancing the main looper clock 11 s per fix lets tracking's 11 s poll pick up each
            // fix before the next one is simulated.
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        }
        // The expected value is 100 plus Location's distance in km, about 101.11, compared within
        // 0.01 because the odometer is stored as float text.
        float odometer = 100 + first.distanceTo(second) / 1000;
        waitUntil("odometer raised", () -> Math.abs(Float.parseFloat(prefs.getValue("GpsOdometer")) - odometer) < 0.01);
        // Re-formatting through Float gives the text the odometer is written with, which the poll
        // packet must carry between bars.
        String polled = String.valueOf(Float.parseFloat(prefs.getValue("GpsOdometer")));
        // A 20 s limit leaves room for at least one 15 s tick of the server link.
        waitUntil("a poll with the fix", 20, () -> backend.packetsAt("PollingProcess").stream()
                .anyMatch(p -> p.startsWith("$SUNPOLL|") && p.contains("|12.9816|77.5946|") && p.contains("|" + polled + "|")));

        // Stopped, tracking's minute uploads stop with it.
        Set<Thread> timers = timerThreads();
        timers.removeAll(timersBefore);
        // Without at least one new timer, the wait below would pass on an empty set and prove
        // nothing.
        assertFalse(timers.isEmpty());
        // Only the fused location service is destroyed, and that alone must end the upload timer.
        services.get(FusedLocationService.class.getName()).destroy();
        waitUntil("the upload timer ended", () -> timers.stream().noneMatch(Thread::isAlive));
    }

    /** The threads of the java.util.Timers with a task to run (an idle one waits without a timeout). */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // java.util.Timer names its threads Timer-N by default; a timer holding a scheduled task
        // sleeps in TIMED_WAITING and is kept.
        timers.removeIf(t -> !t.getName().startsWith("Timer-") || t.getState() == Thread.State.WAITING);
        return timers;
    }

    @Test
    public void theLocationServiceTellsTheAppAloneKeepsGpsForATripAndStopsWithItsUploads() throws Exception {
        loggedIn();
        TestSupport.prepareDevice();
        // The device's battery state, which Android keeps as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fresh network fix is the last known location when the service is created.
        Location network = fix(12.97, 77.59, 0);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        network.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        Set<Thread> timersBefore = timerThreads();
        // Only onCreate runs; no start command is sent.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        Location first = fix(12.9716, 77.5946, 5), second = fix(12.9726, 77.5946, 5);
        first.setTime(System.currentTimeMillis());
        // 61 s apart, just over the minute interval the service asks for off a trip.
        second.setTime(first.getTime() + 61_000);
        // Off a trip the service asks for a fix a minute.
        for (Location l : new Location[]{first, second}) {
            // Each fix carries the Robolectric clock's elapsed time at delivery, so the second one
            // is 61 s later than the first.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        }
        // orElseThrow fails the test when no location broadcast was sent; the package check shows
        // it was addressed to this app only.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "BROADCAST_LOCATION".equals(i.getAction())).findFirst().orElseThrow();
        assertEquals(app.getPackageName(), sent.getPackage());

        // A trip starts: the updates are requested again, GPS's too.
        prefs.putBoolean("TRIPAVAILABLE", true);
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Set<Thread> timers = timerThreads();
        timers.removeAll(timersBefore);
        assertFalse(timers.isEmpty());
        service.destroy();
        waitUntil("the upload timer ended", () -> timers.stream().noneMatch(Thread::isAlive));
    }

    /**
     * The provider is "gps" and accuracy is a fixed 5 m; speed is in m/s, and the time stays 0
     * unless the caller sets it.
     */
    private static Location fix(double lat, double lon, float speedMs) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speedMs);
        l.setAccuracy(5);
        return l;
    }

    private void broadcast(Location location) {
        Intent intent = new Intent("com.ralvimex.drive.services.FusedLocationService.broadcast");
        intent.putExtra("com.ralvimex.drive.services.FusedLocationService.location", location);
        // sendBroadcastSync runs the registered receivers on this thread before returning, so the
        // assertions can follow at once.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }

    @Test
    public void fixesRaiseTheOdometerAndAnOverspeedFixAlertsTheServer() {
        loggedIn();
        prefs.putStartupString("JOBCHECKCOUNTER", "1000");
        link = Robolectric.buildService(GPRSService.class).create();
        broadcast(fix(12.9716, 77.5946, 10));
        Location far = fix(12.9806, 77.5946, 10);
        broadcast(far);
        // Measured from a copy of the first fix, about 1.0 km for 0.009° of latitude, so the
        // odometer should be near 101.0.
        float km = fix(12.9716, 77.5946, 0).distanceTo(far) / 1000;
        assertEquals(100 + km, Float.parseFloat(prefs.getValue("GpsOdometer")), 0.01);
        // At 10 m/s (36 km/h) no alert has been sent yet.
        assertTrue(backend.packetsAt("GeneralService").isEmpty());

        // 40 m/s is 144 km/h, measured against the OVERSPEEDLIMIT of 80 set in loggedIn.
        broadcast(fix(12.9896, 77.5946, 40));
        waitUntil("overspeed alert", () -> backend.packetsAt("GeneralService").stream().anyMatch(p -> p.startsWith("$SUNALERT|")));
    }

    @Test
    public void aPolledOdometerCommandOnlyEverRaisesTheOdometer() {
        loggedIn();
        prefs.putStartupString("JOBCHECKCOUNTER", "1");
        // The backend hands this command to the link's poll, setting the odometer to 250.5.
        backend.commands.add("$SETGPSODO|250.5|#");
        GPRSService.setCommandHandler(message -> { });
        link = Robolectric.buildService(GPRSService.class).create();
        waitUntil("odometer set", () -> "250.5".equals(prefs.getValue("GpsOdometer")));

        android.os.Message msg = new android.os.Message();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("ServerMsg", "$SETGPSODO|20|#");
        msg.setData(data);
        // dispatchMessage runs the handler on this thread; the lower value of 20 leaves the stored
        // 250.5 unchanged.
        new GPRSService().serverMessageHandler.dispatchMessage(msg);
        assertEquals("250.5", prefs.getValue("GpsOdometer"));
    }
}
