package com.ralvimex.drive.services;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private PreferenceStore prefs;
    private ServiceController<GPRSService> link;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        prefs = new PreferenceStore(app);
        prefs.putValue("GpsOdometer", "100");
        prefs.putValue("DRIVERMOBILE", "9876543210");
        prefs.putStartupString("OVERSPEEDLIMIT", "80");
        prefs.putStartupString("LOCATIONREQUEST", "10000");
    }

    @After
    public void tearDown() {
        if (link != null) {
            link.destroy();
        }
        backend.stop();
    }

    @Test
    public void trackingStartsTheServerLinkAndTheLocationService() {
        Robolectric.buildService(TrackingService.class).create();
        assertEquals(GPRSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FusedLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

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
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }

    @Test
    public void fixesRaiseTheOdometerAndAnOverspeedFixAlertsTheServer() {
        prefs.putStartupString("JOBCHECKCOUNTER", "1000");
        link = Robolectric.buildService(GPRSService.class).create();
        broadcast(fix(12.9716, 77.5946, 10));
        Location far = fix(12.9806, 77.5946, 10);
        broadcast(far);
        float km = fix(12.9716, 77.5946, 0).distanceTo(far) / 1000;
        assertEquals(100 + km, Float.parseFloat(prefs.getValue("GpsOdometer")), 0.01);
        assertTrue(backend.packetsAt("GeneralService").isEmpty());

        broadcast(fix(12.9896, 77.5946, 40));
        waitUntil("overspeed alert", () -> backend.packetsAt("GeneralService").stream().anyMatch(p -> p.startsWith("$SUNALERT|")));
    }

    @Test
    public void aPolledOdometerCommandOnlyEverRaisesTheOdometer() {
        prefs.putStartupString("JOBCHECKCOUNTER", "1");
        backend.commands.add("$SETGPSODO|250.5|#");
        GPRSService.setCommandHandler(message -> { });
        link = Robolectric.buildService(GPRSService.class).create();
        waitUntil("odometer set", () -> "250.5".equals(prefs.getValue("GpsOdometer")));

        android.os.Message msg = new android.os.Message();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("ServerMsg", "$SETGPSODO|20|#");
        msg.setData(data);
        new GPRSService().serverMessageHandler.dispatchMessage(msg);
        assertEquals("250.5", prefs.getValue("GpsOdometer"));
    }
}
