/*
 * Lets the driver choose a location on a map, either by panning the camera or through a
 * full-screen place search, and sends the chosen coordinates and address to the server. Once
 * onMapReady stores the map, it registers the camera listeners and asks for the device location to
 * center the camera. Each time the camera stops, the center of the visible region becomes latitude
 * and longitude, and it is turned into address text in the address field. Tapping the address
 * field opens place autocomplete, whose result moves the camera. The change-location button posts
 * the current coordinates and text, stores the address on success and returns to DriverProfile.
 */
package com.ralvimex.drive.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.NetworkErrorDialog;
import com.ralvimex.drive.utilities.PreferenceStore;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import app.aldetec.ServerMessageBuilder;
import app.models.LocationHolder;
import core.base.app.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class SetDriverLocation extends BaseActivity implements
        View.OnClickListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {


    /**
     * Null until onMapReady assigns it; retryMapCamera checks it before touching any camera logic.
     */
    private com.google.android.gms.maps.GoogleMap map;
    private EditText addressField;
    /**
     * Start at 0 and are overwritten by onCameraIdle and by an autocomplete result;
     * submitDriverAddress sends whatever values were set last.
     */
    private double latitude = 0;
    private double longitude = 0;
    private Button changeLocationButton;
    /**
     * Created in onResume only while the GPS provider is off; onDestroy disconnects it.
     */
    private com.ralvimex.drive.utilities.NetworkErrorDialog gpsMonitor;
    /**
     * Static, so it is shared by every instance of this activity. moveCameraToCurrentLocation uses
     * null to decide between building a fresh position and restoring this one.
     */
    private static CameraPosition savedCameraPosition;
    private List<LatLng> latLngList = new ArrayList<>();
    /**
     * Must stay equal to the literal 100 that onActivityResult switches on, or place results are
     * ignored.
     */
    private int placesRequestCode = 100;
    private ServerMessageBuilder requestBuilder;

    private PreferenceStore sessionPrefs;
    private Handler handler;
    private ImageView backButton;
    /**
     * Runs retryMapCamera on the UI thread after the 200 ms delay posted by
     * moveCameraToCurrentLocation.
     */
    private Runnable mapRetryTask = new Runnable() {


        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryMapCamera();
                }
            });
        }
    };

    /**
     * Suggestions are restricted to the country code "IN". The selection comes back through
     * onActivityResult with placesRequestCode. If Play services are missing or need repair, the
     * exception is only logged and the tap does nothing visible.
     */
    private void openPlaceAutocomplete() {
        try {
            AutocompleteFilter.Builder filterBuilder = new AutocompleteFilter.Builder();
            filterBuilder.setCountry("IN");
            AutocompleteFilter autocompleteFilter = filterBuilder.build();

            com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder intentBuilder = new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder(com.google.android.gms.location.places.ui.PlaceAutocomplete.MODE_FULLSCREEN);
            intentBuilder.setFilter(autocompleteFilter);
            Intent intent = intentBuilder.build(SetDriverLocation.this);
            startActivityForResult(intent, placesRequestCode);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * getMapAsync only schedules onMapReady, so map stays null until that callback runs. If the
     * map fragment is absent, the exception is logged, but the three views are already bound by
     * then.
     */
    private void bindViews() {
        try {
            backButton = findViewById(R.id.img_back);
            changeLocationButton = findViewById(R.id.btn_changelocation);
            addressField = findViewById(R.id.address);
            MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects text that contains "Getting" or whose trimmed length is at most 1; for example, "A "
     * trims to "A" (length 1) and shows the toast. Otherwise it wraps the builder's payload under
     * "Cmd" and posts it to "SetDriverAddress".
     */
    private void submitDriverAddress() {
        try {
            String address = addressField.getText().toString();
            if (address.contains("Getting") || address.trim().length() <= 1) {
                showToast("No Location Unavailable");
            } else {
                org.json.JSONObject jData = new org.json.JSONObject();
                jData.put("Cmd", requestBuilder.buildDriverLocation(latitude, longitude, address));
                new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
                    @Override
                    public void onSuccess(final org.json.JSONObject res) {
                        try {
                            // The address is saved before the server's "Response" string is read,
                            // so if that read throws, the preference is already stored but the
                            // screen stays open.
                            sessionPrefs.putValue("DriverAddress", address);
                            Toast.makeText(SetDriverLocation.this, res.getString("Response"), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        showToast(msg);
                    }
                }).postJson("SetDriverAddress", jData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setClickListeners() {
        try {
            backButton.setOnClickListener(this);
            changeLocationButton.setOnClickListener(this);
            addressField.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * LocationHolder.latitude equal to 0 is treated as "no fix yet". In that case a retry is
     * posted after 200 ms, but only while handler is still null, so at most one retry is ever
     * queued per instance.
     */
    private void moveCameraToCurrentLocation() {
        try {
            if (LocationHolder.latitude != 0) {
                // Calls alternate. With no saved position, it builds one at the LocationHolder fix
                // (zoom 18.5, tilt 25) and keeps it. The next call restores that position and
                // clears it.
                if (savedCameraPosition == null) {
                    final CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
                    positionBuilder.target(new LatLng(LocationHolder.latitude, LocationHolder.longitude));
                    positionBuilder.zoom(18.5f);
                    positionBuilder.bearing(0);
                    positionBuilder.tilt(25);
                    savedCameraPosition = positionBuilder.build();
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(savedCameraPosition));
                    // The camera has already moved when this check runs. Without fine or coarse
                    // permission it only shows a toast and skips the my-location layer.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.location_Permission), Toast.LENGTH_SHORT).show();

                        return;

                    } else {
                        map.setMyLocationEnabled(true);
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(true);
                        // Cancels a retry that may still be pending, since the camera has now been
                        // placed.
                        if (handler != null)
                            handler.removeCallbacks(mapRetryTask);
                    }

                } else {
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(savedCameraPosition));
                    // Clearing it makes the next call build a fresh position from LocationHolder
                    // again.
                    savedCameraPosition = null;
                }
            } else {
                if (handler == null) {
                    handler = new Handler();
                    handler.postDelayed(mapRetryTask, 200);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reaches the camera logic once onMapReady has set the map; before that, retries do
     * nothing.
     */
    private void retryMapCamera() {
        try {
            if (map != null)
                moveCameraToCurrentLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                try {
                    if (requestCode == placesRequestCode) {
                        if (resultCode == RESULT_OK) {
                            // The camera move below also fires onCameraIdle. That recomputes
                            // latitude and longitude from the visible center and replaces this
                            // address text with the resolved one.
                            com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(this, data);
                            latitude = place.getLatLng().latitude;
                            longitude = place.getLatLng().longitude;
                            addressField.setText(place.getAddress());
                            System.out.println(place.getAddress());
                            CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
                            positionBuilder.target(new LatLng(latitude, longitude));
                            positionBuilder.zoom(18.5f);
                            positionBuilder.bearing(0);
                            positionBuilder.tilt(25);
                            CameraPosition cameraPosition = positionBuilder.build();
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                        } else if (resultCode == com.google.android.gms.location.places.ui.PlaceAutocomplete.RESULT_ERROR) {
                            // autocomplete finished with an error status
                            com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(this, data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // On RESULT_OK the camera logic is retried. On cancel the screen leaves through
            // onBackPressed to DriverProfile.
            case 1000:
                switch (resultCode) {
                    case RESULT_OK:
                        retryMapCamera();
                        break;
                    case RESULT_CANCELED:
                        onBackPressed();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            startActivity(new Intent(SetDriverLocation.this, DriverProfile.class));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.btn_changelocation:
                submitDriverAddress();
                break;
            case R.id.address:
                openPlaceAutocomplete();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws. bindViews must
        // also come before setClickListeners, whose views it fills.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_driver_location);
        requestBuilder = new ServerMessageBuilder(this);
        sessionPrefs = new PreferenceStore(this);
        bindViews();

        setClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (gpsMonitor != null)
                gpsMonitor.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a position that is already stored gets refreshed to where the camera is now, so the
        // next restore uses the panned view. When it is null, it stays null.
        if (savedCameraPosition != null && map != null)
            savedCameraPosition = map.getCameraPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // While the GPS provider is off, each resume retries the camera and creates a new
            // NetworkErrorDialog, replacing the earlier reference.
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                retryMapCamera();
                gpsMonitor = new NetworkErrorDialog(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraIdle() {
        try {
            // The center of the visible bounds becomes the candidate location, so panning the map
            // alone changes what gets submitted.
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            latitude = bounds.getCenter().latitude;
            longitude = bounds.getCenter().longitude;
            LocationHelper locationHelper = new LocationHelper(new LocationHelper.AddressCallback() {
                @Override
                public void onAddressResult(String s) {
                    addressField.setText(s);
                    // Puts the cursor after the resolved text.
                    addressField.setSelection(addressField.getText().length());
                }
            });
            locationHelper.resolveAddress(this, latitude, longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServerMessage(String s) {
        try {
            // Passes the server text to HomePage under "ServerMsg" and closes this screen.
            startActivity(new Intent(SetDriverLocation.this, HomePage.class).putExtra("ServerMsg", s));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initSession(PreferenceStore sessionPrefs) {

    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        try {
            // map is assigned first, so retryMapCamera can run from here on even if the permission
            // check below returns early.
            map = googleMap;
            map.setOnCameraIdleListener(this);
            map.setOnCameraMoveStartedListener(this);
            map.setOnCameraMoveListener(this);
            map.setOnCameraMoveCanceledListener(this);
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.location_Permission), Toast.LENGTH_SHORT).show();

                // Returning here also skips requestLocation, so without permission the camera is
                // never centered from this callback.
                return;

            }else {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(true);
            }
            requestLocation(new LocationResultCallback() {
                @Override
                public void onLocationError() {
                    showToast(getResources().getString(R.string.error_location));
                }

                @Override
                public void onLocationReceived(Location location) {
                    // Uses the same zoom 18.5, bearing 0 and tilt 25 as the other camera moves.
                    // The move then fires onCameraIdle, which fills the address field.
                    CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
                    positionBuilder.target(new LatLng(location.getLatitude(), location.getLongitude()));
                    positionBuilder.zoom(18.5f);
                    positionBuilder.bearing(0);
                    positionBuilder.tilt(25);
                    CameraPosition cameraPosition = positionBuilder.build();
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
