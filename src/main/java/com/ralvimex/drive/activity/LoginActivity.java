/*
 * Runs a two-step driver login screen. The driver enters vehicle and mobile numbers, which are
 * posted to fetch vendor and service options, and then a login message is posted with the chosen
 * vendor, job type and current location. If the vendor reply gives at most one vendor and one
 * service type, the second step is skipped and login is sent at once. A successful login is saved
 * to preferences and then opens either a wallet login screen, or stores the shift, starts
 * tracking, registers push messaging and opens the GoSafe or home screen. The vendorId field
 * carries the vendor choice from parsing into the login message.
 */
package com.ralvimex.drive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.MyApplication;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.receivers.ConnectivityReceiver;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.services.TrackingService;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.drive.core.aldetec.FcmRegistrar;
import app.aldetec.DriveDatabase;
import app.aldetec.OneSignalRegistrar;
import app.aldetec.ServerMessageBuilder;
import app.models.ShiftBean;
import app.models.LocationHolder;
import core.base.app.network.ResponseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives connectivity changes from the application once onResume registers it as the
 * listener, so the offline snackbar follows the network state.
 */
public class LoginActivity extends Activity implements ConnectivityReceiver.ConnectivityListener {

    ScrollView mainScrollView;
    LinearLayout vehicle_details_linearlay, vendor_details_linearlay;
    EditText vehicle_no_txt, mobile_no_txt;
    Spinner spinner_vendor_name, spinner_job_type;
    Button btn_next, btn_submit;
    /**
     * Rebuilt each time a vendor is selected, so it always lists the service types of the current
     * vendor entry.
     */
    private ArrayAdapter<String> service_adapter;

    PreferenceStore preferenceStore;
    ServerMessageBuilder serverMessageBuilder;

    /**
     * Set from the third "~" field of a VendorServices entry, both while the reply is parsed and
     * on each spinner selection, and sent as "vendorId" at login.
     */
    String vendorId;
    /**
     * Holds the indefinite offline snackbar so that a later connected event can dismiss it; null
     * means none is tracked.
     */
    Snackbar snackbar = null;

