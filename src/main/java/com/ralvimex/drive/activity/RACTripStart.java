/*
 * Ends a RAC trip. The trip is rebuilt from the pipe-separated TRIPPACKET session string. END TRIP
 * stores the drop odometer, time and position in both the session and the trip store, then asks
 * LocationHelper for the distance from the stored pickup position to here. DistanceCalcCallback
 * receives this activity, the two positions and the odometer and time extras. getTripStore,
 * getTripDetails, updateTripDurations and sendRacDetails are public, so the callback can reach the
 * store and finish the trip.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.utilities.PreferenceStore;

import org.json.JSONObject;

import app.aldetec.DriveDatabase;
import app.models.LocationHolder;
import app.models.TripRecord;
import core.base.app.network.ResponseCallback;

/**
 * The RAC trip under way, from pickup to drop. END TRIP records the drop (C) odometer, time and
 * position, looks up the road distance (DistanceCalcCallback, then GoogleDistanceCallback when
 * Google is the provider) and sends the trip's end; the server's fare reply is kept as
 * RACTRIPRESPONSE and opens the receipt with it as Tripend_response.
 */
public class RACTripStart extends BaseActivity {

    /**
     * Created once in onCreate and shared through getTripStore with anything given this activity.
     */
    private DriveDatabase tripStore;
    private TripRecord tripDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rac_trip);
        tripStore = new DriveDatabase(this);
        // The split pattern needs the escape because a bare | is regex alternation and would split
        // between every character; an empty packet gives a one-element array holding "".
        tripDetails = new TripRecord(session.getString("TRIPPACKET", "").split("\\|"));
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.title_racTrip);
        ((TextView) findViewById(R.id.txt_customerName)).setText(tripDetails.getCustomeName());
        ((TextView) findViewById(R.id.txt_pickuploc)).setText(tripDetails.getEndPlace());
        ((TextView) findViewById(R.id.txt_pickuptime)).setText(session.getString("RACKPICKUPTIME", ""));
        // The layout's navigate, breakdown and chat controls are not offered on this screen.
        findViewById(R.id.img_navigate).setVisibility(View.GONE);
        findViewById(R.id.img_breakdown).setVisibility(View.GONE);
        findViewById(R.id.fab_chatimage).setVisibility(View.GONE);
        // The layout's submit button is relabelled and reused as END TRIP.
        Button end = findViewById(R.id.btn_submit);
        end.setText(R.string.rac_end_trip);
        end.setOnClickListener(v -> endTrip());
    }

    public DriveDatabase getTripStore() {
        return tripStore;
    }

    public TripRecord getTripDetails() {
        return tripDetails;
    }

    /** The drop: C odometer, time and position, then the distance lookup from the pickup. */
    private void endTrip() {
        // A latitude of exactly 0.0 is taken as no fix yet, so the last known location is used;
        // with none, nothing of the drop is recorded and the tap has no other effect.
        if (LocationHolder.latitude == 0.0) {
            Location loc = LocationHelper.getLastLocation(this);
            if (loc == null) {
                showToast(getString(R.string.error_location));
                return;
            }
            LocationHolder.latitude = loc.getLatitude();
            LocationHolder.longitude = loc.getLongitude();
        }
        String tripId = tripDetails.getTripId();
        String odometer = settingsStore.getGpsOdometer();
        String endTime = settingsStore.getCurrentDateTime();
        String here = LocationHolder.latitude + "," + LocationHolder.longitude;
        // The C odometer and time go to the session and, with the position, to the trip store row
        // keyed by tripId.
        session.putString("RACCVALUE", odometer);
        session.putString("RACCDURATION", endTime);
        tripStore.setRacFieldRaw("RACCVALUE", odometer, tripId);
        tripStore.setRacFieldRaw("RACCDURATION", endTime, tripId);
        tripStore.setRacFieldRaw("RACCLATLON", here, tripId);
        // With no stored pickup position the lookup starts from "0,0".
        String from = session.getString("RACBLATLON", "0,0");
        // The extras are ordered pickup odometer, drop odometer, pickup time, drop time; a missing
        // pickup odometer becomes "0" and a missing pickup time becomes the drop time.
        String[] extras = {session.getString("RACPICKUPODOMETER", "0"), odometer,
                session.getString("RACKPICKUPTIME", endTime), endTime};
        // The distance result arrives later in DistanceCalcCallback; nothing after this call waits
        // for it.
        new LocationHelper(this, true, new DistanceCalcCallback(this, from, here, extras)).fetchDistance(from, here);
    }

    /** The pickup-to-drop (B to C) distance and minutes from the stored B and C fields. */
    public void updateTripDurations() {
        String tripId = tripDetails.getTripId();
        // Both the B and C fields must already be stored for this trip, since the BTOC value and
        // minutes are derived from them.
        tripStore.subtractRacField("RACBTOCVALUE", "RACBVALUE", "RACCVALUE", tripId);
        tripStore.updateRacDurationMinutes("RACBTOCDURATION", "RACBDURATION", "RACCDURATION", tripId);
    }

    /** Sends the trip's end: pickup and drop positions, then odometers and times (extras). */
    public void sendRacDetails(String from, String to, String... extras) {
        try {
            JSONObject request = new JSONObject();
            request.put("JobNo", tripDetails.getTripId());
            // from, to and each extra are joined with '|'. For example, "12.9,77.6", "13.0,77.7"
            // and extras {"1200","1235","10:00","10:40"} give
            // "12.9,77.6|13.0,77.7|1200|1235|10:00|10:40", which buildTripEndMessage combines with
            // the current time.
            request.put("TripEndCMD", settingsStore.buildTripEndMessage(settingsStore.getCurrentDateTime(),
                    from + "|" + to + "|" + String.join("|", extras)));
            new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Only a true Status keeps the reply and opens the receipt; otherwise the
                    // Response text is shown and this screen stays open, so END TRIP can be tapped
                    // again.
                    if (response.optBoolean("Status")) {
                        session.putString("RACTRIPRESPONSE", response.toString());
                        startActivity(new Intent(RACTripStart.this, TripReceipt.class)
                                .putExtra("Tripend_response", response.toString()));
                        finish();
                    } else {
                        showToast(response.optString("Response"));
                    }
                }

                @Override
                public void onFailure(String error) {
                    showToast(error);
                }
            }).postJson("RACTripEnd", request);
        } catch (Exception e) {
            // A failure while building the JSON is only logged, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Back is ignored while the trip is under way.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onServerMessage(String message) {
    }

    @Override
    protected void initSession(PreferenceStore session) {
        // LASTACTIVITY holds the fully qualified class name that getName returns.
        session.putString("LASTACTIVITY", RACTripStart.class.getName());
    }
}
