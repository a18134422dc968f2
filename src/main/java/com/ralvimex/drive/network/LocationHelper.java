/*
 * Turns a device location into an address string, and fetches the distance and duration between
 * two coordinate pairs, reporting through AddressCallback or DistanceCallback. fetchCurrentAddress
 * takes coordinates from LocationHolder when they are set, else from getLastLocation, else from
 * the fused provider's last location. resolveAddress then tries the platform Geocoder and falls
 * back to reverseGeocode, an HTTP JSON lookup through ApiService. The static currentLocation is
 * shared by getLastLocation, startLocationUpdates and the update listener, which keeps writing the
 * newest fix into it. A progress dialog is shown only when showDialog is set and is dismissed
 * before results are reported.
 */
package com.ralvimex.drive.network;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.models.LocationHolder;

import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationHelper {
    /**
     * Set by the second constructor, resolveAddress or fetchCurrentAddress; reverseGeocode and
     * fetchDistance read preferences and build their API client from it.
     */
    private Context context;
    /**
     * This instance's fix in fetchCurrentAddress, taken from getLastLocation or from the fused
     * provider.
     */
    private Location lastLocation;
    /**
     * Shared by every instance and both static methods; written by getLastLocation,
     * startLocationUpdates and the listener, and returned by getLastLocation.
     */
    private static Location currentLocation;
    /** The one listener both update requests register, so a later call renews its request. */
    private static final LocationUpdateListener locationUpdateListener = new LocationUpdateListener();
    /**
     * When false, showProgress and dismissDialog do nothing; fetchCurrentAddress forces it to
     * true.
     */
    private boolean showDialog;
    ProgressDialog progressDialog;
    /**
     * Set only by the first constructor; resolveAddress and reverseGeocode report through it.
     */
    private AddressCallback addressCallback;
    /**
     * Set only by the second constructor; fetchDistance reports through it.
     */
    private DistanceCallback distanceCallback;

    /**
     * context stays null and showDialog false until resolveAddress or fetchCurrentAddress supplies
     * them.
     */
    public LocationHelper(AddressCallback addressCallback) {
        this.addressCallback = addressCallback;
    }

    public LocationHelper(Context context, boolean showDialog, DistanceCallback distanceCallback) {
        this.distanceCallback = distanceCallback;
        this.context = context;
        this.showDialog = showDialog;
    }

    public interface AddressCallback {
        void onAddressResult(String address);
    }

    /**
     * validDistanceTime is false, with both values 0, on every failure.
     */
    public interface DistanceCallback {
        void onDistanceResult(boolean validDistanceTime, float distance, float duration);
    }

    /**
     * Reports the Geocoder's first address line. A line under 5 characters, or any exception,
     * falls back to reverseGeocode, which reports asynchronously instead.
     */
    public void resolveAddress(Context context, double latitude, double longitude) {
        this.context = context;
        String address = "";

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Only one result is requested; an empty list throws at get(0) and takes the catch
            // path to reverseGeocode.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                String addressLine;

                // A null first line also throws into the catch; an empty one makes the loop below
                // join the other lines with no separator.
                if (returnedAddress.getAddressLine(0).length() > 0) {
                    addressLine = returnedAddress.getAddressLine(0);
                } else {
                    for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i));
                    }
                    addressLine = strReturnedAddress.toString();
                }
                dismissDialog();
                // Fewer than 5 characters counts as unusable, e.g. "A1" triggers the network
                // lookup instead of the callback.
                if (addressLine.length() < 5) {
                    reverseGeocode(latitude, longitude);
                } else {
                    addressCallback.onAddressResult(addressLine);
                }
                Log.e("Current_loction-->", addressLine);
                address = strReturnedAddress.toString();

            } else {
                address = "No Address returned!";
            }
            Log.w("Current loction address", address);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Current loction address", "Canont get Address!");
            dismissDialog();
            reverseGeocode(latitude, longitude);
        }
    }

    /**
     * Queries the GEOCODEURL endpoint, or the default when none is stored. It reports the first
     * result's formatted_address, or "" when the body is null, the results array is empty or the
     * call fails.
     */
    private void reverseGeocode(double latitude, double longitude) {

        try {
            // e.g. latitude 12.5 and longitude 77.25 append "?latlng=12.5,77.25&sensor=true".
            String url = new PreferenceStore(context).getString("GEOCODEURL", "https://maps.google.com/maps/api/geocode/json") + "?latlng=" + latitude + "," + longitude + "&sensor=true";
            showProgress("Fetching Location..");
            ApiService apiService = ApiClientFactory.createClient(context).create(ApiService.class);
            apiService.getJson(url).enqueue(new Callback<JsonObject>() {

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    dismissDialog();
                    try {
                        String placeName = "";
                        if (response.body() != null) {
                            // The Gson tree is serialized back to text so org.json can walk it.
                            JSONObject root_results = new JSONObject(new Gson().toJson(response.body()));
                            if (root_results.getJSONArray("results").length() > 0) {
                                placeName = root_results.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                                addressCallback.onAddressResult(placeName);
                                return;
                            }
                        }
                        addressCallback.onAddressResult("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    dismissDialog();
                    addressCallback.onAddressResult("");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes two "lat,lon" strings and reports distance and duration from the DISTANCEURL service;
     * every failed reply or request reports (false, 0, 0).
     */
    public void fetchDistance(String loc1, String loc2) {

        try {
            // A string without a comma throws here, before the request, and only prints, so the
            // callback is not called.
            String url = new PreferenceStore(context).getString("DISTANCEURL", "https://distance.example/GetDistanceDuration/GetLocation.aspx") + "?Lat=" + loc1.split(",")[0] + "&Lon=" + loc1.split(",")[1] +
                    "&EndLat=" + loc2.split(",")[0] + "&EndLon=" + loc2.split(",")[1];
            showProgress("Calculating Distance");
            ApiService apiService = ApiClientFactory.createClient(context).create(ApiService.class);
            apiService.getUrl(url).enqueue(new Callback<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    Log.e("GetDistanceDuration-->", "response-->" + response);
                    dismissDialog();
                    try {
                        float distance = 0, duration = 0;
                        if (response.body() != null) {
                            String result = response.body();

                            Log.e("GetDistanceDuration-->", "result-->" + result);
                            // Replies that are empty or contain "Error", "ERROR" or "null" are
                            // treated as failures.
                            if (result.contains("Error") ||
                                    result.contains("ERROR") ||
                                    result.isEmpty() ||
                                    result.contains("null")
                            ) {
                                distanceCallback.onDistanceResult(false, 0, 0);
                            } else {
                                // The body is "distance|duration"; e.g. "2500|300" gives distance
                                // 2.5 and duration 5.0, and a non-number lands in the catch below.
                                distance = Float.parseFloat(result.split("\\|")[0]) / 1000;
                                duration = Float.parseFloat(result.split("\\|")[1]) / 60;

                                distanceCallback.onDistanceResult(true, distance, duration);
                            }
                        } else {
                            distanceCallback.onDistanceResult(false, 0, 0);
                        }
                    } catch (Exception e) {
                        distanceCallback.onDistanceResult(false, 0, 0);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dismissDialog();
                    distanceCallback.onDistanceResult(false, 0, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new dialog on each call and keeps only the latest in progressDialog, so
     * dismissDialog closes only that one.
     */
    private void showProgress(String msg) {
        if (showDialog) {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(msg);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the dialog if it is showing; callers run this before reporting, so the dialog is gone
     * when results arrive.
     */
    private void dismissDialog() {
        try {
            if (showDialog)
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A LocationHolder latitude of exactly 0 is taken to mean no stored fix, which sends the
     * lookup to getLastLocation and then to the fused provider.
     */
    public void fetchCurrentAddress(Context context) {
        this.context = context;
        // Forcing this on shows the progress dialog even for an instance built without one.
        showDialog = true;
        try {
            showProgress("Fetching Location..");
            if (LocationHolder.latitude == 0) {
                lastLocation = getLastLocation(this.context);
                if (lastLocation == null) {
                    // The fused client answers asynchronously, so the dialog stays up until
                    // onComplete either resolves the address or dismisses it and shows a toast.
                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
                    try {

                        mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    // Set the object's lastLocation field to the location and resolve its address.
                                    lastLocation = task.getResult();
                                    LocationHolder.update(lastLocation, "A");
                                    resolveAddress(LocationHelper.this.context, lastLocation.getLatitude(), lastLocation.getLongitude());
                                } else {
                                    dismissDialog();
                                    lastLocation = null;
                                    Toast.makeText(LocationHelper.this.context, "Unable to Fetch Location..", Toast.LENGTH_LONG).show();
                                }
                            }
                        });


                    } catch (SecurityException se) {
                        Log.e("Locations", "Lost location permission." + se);
                    }
                } else {
                    LocationHolder.update(lastLocation, "A");

                    resolveAddress(this.context, lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } else {
                resolveAddress(this.context, LocationHolder.latitude, LocationHolder.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a GPS fix when it is under a minute old, otherwise the network provider's last fix,
     * and registers the shared listener on each enabled provider. With no provider enabled, or
     * after an exception, it returns whatever currentLocation last held, which may be an older fix
     * or null.
     */
    public static Location getLastLocation(Context context) {
        Location gpsLocation;
        Location netLocation;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS needs precise location permission before Android 12.
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            //Get GPS Location
            if (gps_enabled) {
                // Nothing is done here when permission is missing; gps_enabled already holds
                // only with precise location permission.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                }
                // Updates are requested every 60 s or 10 m, for the one shared listener, which
                // stays registered.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10f, locationUpdateListener);

                gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                currentLocation = gpsLocation;
                // 1 * 60 * 1000 is 60000 ms: a GPS fix taken 30 s ago is kept, while one from 90 s
                // ago, or none, is replaced by the network fix.
                if (currentLocation != null && currentLocation.getTime() > Calendar.getInstance().getTimeInMillis() - (1 * 60 * 1000))
                    currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                else
                    currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (currentLocation == null)
                    currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            //Get Network Location
            if (network_enabled) {
                // The GPS branch already fell back to the network fix, so it is read here only
                // when that branch did not run.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10f, locationUpdateListener);
                Log.e("Network", "Network");
                if (lm != null && !gps_enabled) {
                    netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    currentLocation = netLocation;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return currentLocation;
    }

    /**
     * Registers the shared listener and refreshes currentLocation like getLastLocation, but
     * returns whether either provider is enabled instead of a fix.
     */
    public static boolean startLocationUpdates(Context context) {
        Location gpsLocation;
        Location netLocation;
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Unlike getLastLocation, gps_enabled here does not check permission, so the result
            // can be true while no GPS updates are requested.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            //Get GPS Location
            if (gps_enabled && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                }
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10f, locationUpdateListener);
                gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                currentLocation = gpsLocation;
                if (currentLocation != null && currentLocation.getTime() > Calendar.getInstance().getTimeInMillis() - (1 * 60 * 1000))
                    currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                else
                    currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (currentLocation == null)
                    currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            //Get Network Location
            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10f, locationUpdateListener);
                Log.e("Network", "Network");
                if (lm != null) {
                    // When the network provider is enabled its last fix always replaces
                    // currentLocation, including a GPS fix chosen above, and a null network fix
                    // leaves it null.
                    netLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    {
                        currentLocation = netLocation;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gps_enabled || network_enabled;
    }


    /**
     * Keeps the shared currentLocation at the newest fix from either provider; status and provider
     * changes are ignored.
     */
    public static class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;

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
