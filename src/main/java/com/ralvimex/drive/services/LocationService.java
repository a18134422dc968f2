/*
 * Listens to the GPS and network providers through one listener, keeps only fixes that
 * isBetterLocation prefers, adds the distance between kept fixes to an odometer stored in
 * preferences, and sends each result as a LocationLog in a package-restricted broadcast. onCreate
 * sets up the broadcast intent and SyncManager, loads settings, registers for updates, starts a
 * poll upload every 60 s, and registers for preference changes. The request interval depends on
 * TRIPAVAILABLE: the stored LOCATIONREQUEST value when a trip is available, otherwise 60000 ms. A
 * TRIPAVAILABLE change re-registers with the new interval. lastLocation is both the baseline for
 * the quality filter and the start point of each odometer step.
 */
package com.ralvimex.drive.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralvimex.drive.network.SyncManager;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.ServerMessageBuilder;
import app.models.LocationHolder;
import app.models.LocationLog;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements PreferenceStore.PreferenceListener {

    public LocationManager locationManager;
    public GpsLocationListener locationListener;
    /**
     * Most recent accepted fix; null until the first one arrives, and that first fix is stored
     * without being broadcast.
     */
    public Location lastLocation = null;
    Location lastKnownLocation = null;
    /**
     * Set only after a position has actually been broadcast.
     */
    public Location lastSentLocation;
    Intent positionIntent;
    /**
     * Most recent LocationLog built, either from a kept fix or from the no-signal path.
     */
    LocationLog positionMessage;



    private String deviceImei;


    String logTag = "LocationService";
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Static, so every instance uses the SyncManager set by the most recent onCreate.
     */
    private static SyncManager syncManager;

    /**
     * Running distance in kilometres, reloaded from the GpsOdometer preference before each step.
     */
    static float odometerKm;
    static float lastDistance;
    private String shiftId;
    private Context appContext;

    Timer timer = new Timer();
    protected long locationRequestInterval;
    /**
     * Interval in ms actually passed to requestLocationUpdates and reported in each LocationLog.
     */
    protected long requestInterval;

    PreferenceStore preferences;





    public class GpsLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            try {
                // A null location comes from onProviderDisabled for "gps": it stores an empty
                // location with status "V" and builds a LocationLog from the stored odometer, but
                // sends no broadcast.
                if (location == null) {
                    Location temp = new Location("");
                    LocationHolder.update(temp, "V");
                    positionMessage = new LocationLog(
                            temp,
                            batteryLevelPercent(appContext),
                            "V",
                            preferences.getString("DEVICESTATUS", ""),
                            preferences.getValue("GpsOdometer"),
                            chargingState(appContext),
                            String.valueOf(requestInterval),
                            shiftId,
                            "2.71.2",
                            deviceImei
                    );
                } else {
                    // Drops fixes the filter rejects, so lastLocation and the odometer only
                    // advance on accepted fixes.
                    if (isBetterLocation(location, lastLocation)) {
                        Log.i("*****************", "Locations changed>>" + location.getLatitude()
                                + "," + location.getLongitude() + "--" + location.getProvider() + "--" + location.getSpeed());
                        LocationHolder.update(location, "A");

                        if (lastLocation != null) {
                            // distanceTo returns metres. Example: stored odometer "12.5" and a fix
                            // 250 m away gives 12.5 + 250 / 1000 = 12.75, stored back as "12.75".
                            lastDistance = lastLocation.distanceTo(location);
                            // GpsOdometer must hold a float string; otherwise the outer catch
                            // prints the error and lastLocation stays at the old fix.
                            odometerKm = Float.parseFloat(preferences.getValue("GpsOdometer"));
                            odometerKm = odometerKm + lastDistance / 1000;
                            preferences.putValue("GpsOdometer", String.valueOf(odometerKm));
                            lastLocation = location;
                            positionMessage = new LocationLog(location,
                                    batteryLevelPercent(appContext),
                                    "A",
                                    preferences.getString("DEVICESTATUS", ""),
                                    String.valueOf(odometerKm),
                                    chargingState(appContext),
                                    String.valueOf(requestInterval),
                                    shiftId,
                                    "2.71.2",
                                    deviceImei

                            );


                            // The same intent is reused, so each broadcast replaces the previous
                            // Position extra.
                            positionIntent.putExtra("Position", positionMessage);
                            sendBroadcast(positionIntent);

                            lastSentLocation = location;
                        } else {
                            // First accepted fix: it only sets the baseline, since there is no
                            // earlier point to measure from.
                            lastLocation = location;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The toast shows for any provider, but only the GPS provider triggers the no-signal path.
         */
        public void onProviderDisabled(String provider) {

            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();

            if (provider.equals("gps")) {
                onLocationChanged((Location) null);

            }

        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver. Example: level 45 with
     * scale 50 gives 100 * 45 / 50 = 90.0; the default scale of 1 avoids dividing by zero when the
     * extra is absent.
     */
    private static double batteryLevelPercent(Context context) {
        Intent intent =
                context.registerReceiver(
                        null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                );

        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

        int level = intent.getIntExtra(
                BatteryManager.EXTRA_LEVEL, 0
        );
        return 100d * level / scale;
    }

    /**
     * Returns "1" for USB, AC or wireless power and "0" otherwise, including when the extra is
     * missing and the default of -1 is read.
     */
    private static String chargingState(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if ((plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            return "1";
        }
        return "0";
    }

    /**
     * An exception here, such as a non-numeric LOCATIONREQUEST, skips the remaining assignments,
     * so shiftId and appContext stay null.
     */
    private void loadSettings() {
        try {
            preferences = new PreferenceStore(this);
            deviceImei = preferences.getString("DEVICEIMEI", null);

            String lReq = preferences.getStoredString("LOCATIONREQUEST", null);
            locationRequestInterval = Long.parseLong(lReq);

            shiftId = preferences.getString("ShiftId", "0");

            appContext = getApplicationContext();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate");

        try {

            // Must exist before the first fix, because the listener adds its extra and sends it.
            // setPackage keeps the broadcast inside this app.
            positionIntent = new Intent("BROADCAST_LOCATION");
            positionIntent.setPackage(getPackageName());
            syncManager = new SyncManager(this);
            syncManager.startMonitoring();

            // Settings are loaded before startLocationUpdates, which reads preferences and
            // locationRequestInterval.
            loadSettings();
            startLocationUpdates();
            scheduleUploads();
            new PreferenceStore(getApplicationContext(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private boolean stringsEqual(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else return s1.equals(s2);
    }

    private void scheduleUploads() {
        try {
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // A new message builder is made on each Timer run, so every poll
                                // message uses the current application context.
                                ServerMessageBuilder deviceInfo = new ServerMessageBuilder(getApplicationContext());
                                String message = deviceInfo.buildPollMessage();
                                syncManager.queueUpload(message);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    100,
                    60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTripStatusChanged(String status) {
        try {
            if (status.equals("TRIPAVAILABLE")) {
                // A non-null listener shows that startLocationUpdates has run before; the old
                // registration is removed so the new interval does not add a second one.
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                    startLocationUpdates();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Example: a fix 30 s newer that is 150 m less accurate returns true only from the same
     * provider; from another provider it returns false. A fix 3 min newer always wins, and one 3
     * min older never does. The accuracy difference is truncated to an int, so a fix 0.5 m worse
     * counts as equally accurate.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        final int TWO_MINUTES = 1000 * 60 * 2;

        if (currentBestLocation == null) {// A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isNewer = timeDelta > 0, isSignificantlyNewer = timeDelta > TWO_MINUTES, isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        //Now to the accuracy
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0, isMoreAccurate = accuracyDelta < 0, isSignificantlyLessAccurate = accuracyDelta > 200, isFromSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    public void startLocationUpdates() {

        try {

            // If preferences is null, this throws and the outer catch leaves no updates
            // registered.
            boolean tripAvailable = preferences.getBoolean("TRIPAVAILABLE", false);

            if (tripAvailable) {
                requestInterval = locationRequestInterval;

            } else {
                // Without an available trip, fixes are requested once a minute.
                requestInterval = 60000;
            }


            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new GpsLocationListener();

            // Returns when neither location permission is granted; the listener is already created
            // at that point, so a later trip change tries to re-register.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }


            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {
                // GPS is requested on every call, so a rebinding keeps it, but only with precise
                // location permission, which GPS needs before Android 12.
                if (gpsEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Requests fixes no more often than requestInterval and only after moving 10
                    // m.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, requestInterval, 10, locationListener);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, requestInterval, 10, locationListener);
                    Log.e("Network", "Network");
                    if (locationManager != null) {
                        // When both providers are enabled, the network fix replaces the GPS one
                        // here.
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

            }


        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        try {
            // Cancelling the timer stops the poll uploads; a second onCreate makes a new instance
            // with a new timer.
            timer.cancel();
            if (syncManager != null) {
                syncManager.stopMonitoring();
            }
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onStart(Intent intent, int startId) {

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, rerunning
        // onCreate.
        return START_STICKY;

    }
}
