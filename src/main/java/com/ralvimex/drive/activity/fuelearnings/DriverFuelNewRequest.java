/*
 * Lets the driver pick trips from a list passed in the launching Intent, keeps a running fuel
 * total, and submits the chosen trip ids to the server. onCreate binds the views and sets the
 * listeners, then loadTrips parses the NewRequest extra into UserProfile rows shown through
 * NewRequestAdapter. The adapter calls back onSelected and onDeselected, which keep tripIds and
 * the total in step. The total lives only in txt_fuelamt's text, which is parsed and rewritten on
 * each change. Pressing submit with a positive total opens a confirmation dialog, and its yes
 * button posts SubmitNewFuelReq; a true status opens DriveFuelRequest with the response.
 */
package com.ralvimex.drive.activity.fuelearnings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NewRequestAdapter;
import core.base.app.network.ResponseCallback;
import app.aldetec.ServerMessageBuilder;
import app.models.UserProfile;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.DismissClickListener;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.activity.HomePage;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.utilities.PreferenceStore;

import java.util.ArrayList;

public class DriverFuelNewRequest extends BaseActivity implements View.OnClickListener, NewRequestAdapter.OnNewRequestListener {

    private TextView txt_fuelamt, txt_submit;
    private RecyclerView listView;
    private ArrayList<UserProfile> fuelItems;
    private ServerMessageBuilder deviceHelper;
    /**
     * Ids of the selected trips, in selection order; submitRequest joins them with commas.
     */
    private ArrayList<String> tripIds = new ArrayList<String>();
    /**
     * Static, so every instance shares it, and each onCreate replaces it.
     */
    private static PreferenceStore preferenceStore;

