/*
 * Runs the street-job trip screen: once the map is ready it marks the stored pickup, fills the
 * bottom sheet from the taxi preferences and follows the driver's position. The submit button's
 * label selects the action, either posting a customer mobile number or ending the trip. A manual
 * end collects three extras, takes a fresh position, fetches the distance from the pickup and then
 * posts the trip end. A meter end arrives as a server message and posts directly. A successful
 * trip-end reply stores the total km and fare and opens TripReceipt, and a close-trip message
 * sends the driver back to HomePage.
 */
package com.ralvimex.drive.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.NetworkErrorDialog;
import com.ralvimex.drive.utilities.PreferenceStore;
import app.aldetec.ServerMessageBuilder;
import core.base.app.network.ResponseCallback;
import app.models.LocationHolder;

import java.util.Calendar;

public class StreetJob extends BaseActivity implements OnMapReadyCallback,GoogleMap.OnMyLocationChangeListener,View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_job);

        tripService = new ServerMessageBuilder(this);
        bottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);
        submitButton = (Button) findViewById(R.id.btn_submit);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        mobileNoField = findViewById(R.id.edt_mobileno);
        TextView triplength = findViewById(R.id.txt_edit);

        submitButton.setOnClickListener(this);
        triplength.setOnClickListener(this);
        triplength.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts expanded, with the pickup details and buttons in view.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        prefs = new PreferenceStore(this);

        // Map state saved by onSaveInstanceState under this same key is handed back to the
        // MapView; on a fresh start it stays null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }
        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(mapViewBundle);
        // onMapReady runs later, so googleMap is null until then and all map-dependent setup
        // starts there.
        mapView.getMapAsync(this);
    }
    @Override
    protected void onDestroy() {
        // The MapView has to receive each lifecycle call of its host activity; the other overrides
        // forward onStart, onResume, onPause, onStop, onLowMemory and state saving in the same
        // way.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        new NetworkErrorDialog(this);
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An existing nested bundle is reused if present, so the map writes its state into the
        // bundle that onCreate reads back.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }


    /**
     * Back presses are swallowed; this screen calls finish() only after a successful trip-end
     * reply or from the close-trip dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Takes the extras string and the drop point as "lat,lon", asks LocationHelper for the
     * distance from the stored pickup, and posts the trip end with trip status "0". If the pickup
     * values are missing they default to "0", which gives "0,0".
     */
    private void uploadDropLocation(final String extras, final String drop) {
        final String pickup = prefs.getTaxiString("TAXIPICKUPLAT", "0") + "," + prefs.getTaxiString("TAXIPICKUPLON", "0");

        LocationHelper locationHelper = new LocationHelper(this, true, new LocationHelper.DistanceCallback() {
            @Override
            public void onDistanceResult(boolean status, float distance, float distanceTime) {
               // The drop point, time, odometer and total km are stored before the trip end is sent.
               prefs.saveTaxiDropLocation(drop.split("\\,")[0], drop.split("\\,")[1]);
                // Example: drop "25.2,55.3" is split into "25.2" and "55.3" for the store, while
                // the whole string is still passed on as the drop.
                sendTripEnd(distance, extras, pickup, drop,"0");
            }
        });
        // Nothing is posted from here; the trip end goes out only from the callback.
        locationHelper.fetchDistance(pickup, drop);
    }

    /**
     * Shared by two paths: the manual path passes the measured distance and tripsts "0", and the
     * meter path passes distance 0, extras "0|0|0" and a tripsts taken from the meter message.
     * Trip fields come from the taxi store, with "N/A" for any absent key. The built command is
     * wrapped as {"cmd": ...} and posted to StreetJobTripend.
     */
    private void sendTripEnd(float distance, final String extras, final String pickup, final String drop,String tripsts) {
        String cmd = tripService.buildSttTripEnd(prefs.getTaxiString("TAXIJOBNO", "N/A"),
                prefs.getTaxiString("TAXIPICKUPTIME", "N/A"), pickup,
                prefs.getTaxiString("TAXIPICKUPLOCATION", "N/A"), prefs.getTaxiString("TAXIPICKUPODOMETER", "N/A"),
                prefs.getTaxiString("TAXIDROPTIME", "N/A"), prefs.getTaxiString("TAXIDROPLOCATION", "N/A"),
                prefs.getTaxiString("TAXICUSMOBILENO", "N/A"),
                prefs.getTaxiString("TAXIDROPODOMETER", "N/A"), prefs.getTaxiString("TAXITOTALKM", "N/A"),
                String.valueOf(distance), extras, drop,tripsts);

        try {
            org.json.JSONObject jobEnd = new org.json.JSONObject();
            jobEnd.put("cmd", cmd);
            // A successful reply goes to handleTripEndResponse. A failure only shows its text and
            // leaves the screen as it was.
            new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    handleTripEndResponse(response);
                }

                @Override
                public void onFailure(String error) {
                    showToast(error);
                }
            }).postJson("StreetJobTripend", jobEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onMapReady because it needs googleMap for the marker. If no pickup coordinates
     * are stored, the live LocationHolder position is used.
     */
    private void showPickupDetails() {
        //Show Pickup Location On Map
        LatLng latLngpickup = new LatLng(Double.parseDouble(prefs.getTaxiString("TAXIPICKUPLAT", LocationHolder.latitude + "")),
                Double.parseDouble(prefs.getTaxiString("TAXIPICKUPLON", LocationHolder.longitude + "")));
        googleMap.addMarker(new MarkerOptions()
                .position(latLngpickup).icon(
                        BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_green_marker)));


        ((TextView) findViewById(R.id.txt_pickuploc)).setText(prefs.getTaxiString("TAXIPICKUPLOCATION", "N/A"));
        ((TextView) findViewById(R.id.txt_pickuptime)).setText(prefs.getTaxiString("TAXIPICKUPTIME", "N/A"));
        // The "N/A" default is three characters long, so only a stored number longer than five
        // characters is shown; otherwise the field keeps its layout content.
        if(prefs.getTaxiString("TAXICUSMOBILENO", "N/A").length() > 5){
            mobileNoField.setText(prefs.getTaxiString("TAXICUSMOBILENO", "N/A"));
        }
        // Trip status PICKUP, which is also the default, sets device status 5 and labels the
        // button for drop. Any other status sets 6 and the finish label. onClick chooses its
        // action by these labels.
        if(prefs.getTaxiString("TAXITRIPSTATUS","PICKUP").equals("PICKUP")){
            prefs.putString("DEVICESTATUS","5");
            ((Button) findViewById(R.id.btn_submit)).setText(getResources().getString(R.string.text_drop));
        }else{
            prefs.putString("DEVICESTATUS","6");
            ((Button) findViewById(R.id.btn_submit)).setText(getResources().getString(R.string.text_finish));
        }
    }

    /**
     * Latitude 0 means no position was given. The method then falls back first to LocationHolder
     * and then to the last known location, and stops with a toast if neither has one.
     */
    public void moveCameraTo(double latitude, double longitude, float bearing) {

        if (latitude == 0) {
            latitude = LocationHolder.latitude;
            longitude = LocationHolder.longitude;
            bearing = LocationHolder.bearing;
        }

        if (latitude == 0) {
            Location location = LocationHelper.getLastLocation(this);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                bearing = location.getBearing();
            } else {
                showToast(getResources().getString(R.string.error_location));
                return;
            }
        }

        // A zoom of 15 or more is kept. For example, a current zoom of 12 becomes 16, while a zoom
        // of 17 stays 17.
        float zoom = googleMap.getCameraPosition().zoom;
        if (zoom < 15) {
            zoom = 16;
        }

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(latitude, longitude));
        builder.zoom(zoom);
        builder.bearing(bearing);
        CameraPosition cameraPosition = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * A true Status stores TotalKm and TripFare (optString gives "" if either is absent) and
     * replaces this screen with TripReceipt. A false Status shows the server's Response text. A
     * missing Status or Response throws into the catch, where it is only printed.
     */
    private void handleTripEndResponse(org.json.JSONObject object) {
        try {
            if (object.getBoolean("Status")) {
                prefs.putTaxiString("TAXITOTALKM", object.optString("TotalKm"));
                prefs.putTaxiString("TAXITOTALFARE", object.optString("TripFare"));
                Intent showResult = new Intent(this, TripReceipt.class);
                startActivity(showResult);
                finish();
            } else {
                showToast(object.getString("Response"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Input that fails Patterns.PHONE is dropped without a request. The payload pairs the number
     * with the device and shift ids from ServerMessageBuilder and the stored job number.
     */
    private void submitCustomerMobile(final String mobileNo) {
        try {
            if (Patterns.PHONE.matcher(mobileNo).matches()) {
                org.json.JSONObject customerMoblie = new org.json.JSONObject();
                customerMoblie.put("Unitno", tripService.getDeviceId());
                customerMoblie.put("Jobno", prefs.getTaxiString("TAXIJOBNO", "N/A"));
                customerMoblie.put("Customerno", mobileNo);
                customerMoblie.put("ShiftId", tripService.getShiftId());

                new ApiRequester(this, true, "Please Wait...", new ResponseCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject response) {
                        try {
                            tripService.showToast(response.getString("Response"));
                            // The number is stored only on success, so Cancel, which reloads
                            // TAXICUSMOBILENO, shows the last accepted number.
                            prefs.putTaxiString("TAXICUSMOBILENO", mobileNo);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        showToast(error);
                    }
                }).postJson("StreetJobCustomerDetails", customerMoblie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The submit button's current label acts as the mode: the submit text sends the mobile number,
     * and the drop text starts ending the trip. Labels are matched with contains against the
     * resource strings.
     */
    @Override
    public void onClick(View v) {
        String msg = "";
        switch (v.getId()) {
            case R.id.btn_submit:
                if (submitButton.getText().toString().contains(getResources().getString(R.string.btn_submit))) {
                    // More than nine characters are needed before sending; submitCustomerMobile
                    // also drops input that fails Patterns.PHONE, without any message.
                    // A shorter number leaves the field open for correction.
                    if (mobileNoField.length() > 9) {
                        // The sheet switches back to drop mode and locks the field before any
                        // reply arrives.
                        cancelButton.setVisibility(View.GONE);
                        submitButton.setText(getResources().getString(R.string.text_drop));
                        mobileNoField.setEnabled(false);
                        submitCustomerMobile(mobileNoField.getText().toString());
                    } else {
                        msg = getResources().getString(R.string.error_mobileno);
                        showToast(msg);
                    }
                } else if (submitButton.getText().toString().contains(getResources().getString(R.string.text_drop))) {
                    // When the meter is integrated, the trip must be ended from the meter, which
                    // arrives through onServerMessage as $SUNMETERTRIPEND.
                    if (prefs.getBoolean("MDTIntegration", false) == false) {
                        showTripExtrasDialog("", true);
                    } else {
                        msg = "Stop The Meter To Continue..";
                        showToast(msg);
                    }
                }
                break;

            // Cancel discards the edit: it restores the stored number (empty if there is none) and
            // returns the sheet to drop mode.
            case R.id.btn_cancel:
                cancelButton.setVisibility(View.GONE);
                submitButton.setText(getResources().getString(R.string.text_drop));
                mobileNoField.setText(prefs.getTaxiString("TAXICUSMOBILENO", ""));
                mobileNoField.setEnabled(false);
                break;

            // The edit link puts the button back into submit mode and unlocks the field, and shows
            // Cancel so the edit can be undone.
            case R.id.txt_edit:
                cancelButton.setVisibility(View.VISIBLE);
                submitButton.setText(getResources().getString(R.string.btn_submit));
                mobileNoField.setEnabled(true);

                break;
        }
    }

    @Override
    protected void onServerMessage(final String msg) {
        if (msg.contains("$SUNMETERTRIPEND")) {
            if (prefs.getTaxiString("TAXIJOBNO", "NA").equals(msg.split("\\|")[4])) {
                prefs.putTaxiString("TAXIDROPLOCATION", "N/A");
                new GPRSService().sendToServer(tripService.buildRawMessage("$SUNMETERTRIPENDACK", msg.split("\\|")[1] + "|" + msg.split("\\|")[2] + "|" + msg.split("\\|")[3] + "|" + msg.split("\\|")[4] + "|" + msg.split("\\|")[5] + "|" + msg.split("\\|")[6] + "|" + msg.split("\\|")[7] + "|" + msg.split("\\|")[11]));

                //updating to prefs
                prefs.saveTaxiDrop(msg.split("\\|"));

                //sending tripend Driver Api
                sendTripEnd(0, "0|0|0",
                        prefs.getTaxiString("TAXIPICKUPLAT", "0") + "," + prefs.getTaxiString("TAXIPICKUPLON", "0"),
                        prefs.getTaxiString("TAXIDROPLAT", "0") + "," + prefs.getTaxiString("TAXIDROPLON", "0"),msg.split("\\|")[11]);


            }
        } else if (msg.contains("SUNRACCLOSETRIP")) {
            // Only a close for the stored job: one of the message's fields is its job number.
            if (java.util.Arrays.asList(msg.split("\\|")).contains(prefs.getTaxiString("TAXIJOBNO", "NA"))) {
                // Fields 2 and 3 feed the alert, and the text after the first '^' builds the reply
                // sent back to the server.
                String[] data = msg.split("\\|");
                // The dialog's button opens HomePage and ends this screen.
                showAlertDialog(data[2], data[3], false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(StreetJob.this, HomePage.class));
                        finish();
                        dialog.dismiss();
                    }
                }, null);
                // Taxi details and the trip flag are cleared at once, without waiting for the
                // dialog.
                prefs.clearTaxiDetails();
                prefs.clearTaxiDetails();
                prefs.putBoolean("TRIPAVAILABLE", false);
                new GPRSService().sendToServer(tripService.buildServerResponse(msg.split("\\^")[1]));
            }
        }
    }

    @Override
    protected void initSession(PreferenceStore prefs) {
        // Records this class name under LASTACTIVITY in the store that is passed in.
        prefs.putString("LASTACTIVITY",StreetJob.class.getName());
    }

    /**
     * googleMap is null until onMapReady, and every map call goes through it from then on.
     */
    private MapView mapView;
    private GoogleMap googleMap;

    BottomSheetBehavior bottomSheetBehavior;
    LinearLayout bottomSheet;
    private Button submitButton;
    private Button cancelButton;
    private EditText mobileNoField;
    /**
     * Builds the server commands and supplies the device and shift ids.
     */
    private ServerMessageBuilder tripService;
    /**
     * Holds all trip state read and written here; it is created in onCreate.
     */
    private PreferenceStore prefs;

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // Stored first because showPickupDetails and moveCameraTo both read this field.
        this.googleMap = googleMap;

        showPickupDetails();

        googleMap.setOnMyLocationChangeListener(this);
        // If neither fine nor coarse location is granted, only a toast is shown: the camera does
        // not move and the my-location layer stays off.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.location_Permission), Toast.LENGTH_SHORT).show();
            return;
        } else {
            googleMap.setMyLocationEnabled(true);
        }
        if (googleMap != null) {
            // Passing zeros makes moveCameraTo use the best known position.
            moveCameraTo(0, 0, 0);
        }
    }


    /**
     * Set from the first fix only and never replaced after that.
     */
    Location lastLocation = null;

    @Override
    public void onMyLocationChange(final Location location) {
        /*If lastLocation is not null, then compare the distance between the new location and last saved location, if distance is less than 30 meters then ignore the resultant location*/
        if (lastLocation == null) {
            // The first fix always moves the camera. Later fixes are measured against that first
            // fix: for example, a fix 20 m away returns early and one 45 m away recenters the
            // camera.
            lastLocation = location;
        } else if (lastLocation.distanceTo(location) > 30) {
        } else {
            return;
        }

        moveCameraTo(location.getLatitude(), location.getLongitude(), location.getBearing());
    }


    /**
     * Shows a non-cancelable dialog with three extras fields; the mobile, manual-km and upload
     * controls in the same layout are hidden. Its submit button joins the fields with '|' and
     * writes 0 for any empty one, so "12", "" and "3" give "12|0|3".
     */
    private void showTripExtrasDialog(String km, boolean isData) {
        try{
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_trip_extras);
            dialog.setCancelable(false);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            Button submit = (Button) dialog.findViewById(R.id.btn_submit);
            Button btnuploadImg = (Button) dialog.findViewById(R.id.btn_uploadimg);
            EditText txt3 = (EditText) dialog.findViewById(R.id.edt_extras3);
            EditText txt2 = (EditText) dialog.findViewById(R.id.edt_extras2);
            EditText txt1 = (EditText) dialog.findViewById(R.id.edt_extras1);
            EditText edtMobile = (EditText) dialog.findViewById(R.id.edt_mobileno);
            EditText edteditkm = dialog.findViewById(R.id.edt_manualkm);
            ImageView back = (ImageView) dialog.findViewById(R.id.img_close);
            TextView title=(TextView) dialog.findViewById(R.id.txt_title);
            edteditkm.setVisibility(View.GONE);
            edtMobile.setVisibility(View.GONE);
            btnuploadImg.setVisibility(View.GONE);
            back.setOnClickListener(new DismissViewListener(dialog));
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String extra = "";
                    // The dialog closes before validation, so if no location is found only a toast
                    // is shown and drop has to be pressed again.
                    dialog.dismiss();
                    if (!TextUtils.isEmpty(txt1.getText().toString())) {
                        extra += txt1.getText().toString();
                    } else {
                        extra += "0";
                    }

                    extra += "|";
                    if (!TextUtils.isEmpty(txt2.getText().toString())) {
                        extra += txt2.getText().toString();
                    } else {
                        extra += "0";
                    }

                    extra += "|";
                    if (!TextUtils.isEmpty(txt3.getText().toString())) {
                        extra += txt3.getText().toString();
                    } else {
                        extra += "0";
                    }
                    validateAndSubmitDrop(extra);
                }
            });

            dialog.show();
        }catch (Exception e) {
            System.out.println("Exception in " + new Exception().getStackTrace()[0].getMethodName() + " --> " + e.toString());
        }
    }

    /**
     * LocationHelper.startLocationUpdates must return true; otherwise the network error dialog is
     * shown. A LocationHolder fix is used only if it is nonzero and less than 60 s old (60 * 1000
     * ms before now). Otherwise the last known location is used, and if there is none a toast is
     * shown.
     */
    private void validateAndSubmitDrop(String Extras) {
        if (LocationHelper.startLocationUpdates(this)) {
            Double latitude = 0.0, longitude = 0.0;

            if (LocationHolder.latitude != 0 && LocationHolder.time > Calendar.getInstance().getTimeInMillis() - 60 * 1000) {
                latitude = LocationHolder.latitude;
                longitude = LocationHolder.longitude;
            } else {
                Location location = LocationHelper.getLastLocation(this);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } else {
                    showToast(getResources().getString(R.string.error_location));
                    return;
                }
            }

            // A fallback fix can still report latitude 0, and that is refused as well.
            if (latitude != 0) {
                prefs.putTaxiString("TAXIDROPLOCATION", "N/A");
                uploadDropLocation(Extras, latitude + "," + longitude);
            } else {
                showToast(getResources().getString(R.string.error_location));
            }
        } else {
            new NetworkErrorDialog(this);
        }
    }
}
