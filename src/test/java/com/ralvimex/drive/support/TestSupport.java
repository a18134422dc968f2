package com.ralvimex.drive.support;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvimex.drive.utilities.PreferenceStore;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/** Shared steps of the tests: the backend stand-in and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in and points every server setting of the app at it. */
    public static BackendServer backend(Context context) throws IOException {
        BackendServer backend = BackendServer.start();
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.putString("SECONDARYDOMAIN", backend.url());
        prefs.putString("GEOCODEURL", backend.url() + "geocode");
        prefs.putString("DISTANCEURL", backend.url() + "distance");
        return backend;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
