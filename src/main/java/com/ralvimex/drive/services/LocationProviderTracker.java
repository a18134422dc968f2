/*
 * Wraps the fused location client: the constructor builds one LocationRequest, startUpdates
 * registers it with a single callback object and stopUpdates removes that same callback. Fixes and
 * losses of availability are forwarded to whichever listener is set at the time.
 */
package com.ralvimex.drive.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/** Fused-location updates for FusedLocationService while a trip runs. */
class LocationProviderTracker {

    interface LocationTrackerListener {
        void onLocationReceived(Location location);

        /**
         * Called with null to report that location became unavailable.
         */
        void logLocation(Location location);
    }

    private final FusedLocationProviderClient client;
    private final LocationRequest request;
    /**
     * When false, losses of availability are not reported.
     */
    private final boolean reportUnavailable;
    private LocationTrackerListener listener;

    /**
     * One instance is used for both registering and removal; removal only matches the callback
     * that was registered.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // Only the newest fix of a batch is forwarded; with no listener fixes are dropped.
            if (listener != null && result != null && result.getLastLocation() != null) {
                listener.onLocationReceived(result.getLastLocation());
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            if (listener != null && reportUnavailable && !availability.isLocationAvailable()) {
                listener.logLocation(null);
            }
        }
    };

    /**
     * highAccuracy wins over lowPower; for example (false, true) gives PRIORITY_LOW_POWER and
     * (false, false) gives PRIORITY_BALANCED_POWER_ACCURACY.
     */
    LocationProviderTracker(Context context, boolean highAccuracy, boolean lowPower, int intervalMs, boolean reportUnavailable) {
        this.client = LocationServices.getFusedLocationProviderClient(context);
        this.reportUnavailable = reportUnavailable;
        this.request = LocationRequest.create()
                .setPriority(highAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY
                        : lowPower ? LocationRequest.PRIORITY_LOW_POWER : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(intervalMs);
    }

    /** The fastest rate at which fixes are delivered. */
    void setFastestInterval(int intervalMs) {
        // Changes the request object, so call it before startUpdates for it to take effect.
        request.setFastestInterval(intervalMs);
    }

    void setListener(LocationTrackerListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    void startUpdates() {
        try {
            // Callbacks run on the main thread; permission is not checked here, so a
            // SecurityException is caught and printed.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopUpdates() {
        try {
            client.removeLocationUpdates(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
