package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.geofence.GeolocationService;
import com.ralvimex.drive.support.TestSupport;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.aldetec.DriveDatabase;
import app.models.LocationHolder;
import app.models.OrderRecord;
import app.models.PaymentOrder;
import standin.BackendServer;
import standin.StreetEmsService;

@RunWith(RobolectricTestRunner.class)
public class PlannedEmsTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);
    private BackendServer backend;
    private StreetEmsService ems;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend(app);
        TestSupport.prepareDevice();
        ems = new StreetEmsService(backend);
        prefs.putInt("JOBTYPEVAL", 7);
        prefs.putString("TRIPPACKET", "$SUNPLANNEDTRIP|3|P700|Pickup/Tech Park|08:00/2026-12-12"
                + "|Asha~E1~12 MG Road~07:15~0~F;Ravi~E2~Indiranagar~07:30~0~M|0|0|4|None|$");
        LocationHolder.latitude = 12.97;
        LocationHolder.longitude = 77.59;
        LocationHolder.time = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void startTrip() {
        PlannedEmsDriveTripStart start = Robolectric.buildActivity(PlannedEmsDriveTripStart.class).setup().get();
        assertEquals("12 MG Road", text(start, R.id.txt_startplace));
        start.findViewById(R.id.btn_startTrip).performClick();
        waitUntil("trip start sent", () -> backend.received.stream().anyMatch(r -> r.endpoint.equals("PlannedTripStartDetails")));
    }

    @Test
    public void aPlannedTripStartsWithGeofencingAndEndsAtHome() {
        StreetEmsService.PlannedTrip trip = new StreetEmsService.PlannedTrip();
        trip.geofence = true;
        trip.geofenceDetails = "Tech Park~12.98~77.60~200";
        ems.plannedTrips.put("P700", trip);
        startTrip();
        waitUntil("start details stored", () -> prefs.getString("EMSGEOFENCEDETAILS", "").equals(trip.geofenceDetails));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        nextStarted(PlannedEmsTripStart.class);
        Intent geofencing = shadowOf(app).getNextStartedService();
        assertEquals(GeolocationService.class.getName(), geofencing.getComponent().getClassName());
        assertEquals("P700", prefs.getString("TRIPID", ""));
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));

        PlannedEmsTripStart running = Robolectric.buildActivity(PlannedEmsTripStart.class).setup().get();
        waitUntil("trip shown", () -> text(running, R.id.txt_tripcode).equals("P700"));
        running.findViewById(R.id.txt_tripfinish).performClick();
        nextStarted(PlannedEmsTripEnd.class);

        PlannedEmsTripEnd end = Robolectric.buildActivity(PlannedEmsTripEnd.class).setup().get();
        waitUntil("summary shown", () -> text(end, R.id.inTripid).equals("P700"));
        assertEquals("Pickup", text(end, R.id.inTripType));
        assertTrue(text(end, R.id.inStartTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        end.findViewById(R.id.rl_finish).performClick();
        nextStarted(HomePage.class);
        boolean[] cleared = new boolean[1];
        new DriveDatabase(app).getPlannedTripAsync((ok, row) -> cleared[0] = row == null);
        waitUntil("planned trip cleared", () -> cleared[0]);
    }

    @Test
    public void aRefusedTripStartClearsThePlannedTrip() {
        StreetEmsService.PlannedTrip trip = new StreetEmsService.PlannedTrip();
        trip.closedReason = "Trip already closed";
        ems.plannedTrips.put("P700", trip);
        DriveDatabase db = new DriveDatabase(app);
        db.savePlannedTripMaster(new PaymentOrder("P700", "08:00", "Pickup", "", "0", 0, 0, "4", "None"));
        db.insertEmsTripDetailIfAbsent(new OrderRecord(new String[]{"E1", "Asha", "12 MG Road", "P", "12.97", "77.59",
                "F", "1", "0", "07:15", "9000000001", "0", "tok"}, "P700"));
        startTrip();
        nextStarted(HomePage.class);
        assertEquals("Trip already closed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.readEmsTripDetails("P700").size());
        boolean[] cleared = new boolean[1];
        db.getPlannedTripAsync((ok, row) -> cleared[0] = row == null);
        waitUntil("planned trip cleared", () -> cleared[0]);
    }
}
