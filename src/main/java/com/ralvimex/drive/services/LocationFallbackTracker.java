/*
 * Requests updates from the GPS and/or network provider, and separately polls each provider's last
 * known fix every pollInterval ms on the main looper. Only the poll delivers locations, through
 * LocationCallback; the registered listeners keep the providers active and report providers being
 * turned on or off. The constructor chooses providers: "mixed" enables both, "gps" or "network"
 * enables one, and any other value enables none, so the poll then runs without delivering
 * anything. Call start to register and begin polling; stop removes the pending poll and both
 * listeners.
 */
package com.ralvimex.drive.services;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.aldetec.ServerMessageBuilder;

/**
 * Performs location updates on all location providers and polls those providers to ensure updates.
 */
class LocationFallbackTracker {

    private LocationManager locationManager;
    private Context context;

    private long minTimeMs;
    private int minDistance;
    /**
     * Poll period is one second longer than the provider request time, for example 10000 ms gives
     * 11000 ms.
     */
    private int pollInterval;
    private LocationCallback callback;

    /**
     * Bound to the main looper, so every poll and every callback runs on the main thread.
     */
    private Handler handler;

    private boolean gpsEnabled;
    private boolean networkEnabled;

    private FusedLocationService gpsService;

    LocationFallbackTracker(Context context, String locationProvider, int minTimeMs, int minDistance, LocationCallback callback) {

        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.gpsService = new FusedLocationService();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.minTimeMs = minTimeMs;
        this.callback = callback;
        this.minDistance = minDistance;
        this.pollInterval = minTimeMs + 1000;

        // defaultProvider is declared below, but Java runs field initializers before the
        // constructor body, so it already holds "mixed" here.
        if (locationProvider.equals(defaultProvider)) {
            this.gpsEnabled = true;
            this.networkEnabled = true;
        } else if (locationProvider.equals(LocationManager.GPS_PROVIDER)) {
            this.gpsEnabled = true;
        } else if (locationProvider.equals(LocationManager.NETWORK_PROVIDER)) {
            this.networkEnabled = true;
        }
    }

    private String defaultProvider = "mixed";

    /**
     * Implemented by the owner: onLocationUpdate gets each new fix, onLocationUnavailable is
     * called when a polled provider has nothing new.
     */
    interface LocationCallback {
        void onLocationUpdate(Location location);
        void onLocationUnavailable();
    }

    /**
     * Begins polling the enabled location listeners.
     */
    void start() {

        if (gpsEnabled) {
            try {
                // A failure such as a missing permission is printed and skipped; polling still
                // starts below.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance, gpsListener);
            }catch (Exception ex){ex.printStackTrace();}
        }

        if (networkEnabled) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistance, networkListener);
            }catch (Exception ex){ex.printStackTrace();}
        }

        // First poll runs after 100 ms, then the poller reschedules itself.
        handler.postDelayed(fallbackPoller, 100);
    }

    void stop() {

        // Removing the pending poll ends the self-rescheduling loop; removeUpdates is called for
        // both listeners whether or not each was registered.
        handler.removeCallbacks(fallbackPoller);

        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        Log.d("Location Listener >>>","Location updates has been removed");

    }

    /**
     * Keeps the timestamp of the last delivered fix across runs, so the same cached fix is never
     * delivered twice.
     */
    private final Runnable fallbackPoller = new Runnable() {

        private long lastTime;
        private Location pollLocation;

        private void deliverLocation() {
            lastTime = pollLocation.getTime();
            callback.onLocationUpdate(pollLocation);
        }

        private boolean pollProvider(String provider) {
            boolean locationDelivered = false;

            try {
                pollLocation = locationManager.getLastKnownLocation(provider);
                // A fix is delivered only if its time differs from the last delivered one and it
                // has an accuracy. A null result throws here and is treated the same as a stale
                // fix.
                if (pollLocation.getTime() != lastTime && pollLocation.hasAccuracy()) {
                    deliverLocation();
                    locationDelivered = true;
                } else {
                    callback.onLocationUnavailable();
                }
            } catch (Exception ex) {
                callback.onLocationUnavailable();
            }

            return locationDelivered;
        }

        @Override
        public void run() {

            // GPS is tried first; network is polled only if GPS delivered nothing. With both
            // enabled and GPS stale, one run can report unavailable for GPS and then deliver a
            // network fix.
            if (gpsEnabled && pollProvider(LocationManager.GPS_PROVIDER)) {
                Log.d("LocationListener >>>","Location from gps");
            } else if (networkEnabled && pollProvider(LocationManager.NETWORK_PROVIDER))
            {
                Log.d("LocationListener >>>","Location from network");
            }

            // Reschedules on every run, delivered or not, until stop removes it.
            handler.postDelayed(this, pollInterval);

        }
    };

    /**
     * On the first satellite fix it posts an immediate poll and unregisters itself, so it reacts
     * only once.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.d("","GPS Fixed");
                    handler.post(fallbackPoller);
                    locationManager.removeGpsStatusListener(gpsStatusListener);

                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    System.out.println("GPS searching: ");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    System.out.println("GPS Stopped");
                    break;
            }
        }
    };

    private final LocationProviderListener gpsListener = new LocationProviderListener();
    private final LocationProviderListener networkListener = new LocationProviderListener();

    /**
     * One class serves both providers; onLocationChanged is empty because fixes reach the owner
     * only through the poll.
     */
    private class LocationProviderListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

            try {

                // Only GPS state changes are reported; network provider changes are ignored.
                if (provider.contains("gps")) {
                    // Calls restartTracking on a newly constructed FusedLocationService, passing
                    // this tracker's context.
                    new FusedLocationService().restartTracking(context);

                    Intent intent = new Intent("GPS_PROVIDER_STATUS");
                    // GPS_STATUS 1 tells local receivers that GPS was switched on.
                    intent.putExtra("GPS_STATUS",1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    String tripMessage = new ServerMessageBuilder(context).buildTripMessage("SUNDRIVELOCSTATUS",1,provider);
                    // Also sends a trip status message with state 1 and the provider name through
                    // the held FusedLocationService.
                    gpsService.reportStatus(tripMessage);

                }
            }
            catch (Exception e){e.printStackTrace();}
        }

        @Override
        public void onProviderDisabled(String provider) {

            try {
                // Mirrors onProviderEnabled with status 0, but does not restart tracking.
                if (provider.contains("gps")) {

                    Intent intent = new Intent("GPS_PROVIDER_STATUS");
                    intent.putExtra("GPS_STATUS",0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    String tripMessage = new ServerMessageBuilder(context).buildTripMessage("SUNDRIVELOCSTATUS",0,provider);
                    gpsService.reportStatus(tripMessage);

                }
            }catch (Exception e){e.printStackTrace();}
        }
    }
}
