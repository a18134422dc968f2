/*
 * Runs as a foreground service that tracks the device and registers trip geofences. onStart builds
 * and connects a GoogleApiClient. Once it is connected, startLocationUpdates starts platform
 * updates, which only refresh a cached last location, and fused updates, which drive
 * onLocationChanged. Each fused fix is broadcast inside the app and, while the shared
 * ApiConstants.geofenceRegistered flag is false, triggers registerGeofences. That method reads a
 * '|'-separated preference value, builds GeofenceData asynchronously and adds each geofence with a
 * PendingIntent aimed at GeofenceReceiver. onDestroy clears the flag, removes those geofences and
 * stops updates.
 */
package com.ralvimex.drive.geofence;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import app.aldetec.DriveDatabase;
import app.core.shared.ids.ApiConstants;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.SplashScreen;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public class GeolocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, ResultCallback<Status> {

    public LocationManager locationManager;
    public LastLocationListener locationListener;
    /**
     * Provider states as read by the most recent startLocationUpdates call.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    String logTag = "Geofence";
    protected LocationRequest locationRequest;
    protected GoogleApiClient googleApiClient;
    /**
     * The same PendingIntent is used to add geofences in registerGeofences and to remove them in
     * stopGeofencing.
     */
    private PendingIntent geofencePendingIntent;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it is shared with the static LastLocationListener and outlives any one service
     * instance in the process. While it is non-null, startLocationUpdates requests no GPS updates.
     */
    private static Location lastLocation = null;
    /**
     * Set in onCreate and set again in onStart. registerGeofences and onResult read it.
     */
    private PreferenceStore prefs;

    /**
     * Maps a geofencing status code to a localized message. Three codes have their own string;
     * every other code, success included, gets the unknown-error string.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

    /**
     * Returns the stored intent when one is set. Callers store the result back into
     * geofencePendingIntent, so it is built once per instance. A fresh one starts GeofenceReceiver
     * as a service with request code 0. Because the system matches PendingIntents by target and
     * request code, a rebuilt one still refers to geofences added earlier.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceReceiver.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stopGeofencing() {
        try {
            // Clearing the shared flag first lets a later fix, in this or a new service instance,
            // register geofences again.
            if (ApiConstants.geofenceRegistered) {
                ApiConstants.geofenceRegistered = false;
            }
            geofencePendingIntent = getGeofencePendingIntent();
            // Removal runs asynchronously. The client is disconnected only after removal succeeds;
            // on failure it stays connected and a toast is shown.
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencePendingIntent).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        Log.d(logTag, "Stop geofencing");
                        Toast.makeText(getApplicationContext(), "Trip Completed", Toast.LENGTH_SHORT).show();
                        if (googleApiClient.isConnected()) {
                            googleApiClient.disconnect();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in Geofence Stopped", Toast.LENGTH_LONG).show();
                        Log.d(logTag, "Not stop geofencing");
                    }
                }
            });
            // Runs right after removal is requested and before its callback, so fused updates stop
            // while the client is still connected.
            stopLocationUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every fix is broadcast with the extras latitude, longitude and done=1 under this action
     * string, to this app alone.
     */
    public void broadcastLocation(Location location) {
        Intent intent = new Intent("com.ralvimex.drive.GeolocationService.Service");
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("done", 1);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Registers this service for connection callbacks and failures and adds the location API. It
     * then prepares locationRequest so that the request exists before onConnected uses it. The
     * client is only built here; onStart connects it.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            Log.i(GeofenceNotifier.logTag, "Building GoogleApiClient");
            GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
            googleApiClientBuilder.addConnectionCallbacks(this);
            googleApiClientBuilder.addOnConnectionFailedListener(this);
            googleApiClientBuilder.addApi(LocationServices.API);
            googleApiClient = googleApiClientBuilder.build();
            createLocationRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createLocationRequest() {
        try {
            locationRequest = new LocationRequest();
            // Updates are wanted every 10 s at high accuracy. They are accepted as often as every
            // 2 s when other requests produce fixes sooner.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the ongoing notification used by startForeground; tapping it opens SplashScreen. On
     * Android 8.0 and later a notification needs a channel, so channel 10002 is created with high
     * importance and set on the builder.
     */
    public Notification createNotification(Context mContext) {

        try {
            String NOTIFICATION_CHANNEL_ID = "10002";
            Intent notificationIntent = new Intent(this, SplashScreen.class);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder
                    .setContentTitle("DRIVE")
                    .setContentText("Monitoring Geofence")
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(intent)
                    .setWhen(System.currentTimeMillis());
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "TRACK DRIVER";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                // Values are milliseconds, alternating wait and vibrate, starting with a 100 ms
                // wait.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID); // Channel ID
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationBuilder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onResult(Status status) {
        try {
            prefs.getString("TRIPID", "N/A");

            if (status.isSuccess()) {

                Context context = getApplicationContext();
                CharSequence text = "Trip Started";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

            } else {

                ApiConstants.geofenceRegistered = false;
                GeolocationService.getErrorString(this, status.getStatusCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override

    public void onConnected(Bundle bundle) {
        Log.i(GeofenceNotifier.logTag, "Connected to GoogleApiClient");
        startLocationUpdates();
    }

    /**
     * Returns at once while the flag is set. Otherwise it makes sure a client exists, reads
     * EMSGEOFENCEDETAILS and hands its '|'-separated parts to DriveDatabase.buildGeofencesAsync.
     * The callback then adds each geofence it returns.
     */
    protected void registerGeofences() {
        try {
            if (ApiConstants.geofenceRegistered) {
                return;
            }
            if (googleApiClient == null) {
                GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
                googleApiClientBuilder.addConnectionCallbacks(this);
                googleApiClientBuilder.addOnConnectionFailedListener(this);
                googleApiClientBuilder.addApi(LocationServices.API);
                googleApiClient = googleApiClientBuilder.build();
                googleApiClient.connect();
            }
            prefs.getString("TRIPID", "N/A");
            String geofencesToAdd = prefs.getString("EMSGEOFENCEDETAILS", "");
            String arrayGeofencesToAdd[];
            arrayGeofencesToAdd = geofencesToAdd.split("\\|");
            Log.e("geofencedata", arrayGeofencesToAdd.length + ">>" + prefs.getString("EMSGEOFENCEDETAILS", "aaa"));
            // An empty value splits to one empty part, and a value without '|' splits to one part,
            // so both are skipped. "A|B" gives two parts and goes on.
            if (arrayGeofencesToAdd.length > 1) {
                DriveDatabase mDriveDatabase = new DriveDatabase(this);
                mDriveDatabase.buildGeofencesAsync(arrayGeofencesToAdd, new DriveDatabase.ResultCallback<HashMap<String, GeofenceData>>() {
                    @Override
                    public void onResult(boolean success, HashMap<String, GeofenceData> geofenceList) {
                        if (geofenceList != null && geofenceList.size() > 0) {
                            Log.e("registerGeofences", String.valueOf(geofenceList.size()));
                            for (Map.Entry<String, GeofenceData> entry : geofenceList.entrySet()) {
                                GeofenceData mGeofenceData = entry.getValue();
                                // Geofences whose latitude is exactly 0 are never registered.
                                if (mGeofenceData.getLatitude() != 0) {
                                    // Each geofence gets its own GeofencingRequest, so each one
                                    // triggers its own onResult.
                                    GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
                                    geofencingRequestBuilder.addGeofence(mGeofenceData.toGeofence());
                                    GeofencingRequest geofencingRequest = geofencingRequestBuilder.build();
                                    geofencePendingIntent = getGeofencePendingIntent();
                                    try {
                                        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions((Activity) GeolocationService.this.getApplicationContext(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                                        }
                                    } catch (Exception e) {
                                        Log.e("Exception", "" + e);
                                        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.location_Permission), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, geofencePendingIntent).setResultCallback(GeolocationService.this);
                                    // The flag is set as soon as the add is issued, not when it
                                    // succeeds; onResult clears it on failure. The loop does not
                                    // check the flag, so every entry is still added.
                                    ApiConstants.geofenceRegistered = true;
                                }
                            }
                        }
                    }
                });
                // Logged as soon as the asynchronous build starts, before any geofence is added.
                Log.d(GeofenceNotifier.logTag, "Registering Geofences");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns with a toast when neither location permission is granted. Otherwise it registers a
     * listener with each enabled platform provider and seeds lastLocation from their last known
     * fixes. It then requests fused updates to this service, even when both providers are off.
     */
    protected void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.location_Permission), Toast.LENGTH_SHORT).show();
                return;
            }
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LastLocationListener();
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnabled || networkEnabled) {
                // GPS updates are requested only while no location is cached, and only with
                // precise location permission, which GPS needs before Android 12; network updates
                // are requested every time. Both use at least 60 s and 10 m between updates.
                if (gpsEnabled && lastLocation == null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, locationListener);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, locationListener);
                    Log.e("Network", "Network");
                    if (locationManager != null) {
                        // Runs after the GPS lookup, so a network fix replaces a GPS one.
                        // getLastKnownLocation may return null, which clears the cached location.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }

            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only the fused updates; onDestroy removes the platform listener separately.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(GeofenceNotifier.logTag, "Connection suspended");

        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i(GeofenceNotifier.logTag, "Connection failed: ConnectionResult.getErrorCode() = " +
                connectionResult.getErrorCode());
    }

    @Override
    public void onCreate() {

        Log.i(logTag, "service create");
        try {
            prefs = new PreferenceStore(this);
            // Promotes the service to the foreground with notification id 2. onCreate runs before
            // onStart, so this happens before the client is built.
            startForeground(2, createNotification(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the geofences and stops fused updates, then the platform listener.
        stopGeofencing();
        // locationListener is still null when startLocationUpdates returned early or never ran, so
        // the check skips removing a listener that was never added.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            Log.d(GeofenceNotifier.logTag, "new location : " + location.getLatitude() + ", " + location.getLongitude()
                    + ". " + location.getAccuracy());
            broadcastLocation(location);
            if (!ApiConstants.geofenceRegistered) {
                registerGeofences();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            buildGoogleApiClient();
            googleApiClient.connect();
            prefs = new PreferenceStore(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for the platform providers. Its only effect is storing each fix in the static
     * lastLocation, which startLocationUpdates checks before it requests GPS updates.
     */
    public static class LastLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;


        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
