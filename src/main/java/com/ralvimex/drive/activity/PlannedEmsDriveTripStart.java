/*
 * Shows the planned trip stored in the TRIPPACKET preference and starts it on the server when the
 * driver taps the start button. onCreate binds views and creates the database, message builder and
 * preference store. It then parses the packet into tripSegments and fills either the EMS or the
 * RAC detail panel, depending on JOBTYPEVAL. A tap on start gets a location fix and, for job type
 * 7, posts a trip start command. A positive reply stores the server's trip flags, saves a
 * PaymentOrder locally and moves to PlannedEmsTripStart, while a negative reply deletes the local
 * trip and returns to HomePage.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.geofence.GeolocationService;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.utilities.NetworkErrorDialog;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;
import core.base.app.network.ResponseCallback;
import app.drive.core.models.EmployeeEntry;
import app.models.LocationHolder;
import app.models.PaymentOrder;
import app.models.TripRecord;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlannedEmsDriveTripStart extends BaseActivity {
    private TextView tripCodeView;
    private TextView facilityView;
    private TextView shiftTypeView;
    private TextView shiftTimeView;
    private LinearLayout emsDetailsLayout;
    private LinearLayout racDetailsLayout;
    private DriveDatabase tripService;
    private ServerMessageBuilder messageBuilder;
    private PreferenceStore preferences;
    /**
     * Holds one EmployeeEntry per ';'-separated entry of packet field 5, in packet order; the EMS
     * display reads only the first and last entries.
     */
    private List<EmployeeEntry> tripSegments = new ArrayList<>();
    private TripRecord racTrip;
    private PaymentOrder tripRequest;
    private TextView tripTypeView;
    private TextView pickupTimeView;
    private TextView startTimeView;
    private TextView startPlaceView;
    private TextView endTimeView;
    private TextView endPlaceView;

    /**
     * Holds the fields of TRIPPACKET split on '|'. It starts empty, so reading any index before
     * loadTripPacket runs throws ArrayIndexOutOfBoundsException.
     */
    String[] tripPacket = new String[]{};
    /**
     * Hides both panels first, so they stay hidden if parsing fails. Any exception, such as a
     * packet with fewer than ten fields, is only printed, and it can leave tripSegments partly
     * filled with no details shown.
     */
    private void loadTripPacket() {
        try {
            emsDetailsLayout.setVisibility(View.GONE);
            racDetailsLayout.setVisibility(View.GONE);
            tripPacket = preferences.getString("TRIPPACKET", "").split("\\|");
            // Field 5 holds the segments separated by ';', and each segment's parts are separated
            // by '~'. For example "a~b;c~d" gives two entries, built from {a,b} and {c,d}.
            String[] segments = tripPacket[5].split("\\;");
            for (int i = 0; i < segments.length; i++) {
                String[] segmentParts = tripPacket[5].split("\\;")[i].split("\\~");
                // Every entry also gets packet fields 2, 8 and 9, with the same values for all
                // segments.
                EmployeeEntry segment = new EmployeeEntry(segmentParts, tripPacket[2], tripPacket[8], tripPacket[9]);
                tripSegments.add(segment);
            }
            // Runs only after all segments are added, because the EMS branch reads the first and
            // last entry.
            showTripDetails();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindViews() {
        emsDetailsLayout = (LinearLayout) findViewById(R.id.LL_EMSDetails);
        facilityView = (TextView) findViewById(R.id.txt_facility);
        shiftTypeView = (TextView) findViewById(R.id.txt_shifttype);
        shiftTimeView = (TextView) findViewById(R.id.txt_shifttime);
        tripCodeView = (TextView) findViewById(R.id.txt_tripcode);

        racDetailsLayout = (LinearLayout) findViewById(R.id.LL_RACDetails);
        tripTypeView = (TextView) findViewById(R.id.txt_triptype);
        pickupTimeView = (TextView) findViewById(R.id.txt_pickuptime);
        startTimeView = (TextView) findViewById(R.id.txt_starttime);
        startPlaceView = (TextView) findViewById(R.id.txt_startplace);
        endTimeView = (TextView) findViewById(R.id.txt_endtime);
        endPlaceView = (TextView) findViewById(R.id.txt_endplace);

        Button startButton = (Button) findViewById(R.id.btn_startTrip);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrip();
            }
        });
    }

    /**
     * Job type 7 fills the EMS panel from packet fields 2 to 4 and from the segments; any other
     * value builds a TripRecord from the whole packet and fills the RAC panel. Both branches write
     * the shared start and end time and place views. Exceptions, such as an empty tripSegments
     * list in the EMS branch, are only printed.
     */
    private void showTripDetails() {
        try{
            if (preferences.getInt("JOBTYPEVAL", 0) == 7) {
                emsDetailsLayout.setVisibility(View.VISIBLE);
                // Field 3 is split on '/' into shift type (part 0) and facility (part 1), so
                // "Pickup/Plant A" gives shift type "Pickup" and facility "Plant A". Part 0 of
                // field 4 is the shift time.
                facilityView.setText(tripPacket[3].split("\\/")[1]);
                shiftTypeView.setText(tripPacket[3].split("\\/")[0]);
                shiftTimeView.setText(tripPacket[4].split("\\/")[0]);
                tripCodeView.setText(tripPacket[2]);
                // A shift type starting with P or p makes the trip run from the first segment to
                // the facility at the shift time. Any other type runs from the facility at the
                // shift time to the last segment.
                if (shiftTypeView.getText().toString().toUpperCase().startsWith("P")) {
                    endTimeView.setText(String.format(getResources().getString(R.string.drivestart_emsendpoint), shiftTimeView.getText().toString()));
                    endPlaceView.setText(facilityView.getText().toString());
                    startTimeView.setText(String.format(getResources().getString(R.string.drivestart_emsstartpoint), tripSegments.get(0).getScheduledTime()));
                    startPlaceView.setText(tripSegments.get(0).getLocation());
                } else {
                    startTimeView.setText(String.format(getResources().getString(R.string.drivestart_emsstartpoint), shiftTimeView.getText().toString()));
                    startPlaceView.setText(facilityView.getText().toString());
                    endTimeView.setText(String.format(getResources().getString(R.string.drivestart_emsendpoint), tripSegments.get(tripSegments.size() - 1).getScheduledTime()));
                    endPlaceView.setText(tripSegments.get(tripSegments.size() - 1).getLocation());
                }
            } else {
                emsDetailsLayout.setVisibility(View.GONE);
                racDetailsLayout.setVisibility(View.VISIBLE);
                racTrip = new TripRecord(tripPacket);
                tripTypeView.setText(racTrip.getTripType());
                pickupTimeView.setText(racTrip.getPickupTime());
                startTimeView.setText(getResources().getString(R.string.drivestart_racstartpoint));
                endTimeView.setText(getResources().getString(R.string.drivestart_racendpoint));
                startPlaceView.setText(racTrip.getStartPlace());
                // End places of zero or one character are shown as NA.
                endPlaceView.setText(racTrip.getEndPlace().length() > 1 ? racTrip.getEndPlace() : "NA");
            }       }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the command to PlannedTripStartDetails with a progress message, and the first element
     * of the reply's data array decides the outcome. On Status true, the reply's OTP, signature,
     * toll, geofence, reached-location and feedback values are copied into preferences for later
     * screens before the trip is saved locally.
     */
    private void postTripStart(JSONObject jsonObject, final Double lat, final Double lng) {
        new ApiRequester(this, true, "Starting Planned EMS Trip...", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // Throws, and is caught below, if data is missing or empty or lacks a key read
                    // next. Keys written before the failure stay in preferences, and the screen
                    // stays open.
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);
                    if (data.getBoolean("Status")) {
                        preferences.putBoolean("LOGINOTPSTATUS", data.getBoolean("LoginOtpStatus"));
                        preferences.putBoolean("LOGOUTOTPSTATUS", data.getBoolean("LogoutOtpStatus"));
                        preferences.putBoolean("SIGNATURESTATUS", data.getBoolean("SignatureStatus"));
                        preferences.putBoolean("EXTRASSTATUS", data.getBoolean("TollStatus"));
                        preferences.putString("EMSGEOFENCEDETAILS", data.getString("GeofenceDetails"));
                        preferences.putBoolean("EMSGEOFENCESTATUS", data.getBoolean("GeofenceStatus"));
                        preferences.putBoolean("show_ems_reached_pickup", data.getBoolean("ShowReachedLocation"));
                        preferences.putBoolean("show_ems_feedback", data.getBoolean("EmpFeedbackRequired"));
                        preferences.putString("ems_feedback_list", data.getString("FeedBackList"));
                        preferences.putString("ReachedLocationDuration", data.getString("ReachedLocationDuration"));
                        // PaymentOrder is built as trip id, shift time, shift type, start time,
                        // start km, position, then packet fields 8 and 9.
                        preferences.putString("TRIPID",tripPacket[2]);
                        tripRequest = new PaymentOrder(tripPacket[2], tripPacket[4].split("/")[0],
                                tripPacket[3].split("/")[0], messageBuilder.getCurrentDateTime(), messageBuilder.getGpsOdometer(),
                                LocationHolder.latitude, LocationHolder.longitude, tripPacket[8], tripPacket[9]);

                        // Posts the local save to run 200 ms later, through a Handler bound to the
                        // current thread's looper.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tripService.savePlannedTripMasterAsync(tripRequest, new DriveDatabase.ResultCallback<Void>() {
                                    @Override
                                    public void onResult(boolean success, Void result) {
                                        // Sets TRIPAVAILABLE and navigates inside the save
                                        // callback, so the next screen opens only after the save
                                        // call reports back.
                                        preferences.putBoolean("TRIPAVAILABLE", true);
                                        // Starts the geofence service only when it is not already
                                        // running and EMSGEOFENCESTATUS, just stored from
                                        // GeofenceStatus, is true.
                                        if (!isServiceRunning(GeolocationService.class) && preferences.getBoolean("EMSGEOFENCESTATUS", true)){
                                            Intent serviceIntent = new Intent(PlannedEmsDriveTripStart.this, GeolocationService.class);
                                            startService(serviceIntent);
                                        }
                                        startActivity(new Intent(PlannedEmsDriveTripStart.this, PlannedEmsTripStart.class));
                                        finish();
                                    }
                                });
                            }
                        }, 200);
                    } else {
                        // On a rejected start, removes the local planned trip and the EMS details
                        // for the displayed trip code, shows the server's Response text and
                        // returns home.
                        tripService.deletePlannedTripMaster();
                        tripService.deleteEmsTripDetailsByTrip(tripCodeView.getText().toString());
                        showToast(data.getString("Response"));
                        startActivity(new Intent(PlannedEmsDriveTripStart.this, HomePage.class));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {
                // Request failures only show the message; the driver stays on this screen and can
                // tap start again.
                showToast(message);
            }
        }).postJson("PlannedTripStartDetails", jsonObject);
    }

    /**
     * Runs when the start button is tapped. If location updates cannot be started, a
     * NetworkErrorDialog is created instead and nothing is sent.
     */
    private void startTrip() {
        if (LocationHelper.startLocationUpdates(this)) {
            // With the clock at T, a cached fix stamped T-30000 ms is used, while one stamped
            // T-90000 ms is not and the last known location is asked for instead. A cached
            // latitude of exactly 0 also counts as no cached fix.
            Double lat, lng;
            // Use the cached fix only if it is less than a minute old
            if (LocationHolder.latitude != 0 && LocationHolder.time > Calendar.getInstance().getTimeInMillis() - 60000) {
                lat = LocationHolder.latitude;
                lng = LocationHolder.longitude;
            } else {
                Location location = LocationHelper.getLastLocation(this);
                // With no fix at all, shows an error toast and returns before any request is
                // built.
                if (location == null) {
                    showToast(getResources().getString(R.string.error_location));
                    return;
                }
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // Only job type 7 builds and posts a command; for other job types the tap ends
                // here without a request.
                if (preferences.getInt("JOBTYPEVAL", 0) == 7) {
                    jsonObject.put("PlannedTripStartCMD", messageBuilder.buildTripStart(tripCodeView.getText().toString(), lat, lng));
                    postTripStart(jsonObject, lat, lng);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new NetworkErrorDialog(this);
        }
    }

    /**
     * bindViews must run before loadTripPacket, which sets view text. preferences must also exist
     * before it, because it reads TRIPPACKET and JOBTYPEVAL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planned_drive_trip_start);
        bindViews();
        tripService = new DriveDatabase(this);
        messageBuilder = new ServerMessageBuilder(this);
        preferences = new PreferenceStore(this);
        loadTripPacket();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a NetworkErrorDialog on every resume, just as startTrip does when location
        // updates cannot start.
        new NetworkErrorDialog(this);
    }

    @Override
    protected void onServerMessage(String messaage) {

    }

    /**
     * Records this screen's class name under LASTACTIVITY.
     */
    @Override
    protected void initSession(PreferenceStore preferenceStore) {
        preferenceStore.putString("LASTACTIVITY", PlannedEmsDriveTripStart.class.getName());
    }


    /**
     * Left empty, so the back button does nothing and the screen is left only through the start
     * flow.
     */
    @Override
    public void onBackPressed() {

    }
}
