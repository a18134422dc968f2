package com.ralvimex.drive.network;

import static com.ralvimex.drive.support.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;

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
        new LocationHelper(context, false, (valid, km, minutes) -> result.set(new float[]{valid ? 1 : 0, km, minutes}))
                .fetchDistance("12.9716,77.5946", "13.0827,80.2707");
        waitUntil("distance", () -> result.get() != null);
        double metres = BackendServer.metres(12.9716, 77.5946, 13.0827, 80.2707);
        assertEquals(1f, result.get()[0], 0);
        assertEquals(Math.round(metres) / 1000f, result.get()[1], 0.001);
        assertEquals(Math.round(metres / (30 / 3.6)) / 60f, result.get()[2], 0.01);

        result.set(null);
        new LocationHelper(context, false, (valid, km, minutes) -> result.set(new float[]{valid ? 1 : 0, km, minutes}))
                .fetchDistance("12.97", "13.08,80.27");
        assertEquals("a point without its longitude sends nothing", 0, backend.received.size() - 1);
    }

    @Test
    public void addressFallsBackToTheGeocodeServiceAndIsEmptyWhereNothingIsKnown() {
        backend.places.add(new BackendServer.Place("MG Road, Bengaluru", 12.9756, 77.6066));
        AtomicReference<String> address = new AtomicReference<>();
        new LocationHelper(address::set).resolveAddress(context, 12.9757, 77.6065);
        waitUntil("address", () -> address.get() != null);
        assertEquals("MG Road, Bengaluru", address.get());

        address.set(null);
        new LocationHelper(address::set).resolveAddress(context, 20.0, 70.0);
        waitUntil("no address", () -> address.get() != null);
        assertEquals("", address.get());
    }
}
