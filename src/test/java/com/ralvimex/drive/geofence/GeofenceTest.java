package com.ralvimex.drive.geofence;

import static com.ralvimex.drive.support.TestSupport.waitUntil;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.ralvimex.drive.support.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anEnteredGeofenceAlertsTheServer() {
        Geofence fence = new GeofenceData("E42|1", "12.9716", "77.5946", "150").toGeofence();
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Location at = new Location("fused");
        at.setLatitude(12.9717);
        at.setLongitude(77.5946);
        Intent transition = new Intent(app, GeofenceReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at);
        Robolectric.buildService(GeofenceReceiver.class, transition).create().startCommand(0, 1);
        waitUntil("alert at DriverappSendAlerts", () -> backend.packetsAt("DriverappSendAlerts").stream()
                .anyMatch(p -> p.startsWith("$SUNGEOFENCEALERT|") && p.contains("|1|") && p.contains("|E42|")));
    }
}
