/*
 * Robolectric tests of a planned EMS trip, from the server's command through the start, running
 * and end screens, against a BackendServer with a StreetEmsService that holds per-trip answers in
 * plannedTrips. startTrip is the shared path: HomePage takes the planned-trip command, stores the
 * trip and its employee rows, and opens PlannedEmsDriveTripStart, whose start button posts to
 * PlannedTripStartDetails. Each test that calls it first puts a PlannedTrip under P700, and the
 * backend's answer to that post decides what follows. The first test covers geofencing, an alert
 * and the end screen; the second covers a refused start; the third opens the end screen with
 * nothing stored.
 */
package com.ralvimex.drive.activity;

import static com.ralvimex.drive.support.TestSupport.nextStarted;
import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.aldetec.DriveDatabase;
import app.models.LocationHolder;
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
        // LocationHolder is given a current position and time before any screen starts, so code
        // that reads it sees a recent fix rather than its defaults.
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

    /**
     * Pushes a GPS fix through the shadow LocationManager to its registered listeners. It then
     * idles the main looper so that the callbacks posted for the fix have run before it returns.
     */
    private void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The server's planned-trip command reaches HomePage, which keeps it and opens the trip's start. */
    private void startTrip() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // The command carries trip code P700 and two employee records separated by ';', with '~'
        // between each record's fields. Both records end up as rows in DriveDatabase, as the size
        // check of 2 below confirms.
        home.onMessage("$SUNPLANNEDTRIP|3|P700|Pickup/Tech Park|08:00/2026-12-12|"
                + "E1~Asha~12 MG Road~P~12.97~77.59~F~1~0~07:15~9000000001~0~tok1;"
                + "E2~Ravi~Indiranagar~P~12.98~77.64~M~2~0~07:30~9000000002~0~tok2|0|0|4|None|$");
        Intent opened = nextStarted(PlannedEmsDriveTripStart.class);
        assertEquals(7, prefs.getInt("JOBTYPEVAL", 0));
        assertEquals(2, new DriveDatabase(app).readEmsTripDetails("P700").size());
        PlannedEmsDriveTripStart start = Robolectric.buildActivity(PlannedEmsDriveTripStart.class, opened).setup().get();
        // The start place and start time shown are the first employee's (E1) pickup address and
        // 07:15.
        assertEquals("12 MG Road", text(start, R.id.txt_startplace));
        assertEquals("Start at 07:15", text(start, R.id.txt_starttime));
        start.findViewById(R.id.btn_startTrip).performClick();
        // The tap only sends a request, so the method waits until backend.received logs a post to
        // the PlannedTripStartDetails endpoint.
        waitUntil("trip start sent", () -> backend.received.stream().anyMatch(r -> r.endpoint.equals("PlannedTripStartDetails")));
    }

    @Test
    public void aPlannedTripStartsWithGeofencingAndEndsAtHome() throws Exception {
        StreetEmsService.PlannedTrip trip = new StreetEmsService.PlannedTrip();
        trip.geofence = true;
        // The backend answers the start with these geofence details, which the app must store
        // unchanged under EMSGEOFENCEDETAILS.
        trip.geofenceDetails = "P700|TechPark|12.98|77.60|200|0";
        ems.plannedTrips.put("P700", trip);
        startTrip();
        waitUntil("start details stored", () -> prefs.getString("EMSGEOFENCEDETAILS", "").equals(trip.geofenceDetails));
        // Advancing the main looper by 200 ms lets the delayed step run that starts
        // PlannedEmsTripStart, which the next line expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        nextStarted(PlannedEmsTripStart.class);
        // runStartedServices returns the controllers of started services keyed by class name;
        // GeolocationService must be among them.
        ServiceController<? extends Service> geofencing = TestSupport.runStartedServices().get(GeolocationService.class.getName());
        assertNotNull(geofencing);
        assertEquals("P700", prefs.getString("TRIPID", ""));
        assertTrue(prefs.getBoolean("TRIPAVAILABLE", false));
        // The trip's geofences (the facility and each employee's pickup) are registered at the
        // first fix; the driver then reaches E1's pickup.
        ShadowLooper.idleMainLooper();
        // This fix is 0.07 degrees south and 0.09 degrees west of E1's pickup at 12.97, 77.59.
        // That is far enough to register the geofences without entering one, and the "Trip
        // Started" toast marks the registration.
        gpsFix(12.90, 77.50);
        waitUntil("geofences registered", () -> "Trip Started".equals(ShadowToast.getTextOfLatestToast()));
        // Broadcasts carrying the service's action must exist, and every one of them must be
        // addressed to this app's own package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.ralvimex.drive.GeolocationService.Service".equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.ralvimex.drive.GeolocationService.Service".equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        // This fix is 0.0001 degrees from E1's pickup in each direction, about 15 m, which is well
        // inside the 200 m radius. Services are run again so that whatever the entry started can
        // send its alert.
        gpsFix(12.9701, 77.5901);
        TestSupport.runStartedServices();
        waitUntil("alert at DriverappSendAlerts", () -> backend.packetsAt("DriverappSendAlerts").stream()
                .anyMatch(p -> p.startsWith("$SUNGEOFENCEALERT|") && p.contains("|1|") && p.contains("|E1|")));

        // The screen is built without an intent, so the P700 it shows comes from state stored
        // during the trip.
        PlannedEmsTripStart running = Robolectric.buildActivity(PlannedEmsTripStart.class).setup().get();
        waitUntil("trip shown", () -> text(running, R.id.txt_tripcode).equals("P700"));
        running.findViewById(R.id.txt_tripfinish).performClick();
        nextStarted(PlannedEmsTripEnd.class);

        PlannedEmsTripEnd end = Robolectric.buildActivity(PlannedEmsTripEnd.class).setup().get();
        waitUntil("summary shown", () -> text(end, R.id.inTripid).equals("P700"));
        assertEquals("Pickup", text(end, R.id.inTripType));
        // The start time must read as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(end, R.id.inStartTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        end.findViewById(R.id.rl_finish).performClick();
        nextStarted(HomePage.class);
        boolean[] cleared = new boolean[1];
        // getPlannedTripAsync hands a null row to its callback once the trip is gone. The callback
        // sets the flag in a one-element array that waitUntil polls.
        new DriveDatabase(app).getPlannedTripAsync((ok, row) -> cleared[0] = row == null);
        waitUntil("planned trip cleared", () -> cleared[0]);

        // The geofencing service stopped leaves no location listener of its own behind.
        geofencing.destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().stream()
                .noneMatch(l -> l instanceof GeolocationService.LastLocationListener));
    }

    @Test
    public void aRefusedTripStartClearsThePlannedTrip() {
        StreetEmsService.PlannedTrip trip = new StreetEmsService.PlannedTrip();
        // A closedReason makes the backend refuse the start, and its text is expected as the toast
        // on HomePage.
        trip.closedReason = "Trip already closed";
        ems.plannedTrips.put("P700", trip);
        DriveDatabase db = new DriveDatabase(app);
        // A planned-trip master row is saved first, so the test shows that the refusal removes an
        // existing row rather than simply finding none.
        db.savePlannedTripMaster(new PaymentOrder("P700", "08:00", "Pickup", "", "0", 0, 0, "4", "None"));
        startTrip();
        nextStarted(HomePage.class);
        assertEquals("Trip already closed", ShadowToast.getTextOfLatestToast());
        // The two employee rows that the command stored are deleted as well, going from 2 to 0.
        assertEquals(0, db.readEmsTripDetails("P700").size());
        boolean[] cleared = new boolean[1];
        db.getPlannedTripAsync((ok, row) -> cleared[0] = row == null);
        waitUntil("planned trip cleared", () -> cleared[0]);
    }

    @Test
    public void anEndScreenWithoutAPlannedTripStillLeadsHome() {
        PlannedEmsTripEnd end = Robolectric.buildActivity(PlannedEmsTripEnd.class).setup().get();
        boolean[] read = new boolean[1];
        // The screen reads the planned trip asynchronously. This read is queued after the screen's
        // own, and its completion is taken as the sign that the screen's read is done.
        new DriveDatabase(app).getPlannedTripAsync((ok, row) -> read[0] = true);
        waitUntil("the screen's read done", () -> read[0]);
        // With no planned trip stored, the trip id field stays empty.
        assertEquals("", text(end, R.id.inTripid));
        end.findViewById(R.id.rl_finish).performClick();
        nextStarted(HomePage.class);
    }
}
