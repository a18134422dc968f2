/*
 * Exercises LocationHelper's three jobs: road distance through the backend, address lookup, and
 * choosing the last known location. Distances and travel time are checked against values derived
 * from BackendServer.metres, and a malformed point must send no request. Addresses come back for a
 * point near a known place and as an empty string elsewhere. Last location prefers a fresh GPS fix
 * over an older network one, and asking several times leaves one listener per provider.
 */
package com.ralvimex.drive.network;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralvimex.drive.support.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private Context context;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = TestSupport.backend(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void roadDistanceComesBackInKilometresAndMinutes() {
        AtomicReference<float[]> result = new AtomicReference<>();
        // The callback gets a validity flag, kilometres and minutes; packing them as floats lets
        // one reference hold all three.
        new LocationHelper(context, false, (valid, km, minutes) -> result.set(new float[]{valid ? 1 : 0, km, minutes}))
                .fetchDistance("12.9716,77.5946", "13.0827,80.2707");
        waitUntil("distance", () -> result.get() != null);
        double metres = BackendServer.metres(12.9716, 77.5946, 13.0827, 80.2707);
        assertEquals(1f, result.get()[0], 0);
        // Kilometres are whole metres divided by 1000, e.g. 1234.6 m rounds to 1235 and gives
        // 1.235.
        assertEquals(Math.round(metres) / 1000f, result.get()[1], 0.001);
        // Minutes assume 30 km/h, i.e. 30/3.6 ≈ 8.33 m/s, rounded to whole seconds then divided by
        // 60; 10000 m gives 1200 s, so 20 minutes.
        assertEquals(Math.round(metres / (30 / 3.6)) / 60f, result.get()[2], 0.01);

        result.set(null);
        new LocationHelper(context, false, (valid, km, minutes) -> result.set(new float[]{valid ? 1 : 0, km, minutes}))
                .fetchDistance("12.97", "13.08,80.27");
        // Only the first call's request may be on record; the origin "12.97" has no comma and
        // longitude.
        assertEquals("a point without its longitude sends nothing", 0, backend.received.size() - 1);
    }

    @Test
    public void addressFallsBackToTheGeocodeServiceAndIsEmptyWhereNothingIsKnown() {
        // The queried point lies about 0.0001 degrees from this place in each axis, close enough
        // to be matched.
        backend.places.add(new BackendServer.Place("MG Road, Bengaluru", 12.9756, 77.6066));
        AtomicReference<String> address = new AtomicReference<>();
        new LocationHelper(address::set).resolveAddress(context, 12.9757, 77.6065);
        waitUntil("address", () -> address.get() != null);
        assertEquals("MG Road, Bengaluru", address.get());

        address.set(null);
        // Nothing is known near 20, 70, so the callback still fires, but with an empty string.
        new LocationHelper(address::set).resolveAddress(context, 20.0, 70.0);
        waitUntil("no address", () -> address.get() != null);
        assertEquals("", address.get());
    }

    @Test
    public void aFreshGpsFixIsTheLastLocationAndEachAskKeepsOneListener() throws Exception {
        TestSupport.prepareDevice();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(12.9716);
        gps.setLongitude(77.5946);
        gps.setTime(System.currentTimeMillis());
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(13.0827);
        network.setLongitude(80.2707);
        // The network fix is ten minutes older than the GPS one, and the test expects the GPS
        // latitude back.
        network.setTime(gps.getTime() - 10 * 60_000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // Three calls in a row let the listener counts below show that repeat calls do not pile up
        // registrations.
        for (int ask = 0; ask < 3; ask++) {
            assertEquals(12.9716, LocationHelper.getLastLocation(context).getLatitude(), 0);
        }
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }
}