    /**
     * Expects a JSON object whose LstNewFuelResponse array holds TRIPCODE, TRIPDATE, FUELCHARGES
     * and an integer ID for each item; the ID is stored as a string. A missing extra or a missing
     * key stops parsing and logs the error. The adapter is then never set, so rows parsed before
     * the failure are not shown.
     */
    private void loadTrips() {

        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(getIntent().getStringExtra("NewRequest"));
            org.json.JSONArray jsonArray = jsonObject.getJSONArray("LstNewFuelResponse");
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject obj = jsonArray.getJSONObject(i);
                UserProfile fuelItem = new UserProfile();
                fuelItem.setTripCode(obj.getString("TRIPCODE"));
                fuelItem.setTripDate(obj.getString("TRIPDATE"));
                fuelItem.setFuelCharges(obj.getString("FUELCHARGES"));
                fuelItem.setId(String.valueOf(obj.getInt("ID")));
                fuelItems.add(fuelItem);
            }
            LinearLayoutManager mManager = new LinearLayoutManager(this);
            listView.setLayoutManager(mManager);
            listView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(new NewRequestAdapter(this, fuelItems, this));

        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    /**
     * fuelItems must be created here, before loadTrips fills it. The total starts as "0" because
     * onSelected, onDeselected and onClick all parse it as an integer.
     */
    private void bindViews() {
        try {
            txt_fuelamt = (TextView) findViewById(R.id.txt_fuelamt);
            txt_submit = (TextView) findViewById(R.id.txt_submit);
            listView = (RecyclerView) findViewById(R.id.listview);
            findViewById(R.id.img_back).setOnClickListener(this);
            fuelItems = new ArrayList<UserProfile>();
            txt_fuelamt.setText("0");
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    private void setListeners() {
        try {
            txt_submit.setOnClickListener(this);
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    /**
     * Builds the request body from stored preferences plus the selected trips. For example,
     * selected ids 12 then 15 give TripIds "12,15". Errors while building or posting the request
     * are only logged.
     */
    private void submitRequest() {
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("Unitno", preferenceStore.getString("DEVICEIMEI", deviceHelper.getDeviceId()));
            jsonObject.put("DriverId", preferenceStore.getValue("DRIVERMOBILE"));
            jsonObject.put("TripIds", TextUtils.join(",", tripIds));
            jsonObject.put("ShiftID", preferenceStore.getValue("ShiftId"));
            new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(org.json.JSONObject jsonObject) {
                    if (jsonObject != null) {
                        try {
                            // Success needs the first LstGetFuelResponse entry's Status string to
                            // equal "true", ignoring case. Any other string shows the top-level
                            // Response text instead. If Status or Response is missing, a
                            // JSONException is thrown, which is caught and only logged.
                            if (Boolean.parseBoolean(jsonObject.getJSONArray("LstGetFuelResponse").getJSONObject(0).getString("Status"))) {
                                Intent intent = new Intent(DriverFuelNewRequest.this, DriveFuelRequest.class);
                                intent.putExtra("Fueldetails", jsonObject.toString());
                                startActivity(intent);
                                // finish removes this screen, so going back from DriveFuelRequest
                                // does not return to the trip selection.
                                finish();
                            } else {
                                Toast.makeText(DriverFuelNewRequest.this, jsonObject.getString("Response"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception eException) {
                            try {
                                eException.printStackTrace();
                            } catch (Exception exception) {
                                Toast.makeText(DriverFuelNewRequest.this, "Try Again Later", Toast.LENGTH_LONG).show();
                                exception.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String errorString) {
                    Toast.makeText(DriverFuelNewRequest.this, "Try Again Later", Toast.LENGTH_LONG).show();
                }

            }).postJson("SubmitNewFuelReq", jsonObject);
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    /**
     * The dialog shows the current total text. Only the yes button submits, and it dismisses the
     * dialog first; the cancel button is handled by DismissClickListener.
     */
    private void showConfirmDialog() {
        try {
            View confirmView = View.inflate(this, R.layout.fuelalertconfirmation, null);
            final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(confirmView);
            TextView txt_yes = (TextView) confirmView.findViewById(R.id.txt_yes);
            TextView txt_cancel = (TextView) confirmView.findViewById(R.id.txt_cancel);
            TextView txt_fuelamount = (TextView) confirmView.findViewById(R.id.txt_fuelamount);
            txt_fuelamount.setText("Fuel Amount: " + txt_fuelamt.getText().toString());

            txt_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    dialog.dismiss();
                    submitRequest();
                }
            });

            txt_cancel.setOnClickListener(new DismissClickListener(dialog));
            dialog.show();
        } catch (Exception eException) {
            eException.printStackTrace();
        }
    }

    @Override
    public void onSelected(String message, String fuelAmount, String tripId) {
        try {
            tripIds.add(tripId);
            int actualAmt = Integer.parseInt(txt_fuelamt.getText().toString());
            txt_fuelamt.setText(String.valueOf(actualAmt + Integer.parseInt(fuelAmount)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDeselected(String message, String fuelAmount, String tripId) {
        try {
            tripIds.remove(tripId);
            int actualAmt = Integer.parseInt(txt_fuelamt.getText().toString());
            txt_fuelamt.setText(String.valueOf(actualAmt - Integer.parseInt(fuelAmount)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;

            case R.id.txt_submit:
                // Any total above zero opens the dialog.
                if (Integer.parseInt(txt_fuelamt.getText().toString()) > 0) {
                    showConfirmDialog();
                }
                break;
        }

    }

    /**
     * Does nothing; this activity reads preferences through the static preferenceStore that
     * onCreate creates.
     */
    @Override
    protected void initSession(PreferenceStore preferenceStore) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; once content has been added, the framework rejects
        // window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_driver_fuel_request);
        // deviceHelper and preferenceStore are created before bindViews and loadTrips run, and
        // submitRequest later relies on both.
        deviceHelper = new ServerMessageBuilder(this);
        preferenceStore = new PreferenceStore(this);
        bindViews();
        setListeners();
        loadTrips();
    }

    @Override
    protected void onServerMessage(String serverMsg) {
        // Leaves this screen for HomePage and passes the server message along as the ServerMsg
        // extra.
        startActivity(new Intent(this, HomePage.class).putExtra("ServerMsg", serverMsg));
        finish();
    }
}
