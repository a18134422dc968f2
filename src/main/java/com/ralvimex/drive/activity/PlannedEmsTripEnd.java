/*
 * Shows a summary of the finished planned EMS trip and clears the local trip when the driver taps
 * finish. onCreate sets DEVICESTATUS to 6, binds the views and runs LoadTripDetailsTask, which
 * reads the saved PaymentOrder from DriveDatabase and copies its fields into the summary views.
 * The finish tap resets the reached-pickup and feedback preferences, deletes the planned trip and
 * opens HomePage.
 */
package com.ralvimex.drive.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;
import app.models.PaymentOrder;

public class PlannedEmsTripEnd extends BaseActivity {
    private TextView tripIdView;
    private TextView tripTypeView;
    private TextView startTimeView;
    private TextView loginCountView;
    private TextView logoutCountView;
    private TextView noShowCountView;
    private TextView cancelCountView;
    private TextView odometerView;
    private RelativeLayout finishLayout;
    private DriveDatabase tripService;
    private PreferenceStore preferences;

    /**
     * The finish handler uses preferences and tripService, both of which onCreate creates before
     * calling this method.
     */
    private void bindViews() {
        tripIdView = findViewById(R.id.inTripid);
        tripTypeView = findViewById(R.id.inTripType);
        startTimeView = findViewById(R.id.inStartTime);
        loginCountView = findViewById(R.id.inNoOfLogin);
        logoutCountView = findViewById(R.id.inNoOfLogout);
        noShowCountView = findViewById(R.id.inNoOfNoShow);
        cancelCountView = findViewById(R.id.incancelcount);
        odometerView = findViewById(R.id.ingpsodometer);

        finishLayout = findViewById(R.id.rl_finish);
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the flags that the trip start stored from the server, so a later trip
                // starts with reached-pickup and feedback off and a reached-location duration of
                // 0.
                preferences.putBoolean("show_ems_reached_pickup",false);
                preferences.putString("ReachedLocationDuration","0");
                preferences.putBoolean("show_ems_feedback",false);
                tripService.deletePlannedTripMaster();
                startActivity(new Intent(PlannedEmsTripEnd.this,HomePage.class));
                finish();
            }
        });
    }

    /**
     * Left empty, so back is ignored and the screen is left only through the finish tap.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shows a wait indicator, requests the stored trip, and dismisses the indicator in
     * onPostExecute.
     */
    class LoadTripDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            showPleaseWait();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Starts the asynchronous query and returns an empty string at once, so the views are
            // filled whenever the callback fires. On failure or a null trip, the views keep their
            // layout text.
            tripService.getPlannedTripAsync(new DriveDatabase.ResultCallback<PaymentOrder>() {
                @Override
                public void onResult(boolean success, PaymentOrder result) {
                    if (!success || result == null) return;
                    tripIdView.setText(result.getAccountId());
                    tripTypeView.setText(result.getClientId());
                    startTimeView.setText(result.getReference());
                    loginCountView.setText(result.getDiscount());
                    logoutCountView.setText(result.getSurcharge());
                    noShowCountView.setText(result.getBalance());
                    cancelCountView.setText(result.getDeposit());
                    // Lowercases the value, strips every "km", trims it and appends " Km". For
                    // example "125 KM" becomes "125 km", then "125", then "125 Km".
                    odometerView.setText(result.getRefund().toLowerCase().replace("km", "").trim() + " Km");
                }
            });
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planned_ems_trip_end);
        preferences = new PreferenceStore(this);
        tripService = new DriveDatabase(this);
        new ServerMessageBuilder(this);
        bindViews();
        // Stores device status 6 before the summary loads.
        preferences.putString("DEVICESTATUS","6");
        new LoadTripDetailsTask().execute();
    }

    @Override
    protected void onServerMessage(String messaage) {

    }

    @Override
    protected void initSession(PreferenceStore preferenceStore) {
        preferenceStore.putString("LASTACTIVITY", PlannedEmsTripEnd.class.getName());
    }
}
