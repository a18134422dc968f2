/*
 * Checks that Google Play services and the device's location settings allow high-accuracy location
 * updates, and prompts the user to fix them when they do not. The constructor keeps only a weak
 * reference to the activity, then builds and connects a GoogleApiClient with the location API. It
 * then runs the Play services check and an asynchronous location-settings check. That check's
 * callback may register location listeners, show the system resolution dialog, open the location
 * settings screen or finish the activity. Exceptions on this path are caught and printed, and the
 * connection callbacks do nothing; call disconnect when done to release the client.
 */
package com.ralvimex.drive.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class NetworkErrorDialog implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Weak so this helper does not keep the activity alive; get() returns null once the activity
     * has been collected.
     */
    private WeakReference<Activity> activityRef;
    private GoogleApiClient apiClient;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set by the settings callback from the two provider checks; locationAvailable becomes true
     * once either provider is on.
     */
    boolean locationAvailable;

    /**
     * Most recent fix, written by the listener and by last-known lookups; null until one arrives,
     * and reset to null when GPS is switched off.
     */
    Location lastLocation = null;
    public NetworkErrorDialog(final Activity activity)
    {
        try {
            activityRef = new WeakReference<Activity>(activity);
            connectClient();
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    private void connectClient()
    {
        try
        {
            Activity activity = activityRef.get();
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
            apiClient.connect();
            // Runs right after connect(), while the client is normally still connecting, so
            // requestLocationSettings reuses it instead of building another.
            requestLocationSettings(activity, apiClient);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean checkPlayServices() {
        try
        {
            Activity activity = activityRef.get();

            // Any result other than SUCCESS makes this return false, so no settings check runs. A
            // recoverable problem shows Play services' own non-cancelable fix dialog with request
            // code 9000; any other problem shows only a toast. If an exception is thrown, the
            // check falls through and returns true.
            int googleAPI = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (googleAPI != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(googleAPI)) {
                    Toast.makeText(activity,
                            "Google Play Service update required", Toast.LENGTH_SHORT)
                            .show();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleAPI, activity, 9000);
                    dialog.setCancelable(false);
                    dialog.show();

                } else {
                    Toast.makeText(
                            activity,
                            "This device is not supported.",
                            Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
        return true;
    }

    /**
     * Tracks the newest fix in the outer lastLocation. Switching GPS off clears it to null, which
     * lets the next settings pass request GPS updates again.
     */
    public class LocationUpdateListener implements LocationListener
    {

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
            if(provider.equals(LocationManager.GPS_PROVIDER))
                onLocationChanged((Location) null);
        }
    }

    private void requestLocationSettings(final Activity activity, GoogleApiClient apiClient)
    {
        try {
            if (checkPlayServices()) {
                // Rebuilds and reconnects only when the given client is neither connected nor
                // connecting, and stores the new client in the field so disconnect sees it.
                if(!apiClient.isConnected() && !apiClient.isConnecting())
                {
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
                    builder.addApi(LocationServices.API);
                    builder.addConnectionCallbacks(this);
                    builder.addOnConnectionFailedListener(this);
                    this.apiClient = apiClient = builder.build();
                    apiClient.connect();
                }
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // High accuracy, every 30 seconds, and never faster than every 5 seconds; the
                // settings check reports whether the device can currently serve such a request.
                mLocationRequest.setInterval(30 * 1000);
                mLocationRequest.setFastestInterval(5 * 1000);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(mLocationRequest);

                builder.setAlwaysShow(true);
                final ResultCallback<LocationSettingsResult> callback = new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        Log.e("EnableGps-->", "status-->" + status);
                        // Statuses other than the two handled below, such as success, lead to no
                        // action.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Listeners are registered only on Android 9 (P) and later,
                                    // while the location-mode check below runs on every version.
                                    // On P and later, if neither fine nor coarse permission is
                                    // granted, the return skips the mode check as well.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                        LocationUpdateListener locationListener = new LocationUpdateListener();
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                            return;

                                        }
                                        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                        if (gpsEnabled || networkEnabled) {
                                            locationAvailable = true;

                                            // GPS updates (at most every 60 s or 10 m) are
                                            // requested only while no fix is held. Network updates
                                            // are requested every time, and their last-known fix
                                            // is read after the GPS one, so it replaces it when
                                            // both providers are on, even if it is null.
                                            if (gpsEnabled) {
                                                if (lastLocation == null) {
                                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10.0f, locationListener);
                                                    Log.d("GPS Enabled", "GPS Enabled");
                                                    if (locationManager != null) {
                                                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                                    }
                                                }
                                            }
                                            if (networkEnabled) {
                                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0f, locationListener);
                                                Log.e("Network", "Network");
                                                if (locationManager != null) {
                                                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        int locationMode = Settings.Secure.getInt(
                                                activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                                        // With location fully off, the Play services resolution
                                        // dialog is shown, and its outcome returns to the activity
                                        // with request code 1000. Any other mode short of high
                                        // accuracy opens the system location settings screen with
                                        // a toast instead.
                                        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                                            status.startResolutionForResult(activity, 1000);
                                        } else if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            activity.startActivity(intent);
                                            Toast.makeText(activity, "Enable high accuracy in location settings", Toast.LENGTH_SHORT).show();

                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // A canceled settings check closes the activity.
                            case LocationSettingsStatusCodes.CANCELED:
                                activity.finish();
                                break;
                        }


                    }
                };
                // The result arrives asynchronously on the callback above, after this method has
                // returned.
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(callback);
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    /**
     * Only a connected client is disconnected; one still connecting is left as it is.
     */
    public void disconnect()
    {
        try {
            if (apiClient != null && apiClient.isConnected())
                apiClient.disconnect();
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0) {
    }
    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * Calls through to Object.clone, which throws CloneNotSupportedException here because the
     * class does not implement Cloneable.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