    /**
     * When connected, dismisses and forgets any tracked snackbar. When offline, shows a new red
     * indefinite snackbar anchored to the scroll view, replacing the reference without dismissing
     * an older one.
     */
    private void showConnectivitySnackbar(boolean isConnected) {
        if (isConnected) {
            if (snackbar != null) {
                if (snackbar.isShown())
                    snackbar.dismiss();
                snackbar = null;
            }
        } else {
            snackbar = Snackbar.make(mainScrollView, "Device Not connected to internet",
                    Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            textView.setTextSize(17);
            snackbar.show();
        }
    }

    /**
     * First step: posts the typed vehicle and mobile numbers, wrapped under the key
     * "VendorDetailsCMD", to the VendorDetails endpoint with a "Please Wait" progress. A reply
     * goes to handleVendorDetailsResponse, and a transport failure shows its message as a toast.
     */
    private void requestVendorDetails() {
        hideSoftKeyboard();
        String vehicle_no_result = vehicle_no_txt.getText().toString();
        String mobile_no_result = mobile_no_txt.getText().toString();

        JSONObject JsonData_obj = new JSONObject();
        try {
            // If put throws, the error is only printed and an empty JSON object is still posted.
            JsonData_obj.put("VendorDetailsCMD", serverMessageBuilder.buildVendorDataMessage(vehicle_no_result, mobile_no_result));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = "VendorDetails";
        ApiRequester requester = new ApiRequester(LoginActivity.this, true,
                "Please Wait", new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        handleVendorDetailsResponse(response);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });

        requester.postJson(url, JsonData_obj);
    }

    /**
     * Second step: reads both text fields and the current spinner selections, so both spinners
     * must already have adapters with a selected item, or getSelectedItem returns null and
     * toString throws. Location comes from the static LocationHolder fields as they are at call
     * time.
     */
    private void submitDriverLogin() {
        String vehicle_no_result = vehicle_no_txt.getText().toString();
        String mobile_no_result = mobile_no_txt.getText().toString();
        String vendorName_result = spinner_vendor_name.getSelectedItem().toString();
        String jobType_result = spinner_job_type.getSelectedItem().toString();


        JSONObject JsonData_obj = new JSONObject();
        try {
            JsonData_obj.put("header", "$SUNEMSLOGIN");
            JsonData_obj.put("UID", serverMessageBuilder.nextDeviceUid());
            JsonData_obj.put("vehicleno", vehicle_no_result);
            JsonData_obj.put("mobileno", mobile_no_result);
            JsonData_obj.put("latitude", LocationHolder.latitude);
            JsonData_obj.put("longitude", LocationHolder.longitude);
            JsonData_obj.put("gps_valid", LocationHolder.status);
            JsonData_obj.put("servicetype", jobType_result);
            JsonData_obj.put("vendorId", vendorId);
            JsonData_obj.put("vendorname", vendorName_result);
            // Token is always sent as "0" here; the real token is only stored later from the login
            // reply.
            JsonData_obj.put("Token", "0");
            JsonData_obj.put("IMEINO", serverMessageBuilder.getDeviceId());

            Log.e("LogindriveV2", "params__" + JsonData_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequester requester = new ApiRequester(LoginActivity.this, true,
                "Please Wait", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleLoginResponse(response);
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.e("LoginError", "__" + errorMsg);

                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

            }
        });

        String url = "DriverLoginV2";

        // The reply is handled in handleLoginResponse, and a failure is logged and shown as a
        // short toast.
        requester.postJson(url,JsonData_obj);


    }

    /**
     * Acts only when "Status" is true, otherwise toasts the server's "Response" text. Any JSON or
     * runtime error, such as a missing key, is printed and stops the rest of the flow with no
     * message to the user.
     */
    private void handleLoginResponse(JSONObject LoginResult_obj) {

        try {
            if (LoginResult_obj.getBoolean("Status")) {
                preferenceStore.saveLoginResponse(LoginResult_obj);
                Log.e("_____", "Login Response   " + LoginResult_obj.getString("AmountHidestatus"));
                Log.e("_____", "Amounthide" + LoginResult_obj.getString("AmountHidestatus"));
                // parseBoolean ignores case, so "True" gives true, while "1" or any other text
                // gives false.
                preferenceStore.putBoolean("AMOUNTHIDESTATUS", Boolean.parseBoolean(LoginResult_obj.getString("AmountHidestatus")));
                preferenceStore.putString("JOBTYPE", spinner_job_type.getSelectedItem().toString());
                preferenceStore.putValue("VENDORNAME", spinner_vendor_name.getSelectedItem().toString());
                preferenceStore.putValue("VEHICLENO", vehicle_no_txt.getText().toString().trim());
                preferenceStore.putValue("DRIVERMOBILE", mobile_no_txt.getText().toString().trim());
                preferenceStore.putString("dis_driver_id", mobile_no_txt.getText().toString().trim());
                preferenceStore.putStartupString("LatestVersion", LoginResult_obj.getString("LatestVersion"));
                String gosave;
                // SafeLogin and GoSafeData are used only when both are present; otherwise
                // SafeLogin is stored as false and a fixed default payload is passed on.
                if (LoginResult_obj.has("SafeLogin") && LoginResult_obj.has("GoSafeData")) {
                    preferenceStore.putBoolean("SafeLogin", Boolean.parseBoolean(LoginResult_obj.getString("SafeLogin")));
                    gosave = LoginResult_obj.getString("GoSafeData");

                } else {
                    preferenceStore.putBoolean("SafeLogin", false);
                    gosave = ("$GOSAFEDATA|arogya_setu~0|training_video~0|infographic_card~0|sanitization_kit~0|#");
                }
                String driver_id_login = LoginResult_obj.getString("DriverId");
                String vehicle_id_login = LoginResult_obj.getString("VehicleId");
                preferenceStore.putString("VEHICLEID", LoginResult_obj.getString("VehicleId"));
                preferenceStore.putString("DRIVERID", LoginResult_obj.getString("DriverId"));
                preferenceStore.putString("DefaultLanguage", LoginResult_obj.getString("DefaultLanguage"));
                preferenceStore.putString("SHIFTID", LoginResult_obj.getString("ShiftId"));
                // Every "0" is turned into "false" before parsing, so "0" gives false, "true"
                // gives true and "1" also gives false. The wallet branch stores the token and
                // opens MobikwikLogin without saving the shift or starting tracking.
                if (Boolean.parseBoolean(preferenceStore.getValue("CreateWallet").replace("0", "false"))) {
                    preferenceStore.putString("Token", LoginResult_obj.getString("Token"));
                    new OneSignalRegistrar(LoginActivity.this).register();

                    startActivity(new Intent(LoginActivity.this, MobikwikLogin.class));



                } else {

                    boolean isOneSignalRegistered = preferenceStore.getBoolean("ISONESIGNALREGISTERED", false);

                    // Registers for push messages only once; after the stored flag is set, the
                    // saved id is just logged.
                    if (!isOneSignalRegistered) {
                        new OneSignalRegistrar(LoginActivity.this).register();
                    } else {
                        String userId = preferenceStore.getString("ONESIGNALID", "");
                        Log.d("One Signal UserId >>> ", userId);
                    }


                    ShiftBean shiftDetails = new ShiftBean();
                    // The shift record pairs the server's ShiftId and GpsOdometer with the
                    // device's current date and time.
                    shiftDetails.initialize(LoginResult_obj.getString("ShiftId"), LoginResult_obj.getString("GpsOdometer"), serverMessageBuilder.getCurrentDateTime());
                    // All later steps run in the save callback, so LOGINSTATUS, the services and
                    // navigation wait for the database write. The success flag is not checked, so
                    // they run whether or not the write succeeded.
                    new DriveDatabase(this).saveShiftDetailsAsync(shiftDetails, new DriveDatabase.ResultCallback<Void>() {
                        @Override
                        public void onResult(boolean success, Void result) {
                            preferenceStore.putBoolean("LOGINSTATUS", true);
                            try {
                                // Starts the tracking service only if it is not already running.
                                // From Android O onward it must be started as a foreground
                                // service.
                                if (!serverMessageBuilder.isServiceRunning(TrackingService.class)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(new Intent(LoginActivity.this, TrackingService.class));
                                    } else
                                        startService(new Intent(LoginActivity.this, TrackingService.class));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Without a stored FCM registration a new one is made; otherwise
                                // the saved token, or "NA" if none, is sent to the server again.
                                if (!preferenceStore.getBoolean("ISFCMREGISTERED", false)) {
                                    new FcmRegistrar(LoginActivity.this).register();
                                } else {
                                    new GPRSService().sendToServer(serverMessageBuilder.buildFcmRegistration(preferenceStore.getString("FCMTOKENID", "NA")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // SafeLogin was written just above in both branches, so the
                                // default true is not used here. Either way this activity
                                // finishes, and the driver and vehicle ids are passed on.
                                if (preferenceStore.getBoolean("SafeLogin", true)) {
                                    Intent i = new Intent(LoginActivity.this, GoSafeActivity.class);
                                    i.putExtra("Gosafedata_login", gosave);
                                    i.putExtra("DriverId_login", driver_id_login);
                                    i.putExtra("VehicleId_login", vehicle_id_login);
                                    startActivity(i);
                                    finish();
                                } else {
                                    Intent i = new Intent(LoginActivity.this, HomePage.class);
                                    i.putExtra("DriverId_login", driver_id_login);
                                    i.putExtra("VehicleId_login", vehicle_id_login);
                                    startActivity(i);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

            } else {
                serverMessageBuilder.showToast(LoginResult_obj.getString("Response"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses "VendorServices", whose entries are split on "|" and fields on "~". For
     * "A~x,y~7|B~z~9" the vendor names become [A, B] and vendorId ends as "9", the last entry's
     * id.
     */
    private void handleVendorDetailsResponse(JSONObject VendorResult_obj) {

        try {
            if (VendorResult_obj.getBoolean("Status")) {

                final List vendorNames = new ArrayList();
                final List ServiceTypes = new ArrayList();

                // VendorServices entries are separated by '|', each as name~type1,type2~vendorId
                for (int i = 0; i < VendorResult_obj.getString("VendorServices").split("\\|").length; i++) {
                    vendorNames.add(VendorResult_obj.getString("VendorServices").split("\\|")[i].split("\\~")[0]);
                    // This line reads the service types of the first entry on every pass, so for n
                    // entries that list is added n times. For the example above it gives [x, y, x,
                    // y].
                    ServiceTypes.addAll(Arrays.asList(VendorResult_obj.getString("VendorServices").split("\\|")[0].split("\\~")[1].split("\\,")));
                    vendorId = VendorResult_obj.getString("VendorServices").split("\\|")[i].split("\\~")[2];
                }
                ArrayAdapter<String> vendor_adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_spinner_dropdown_item, vendorNames);
                service_adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_spinner_dropdown_item, ServiceTypes);
                spinner_vendor_name.setAdapter(vendor_adapter);
                spinner_job_type.setAdapter(service_adapter);

                // Picking a vendor re-splits the stored reply, takes that entry's id and
                // comma-separated types, and gives the job spinner a fresh adapter over the
                // cleared list.
                spinner_vendor_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        try {
                            // Position indexes the "|" entries directly, which relies on the
                            // spinner order matching the reply order.
                            vendorId = VendorResult_obj.getString("VendorServices").split("\\|")[position].split("\\~")[2];
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ServiceTypes.clear();
                        try {
                            ServiceTypes.addAll(Arrays.asList(VendorResult_obj.getString("VendorServices").split("\\|")[position].split("\\~")[1].split("\\,")));
                            service_adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_spinner_dropdown_item, ServiceTypes);
                            spinner_job_type.setAdapter(service_adapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                // With at most one vendor and one service type there is nothing to choose, so
                // login goes ahead at once with the single spinner entries; an empty list would
                // make getSelectedItem null in submitDriverLogin.
                if (vendorNames.size() <= 1 && ServiceTypes.size() <= 1) {
                    submitDriverLogin();
                } else {
                    // Several choices: the vendor panel replaces the vehicle panel, and the submit
                    // button then sends the login.
                    vendor_details_linearlay.setVisibility(LinearLayout.VISIBLE);
                    vehicle_details_linearlay.setVisibility(LinearLayout.GONE);
                }

            } else {
                serverMessageBuilder.showToast(VendorResult_obj.getString("Response"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the focused view's window token to close the keyboard; with nothing focused it does
     * nothing.
     */
    private void hideSoftKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // A "mobile" extra pre-fills the mobile field and locks it. The lookup here returns the
        // same view that initViews binds again later.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            if (intentExtras.getString("mobile") != null) {
                mobile_no_txt = findViewById(R.id.edt_mobileno);
                mobile_no_txt.setText(intentExtras.getString("mobile").trim());
                mobile_no_txt.setEnabled(false);
                mobile_no_txt.setCursorVisible(false);
            }


        }

        TextView tvVersion = findViewById(R.id.txt_version);
        tvVersion.setText("v2.71.2");

        // initViews creates preferenceStore, so it must run before the DEVICESTATUS write below.
        initViews();
        preferenceStore.putString("DEVICESTATUS", "0");

    }

    private void initViews() {
        mainScrollView = findViewById(R.id.mainLayout);
        vehicle_details_linearlay = findViewById(R.id.LL_vehicleDetails);
        vendor_details_linearlay = findViewById(R.id.LL_vendorDetails);
        vehicle_no_txt = findViewById(R.id.edt_vehicleno);
        mobile_no_txt = findViewById(R.id.edt_mobileno);
        spinner_vendor_name = findViewById(R.id.spinner_vendorname);
        spinner_job_type = findViewById(R.id.spinner_jobtype);
        btn_next = findViewById(R.id.btn_next);
        btn_submit = findViewById(R.id.btn_submit);

        // Next validates the input and asks for vendor details, and submit sends the login
        // directly. Both first refresh the connectivity snackbar but go on even when offline.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectivity();
                validateAndProceed();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectivity();
                submitDriverLogin();
            }
        });

        // Both helpers are built after the listeners are set, which is fine because the listeners
        // only run on later clicks.
        preferenceStore = new PreferenceStore(LoginActivity.this);
        serverMessageBuilder = new ServerMessageBuilder(LoginActivity.this);
    }

    /**
     * Errors from the connectivity check are printed and leave the snackbar unchanged.
     */
    private void checkConnectivity() {
        try {
            showConnectivitySnackbar(ConnectivityReceiver.isConnected(LoginActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*** Validations ***/

    public void validateAndProceed() {
        // Reset errors.
        vehicle_no_txt.setError(null);
        mobile_no_txt.setError(null);

        boolean success = validateInputs();
        if (!success) {
            showLoginFailed();
            return;
        }

        requestVendorDetails();
    }


    /**
     * Re-enables the next button, though nothing shown here disables it.
     */
    public void showLoginFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();
        btn_next.setEnabled(true);
    }


    /**
     * Back only returns from the vendor panel to the vehicle panel. Without a call to super, back
     * never leaves this activity.
     */
    @Override
    public void onBackPressed() {
        if (vendor_details_linearlay.getVisibility() == LinearLayout.VISIBLE) {
            vendor_details_linearlay.setVisibility(android.widget.LinearLayout.GONE);
            vehicle_details_linearlay.setVisibility(android.widget.LinearLayout.VISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that this instance gets the application's connectivity
        // callbacks.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        showConnectivitySnackbar(isConnected);
    }

    /**
     * Returns true only when the vehicle number is non-empty and the mobile number has at least 9
     * characters. For example, vehicle "KA01" with mobile "12345678" (8 characters) marks the
     * mobile field and returns false. Content is not checked.
     */
    public boolean validateInputs() {
        boolean bCondition = false;
        String vehicleNo = vehicle_no_txt.getText().toString();
        String mobileNo = mobile_no_txt.getText().toString();

        if (vehicleNo.isEmpty()) {
            vehicle_no_txt.setError("enter a valid vehicleno");
        } else {
            vehicle_no_txt.setError(null);
            bCondition = true;
        }
        // This check runs after the vehicle check, so a short mobile number resets bCondition even
        // when the vehicle number is valid.
        if (mobileNo.isEmpty() || mobileNo.length() < 9) {
            mobile_no_txt.setError("enter a valid mobileno");
            bCondition = false;
        } else {
            mobile_no_txt.setError(null);
        }

        return bCondition;
    }
}
