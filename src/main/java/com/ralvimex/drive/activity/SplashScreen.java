/*
 * Drives the app's launch sequence. It asks for runtime permissions one at a time, then prepares
 * the packet builder, language and device id, and checks connectivity before fetching Firebase
 * Remote Config. A successful fetch leads to the forced-update check and a failed one straight to
 * the startup command posted through ApiRequester, whose reply decides the next screen. Permission
 * results, connectivity changes and asynchronous callbacks all re-enter the class, so the flow is
 * a chain of callbacks rather than one method. packetBuilder, prefs, serverMessage and the GoSafe
 * values are shared across these steps, and packetBuilder must exist before any packet is sent.
 */
package com.ralvimex.drive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.receivers.ConnectivityReceiver;
import com.ralvimex.drive.services.ChatHeadService;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.services.TrackingService;
import com.ralvimex.drive.utilities.ErrorLogger;
import com.ralvimex.drive.utilities.NetworkErrorDialog;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.drive.core.analytics.tracking.AnalyticsHelper;
import core.base.app.network.ResponseCallback;
import app.aldetec.OneSignalRegistrar;
import app.aldetec.ServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * onConnectivityChanged is the listener callback and routes into the same showConnectionStatus
 * used by the first check in continueStartup, so both paths lead to initRemoteConfig when online.
 */
public class SplashScreen extends Activity implements
        ConnectivityReceiver.ConnectivityListener  {

    TextView versionText;
    /**
     * Created in initViews during continueStartup; the FCM step in continueStartup,
     * sendStartupCommand and handleStartupResponse all dereference it, so none of them may run
     * before initViews.
     */
    ServerMessageBuilder packetBuilder;
    /**
     * Created in onCreate before the permission chain starts, because when every permission is
     * already held the chain reaches continueStartup synchronously, and that path reads and writes
     * prefs.
     */
    PreferenceStore prefs;
    String logTag = SplashScreen.class.getSimpleName();
    /**
     * Rebuilt on each initRemoteConfig call; it covers the force-update keys and the domain but
     * not go_safe_display_duration, which the GoSafe checks read with getLong and which Remote
     * Config reports as 0 when neither a fetched nor a default value exists.
     */
    HashMap<String, Object> remoteDefaults;
    /**
     * The same default instance that checkForceUpdate and both GoSafe checks obtain again through
     * getInstance.
     */
    final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Holds only the offline snackbar from showConnectionStatus; the permission and retry
     * snackbars are locals, so this reference is what lets a later online callback dismiss the
     * offline message.
     */
    Snackbar snackbar = null;
    /**
     * Starts empty rather than null and is filled from the ONESIGNALMSG extra; every screen
     * handoff forwards it as ServerMsg only when longer than two characters, so the empty default
     * adds no extra.
     */
    String serverMessage="";
    /**
     * Set only in handleStartupResponse; before it runs they stay null, so a GoSafeActivity launch
     * from processIntent reached through continueStartup passes null extras.
     */
    String gosafeData,driverId,vehicleId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from the layout, the views or the permission chain is caught below and
            // only printed, leaving the activity on the splash layout with no further step.
            setContentView(R.layout.activity_splashscreen);
            prefs = new PreferenceStore(this);
            versionText = findViewById(R.id.txt_version);
            // The label is a fixed string; the forced-update check compares Remote Config against
            // ErrorLogger.getAppVersion, not against this text.
            versionText.setText("v2.71.2");
            // Below API 23, or when all permissions are held, this runs the whole of
            // continueStartup before the two lines below it; otherwise it returns once the first
            // system dialog is requested and startup resumes in onRequestPermissionsResult.
            startAfterPermissions();
            AnalyticsHelper.getInstance().setUser(prefs.getValue("DRIVERMOBILE"));
            ErrorLogger.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each request code moves the chain on to the permission after the one just answered, giving
     * the order fine location (1), coarse location (2), phone state (4), call phone (3), read
     * storage (5), write storage (6), camera (7) and record audio (9), the last of which ends in
     * continueStartup. Only the first result is read because every request asks for one
     * permission. A denial shows an indefinite snackbar and stops the chain; other codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // The next requestXxx method re-checks its own permission, so any that are already
            // held are passed over without a dialog.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCoarseLocationPermission();
            } else {
                showPermissionSnackbar("Please grant location permission from settings or reload the app to continue");
            }
        } else if (requestCode == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPhoneStatePermission();
            } else {
                showPermissionSnackbar("Please grant location permission from settings or reload the app to continue");
            }
        } else if (requestCode == 3) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestReadStoragePermission();
            } else {
                showPermissionSnackbar("Please grant call permission from settings or reload the app to continue");
            }
        } else if (requestCode == 4) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCallPhonePermission();
            } else {
                showPermissionSnackbar("Please grant phone permission from settings or reload the app to continue");
            }
        } else if (requestCode == 5) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestWriteStoragePermission();
            } else {
                showPermissionSnackbar("Please grant read storage permission from settings or reload the app to continue");
            }
        } else if (requestCode == 6) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                showPermissionSnackbar("Please grant write storage permission from settings or reload the app to continue");
            }
        } else if (requestCode == 7) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestRecordAudioPermission();
            } else {
                showPermissionSnackbar("Please grant camera permission from settings or reload the app to continue");
            }
        } else if (requestCode == 9) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueStartup();
            } else {
                showPermissionSnackbar("Please grant record audio permission from settings or reload the app to continue");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Below API 23 permissions are granted at install time, so no runtime request is made and
     * startup continues at once.
     */
    private void startAfterPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            continueStartup();
        } else {
            requestFineLocationPermission();
        }
    }

    /**
     * Every requestXxx method follows one pattern: a missing permission is requested under its own
     * code and the method returns, leaving the next step to onRequestPermissionsResult; a held
     * permission calls the next link directly. initRemoteConfig restarts the chain here when
     * either location permission is missing, and a chain that completes runs continueStartup
     * again.
     */
    private void requestFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            requestCoarseLocationPermission();
        }
    }

    /**
     * Second link; a held coarse location permission moves on to phone state.
     */
    private void requestCoarseLocationPermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            requestPhoneStatePermission();
        }
    }

    /**
     * Comes after phone state in the chain, so a held or newly granted call permission continues
     * with read storage.
     */
    private void requestCallPhonePermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.CALL_PHONE}, 3);
        } else {
            requestReadStoragePermission();
        }
    }

    /**
     * Also called from loadDeviceInfo when no device id is stored yet; a held permission moves on
     * to call phone.
     */
    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 4);
        } else {
            requestCallPhonePermission();
        }
    }

    /**
     * A held read permission moves on to write storage.
     */
    private void requestReadStoragePermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        } else {
            requestWriteStoragePermission();
        }
    }

    /**
     * A held write permission moves on to camera.
     */
    private void requestWriteStoragePermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
        } else {
            requestCameraPermission();
        }
    }

    /**
     * A held camera permission moves on to record audio.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.CAMERA}, 7);
        } else {
            requestRecordAudioPermission();
        }
    }

    /**
     * Last link; code 9 is the one onRequestPermissionsResult maps to continueStartup.
     */
    private void requestRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
        } else {
            continueStartup();
        }
    }

    /**
     * Runs when the permission chain completes: it prepares the builder, language and device id,
     * may hand off early for a push message, stops the chat head service and sends FCM
     * registration, then checks connectivity. checkConnectivity is called on the normal path and
     * again from the catch, so the remote-config step is still attempted when an earlier step
     * throws.
     */
    private void continueStartup() {
        try {
            initViews();
            loadDeviceInfo();
            Log.d("___on create", "on create");
            if (getIntent().getExtras() != null) {
                // serverMessage is assigned whenever the extra exists, but processIntent runs only
                // if the trimmed text starts with "$" and is longer than five characters; for
                // example " $AB " trims to "$AB" of length 3, so it is kept for later handoffs but
                // causes no early switch. A null extra value throws on trim and falls to the outer
                // catch.
                if (getIntent().hasExtra("ONESIGNALMSG")) {
                    serverMessage = getIntent().getStringExtra("ONESIGNALMSG");
                    if (serverMessage.trim().startsWith("$")) {
                        if (serverMessage.trim().length() > 5) {
                            // processIntent starts the next screen and finishes this one, yet
                            // continueStartup still carries on with the steps below after it
                            // returns.
                            processIntent();
                        }
                    }
                }
            }

            // A ChatHeadService found running is stopped on every launch that reaches this point.
            if (isServiceRunning(ChatHeadService.class)) {
                stopService(new Intent(this, ChatHeadService.class));
            }

            try {
                // The token is sent through a new GPRSService instance; a null token skips the
                // send, and any failure is caught here so the connectivity check below still runs.
                String token = ErrorLogger.getFcmToken();
                Log.d("fcm token-->", "tokennull--->" + token);
                if (token != null) {
                    new GPRSService().sendToServer(packetBuilder.buildFcmRegistration(token));
                    Log.d("fcm token-->", "tokennotnull--->" + token);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            checkConnectivity();

        } catch (Exception e) {
            e.printStackTrace();
            checkConnectivity();
        }
    }

    private void initViews() {
        // Builder and language share one catch, so an exception from the builder constructor also
        // skips applyLanguage.
        try {

            packetBuilder = new ServerMessageBuilder(SplashScreen.this);
            applyLanguage();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadDeviceInfo() {
        // The device id is generated once: when DEVICEIMEI is empty, Settings.Secure.ANDROID_ID is
        // stored under that key, and later launches reuse the stored value.
        try {

            prefs.getString("DOMAINNAME", "");

            String deviceIMEI = prefs.getString("DEVICEIMEI", "");

            if (deviceIMEI.length() == 0) {
                // The request is asynchronous and the next line reads ANDROID_ID without waiting;
                // a later grant re-enters the chain at call phone, which ends in another
                // continueStartup call.
                if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPhoneStatePermission();
                }
                deviceIMEI = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                prefs.putString("DEVICEIMEI", deviceIMEI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the start packet under "StartupCmd" and posts it as StartupCommand through
     * ApiRequester with a "Please Wait" progress message. Success hands the reply to
     * handleStartupResponse and failure shows the retry snackbar, whose action calls this method
     * again.
     */
    private void sendStartupCommand() {
        try {
            final JSONObject input = new JSONObject();
            try {
                input.put("StartupCmd", packetBuilder.buildStartMessage());
                Log.e("DriverStartPacket-->", "input---->" + input);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject responsePacket) {
                    Log.e("DriverStartPacket-->", "response---->" + responsePacket);
                    handleStartupResponse(responsePacket);
                }

                @Override
                public void onFailure(String errorMessage) {
                    showRetrySnackbar(errorMessage);
                }
            };
            new ApiRequester(this, true, "Please Wait", responseCallback).postJson("StartupCommand", input);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A false Status sends the driver to verification; otherwise push ids are registered, tracking
     * is started, the login data and GoSafe values are stored, and either GoSafeActivity or
     * processIntent is chosen. A missing required key throws JSONException, caught at the end,
     * which leaves the driver on the splash with no next screen.
     */
    private void handleStartupResponse(JSONObject input) {
        try {

            if (!input.getBoolean("Status")) {
                startActivity(new Intent(SplashScreen.this, MobileVerificationOtpActivity.class));
                finish();
                return;
            }
            // Registration runs each time until ISONESIGNALREGISTERED is true; this class reads
            // that flag but never writes it.
            if (!prefs.getBoolean("ISONESIGNALREGISTERED", false)) {
                new OneSignalRegistrar(SplashScreen.this).register();
            } else {
                Log.d("One Signal UserId >>> ", prefs.getString("ONESIGNALID", ""));
            }
            Log.e("Amount Hide Splash", "" + input.getString("AmountHidestatus"));

            if (!packetBuilder.isServiceRunning(TrackingService.class)) {
                // From Android O on, a service started from the app in this way uses
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(SplashScreen.this, TrackingService.class));
                } else {
                    startService(new Intent(SplashScreen.this, TrackingService.class));
                }
            }

            // FCMTOKENID falls back to "NA" when no token has been stored, and the registration
            // packet is sent with that value.
            new GPRSService().sendToServer(packetBuilder.buildFcmRegistration(prefs.getString("FCMTOKENID", "NA")));
            prefs.saveLoginResponse(input);
            // AmountHidestatus is read as text and parsed, so only "true" in any letter case
            // stores true; any other value, such as "1", stores false.
            prefs.putBoolean("AMOUNTHIDESTATUS", Boolean.parseBoolean(input.getString("AmountHidestatus")));

            // GoSafe data counts as present when both SafeLogin and GoSafeData exist, or when
            // GOSAFEDATA exists; GoSafeData wins over GOSAFEDATA when both are there.
            if ((input.has("SafeLogin") && input.has("GoSafeData")) || (input.has("GOSAFEDATA"))) {

                // optBoolean gives false for an absent SafeLogin, so a reply carrying only
                // GOSAFEDATA stores SafeLogin as false.
                prefs.putBoolean("SafeLogin", input.optBoolean("SafeLogin"));
                gosafeData = input.optString("GoSafeData", input.optString("GOSAFEDATA"));
                prefs.putString("GOSAFEDATA", gosafeData);

                Log.e("before------>", "--->sharedpref" + prefs.getBoolean("SafeLogin", false));

            } else {
                // Without GoSafe data SafeLogin is forced false and a built-in packet is kept only
                // in the field; GOSAFEDATA in prefs is not overwritten.
                prefs.putBoolean("SafeLogin", false);
                gosafeData = "$GOSAFEDATA|arogya_setu~0|training_video~0|infographic_card~0|sanitization_kit~0|#";
            }

            // getString throws when either id is missing, ending the method before the screen
            // choice below.
            driverId = input.getString("DrivingEmpid");
            vehicleId = input.getString("VehicleId");
            prefs.putString("VEHICLEID", input.getString("VehicleId"));
            prefs.putString("DRIVERID", input.getString("DrivingEmpid"));


            // GoSafeActivity is shown only when SafeLogin is true and the time elapsed since
            // gosafe_time has reached go_safe_display_duration; for example with a duration of 30,
            // an elapsed value of 12 goes to processIntent and 45 goes to GoSafeActivity. The
            // stored time is a float cast to long.
            final int duration = (int) FirebaseRemoteConfig.getInstance().getLong("go_safe_display_duration");
            if (!prefs.getBoolean("SafeLogin", true)
                    || ErrorLogger.elapsedSince(
                    (long) prefs.getFloat("gosafe_time", 0)) < duration) {
                processIntent();
            } else {
                try {
                    Log.e("before---->", "processIntent");
                    // GoSafeActivity receives the GoSafe packet and both ids, plus the push
                    // message when it is longer than two characters.
                    Intent i = new Intent(SplashScreen.this, GoSafeActivity.class);
                    i.putExtra("Gosafedata_login", gosafeData);
                    i.putExtra("DriverId_login", driverId);
                    i.putExtra("VehicleId_login", vehicleId);
                    if (serverMessage != null) {
                        if (serverMessage.length() > 2) {
                            i.putExtra("ServerMsg", serverMessage);
                        }
                    }
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the given class name with each service that ActivityManager reports as running; no
     * match or an exception gives false. handleStartupResponse uses packetBuilder.isServiceRunning
     * instead of this method.
     */
    protected boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the screen after the splash from stored flags: without LOGINSTATUS it opens
     * verification, with TRIPAVAILABLE it reopens the activity named in LASTACTIVITY, and
     * otherwise GoSafeActivity or HomePage by the SafeLogin and duration test. Each branch
     * forwards serverMessage as ServerMsg when it is longer than two characters and finishes the
     * splash.
     */
    private void processIntent() {
        Class<?> activityClass = null;
        try {
            Log.d("___On Process intent", "PROCESS");
            Log.e("in------>", "processIntent");
            if (!prefs.getBoolean("LOGINSTATUS", false)) {
                try {
                    activityClass = MobileVerificationOtpActivity.class;
                    Intent i = new Intent(SplashScreen.this, MobileVerificationOtpActivity.class);
                    if (serverMessage != null) {
                        if (serverMessage.length() > 2) {
                            i.putExtra("ServerMsg", serverMessage);
                        }
                    }
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (prefs.getBoolean("TRIPAVAILABLE", false)) {
                Log.e("in------>", "11111--->" + "processIntent");
                try {
                    // LASTACTIVITY must hold a fully qualified class name because Class.forName
                    // resolves it, with HomePage as the default; an unknown name is only printed
                    // and no screen starts.
                    String activityName = prefs.getString("LASTACTIVITY", HomePage.class.getName());
                    activityClass = Class.forName(activityName);
                    Intent i = new Intent(SplashScreen.this, activityClass);
                    if (serverMessage != null) {
                        if (serverMessage.length() > 2) {
                            i.putExtra("ServerMsg", serverMessage);
                        }
                    }
                    startActivity(i);
                    finish();
                } catch (ClassNotFoundException e) {
                    Exception ex = new Exception();
                    // The new Exception is created inside processIntent, so its first stack frame
                    // names this method in the printed text.
                    System.out.println("Exception in 1nd block " + ex.getStackTrace()[0].getMethodName() + " --> " + e.toString());
                }

            } else {
                Log.e("in------>", "2222--->" + "processIntent");
                Log.e("in------>", "222--->" + "INprocessIntent" + prefs.getBoolean("SafeLogin", false));

                // The inverse of the test in handleStartupResponse, with SafeLogin defaulting to
                // true when never stored; since both read the same stored values, a call from
                // handleStartupResponse meets it only if the elapsed value crossed the duration
                // between the two reads.
                final int duration = (int) FirebaseRemoteConfig.getInstance().getLong("go_safe_display_duration");
                if (prefs.getBoolean("SafeLogin", true)
                        && ErrorLogger.elapsedSince(
                        (long) prefs.getFloat("gosafe_time", 0)) >= duration) {
                    try {
                        activityClass = GoSafeActivity.class;
                        Intent i = new Intent(SplashScreen.this, GoSafeActivity.class);
                        i.putExtra("Gosafedata_login", gosafeData);
                        i.putExtra("DriverId_login", driverId);
                        i.putExtra("VehicleId_login", vehicleId);
                        if (serverMessage != null) {
                            if (serverMessage.length() > 2) {
                                i.putExtra("ServerMsg", serverMessage);
                            }
                        }
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.e("in------>", "33333--->" + "processIntent");
                    try {
                        activityClass = HomePage.class;
                        Intent i = new Intent(SplashScreen.this, HomePage.class);
                        if (serverMessage != null) {
                            if (serverMessage.length() > 2) {
                                i.putExtra("ServerMsg", serverMessage);
                            }
                        }
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // activityClass stays null when every branch failed before setting it; the catch absorbs
        // the resulting exception from this log call.
        try {
            Log.d("___On Process intent", activityClass.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Online starts initRemoteConfig, then dismisses and clears the offline snackbar; offline
     * shows a new indefinite snackbar with red 17sp text.
     */
    private void showConnectionStatus(boolean isConnected) {

        try {
            if (isConnected) {
                initRemoteConfig();

                if (snackbar != null) {
                    if (snackbar.isShown())
                        snackbar.dismiss();
                    snackbar = null;
                }
            } else {
                String message = getResources().getString(R.string.error_internet);
                snackbar = Snackbar
                        .make(findViewById(R.id.linearLayout), message, Snackbar.LENGTH_INDEFINITE);
                // Changing message text color
                TextView t = snackbar.getView().findViewById(R.id.snackbar_text);
                t.setTextColor(Color.RED);
                t.setTextSize(17);
                snackbar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkConnectivity() {
        try {
            // Single check made at the end of continueStartup; later changes arrive through
            // onConnectivityChanged.
            boolean isConnected = ConnectivityReceiver.isConnected(SplashScreen.this);
            showConnectionStatus(isConnected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reported change, including repeated online events, reaches initRemoteConfig again,
     * which refetches config and can lead to another startup command.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        try {
            showConnectionStatus(isConnected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads LANG from the default SharedPreferences through a local that shadows the prefs field.
     * An empty value keeps the current locale; a code that differs from the current language, for
     * example "hi" on an "en" configuration, becomes the default locale and the resource
     * configuration.
     */
    private void applyLanguage() {
        try {
            Configuration config = getResources().getConfiguration();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
            String lang = prefs.getString("LANG", "");

            if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                config.locale = locale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetching needs both location permissions, Play Services and a true result from
     * LocationHelper.startLocationUpdates; a missing permission restarts the permission chain and
     * a false check shows NetworkErrorDialog. The fetch callback runs checkForceUpdate on success
     * and sendStartupCommand on failure, so a failed fetch skips the update check.
     */
    private void initRemoteConfig() {

        try {

            if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestFineLocationPermission();
            } else {

                try {
                    if (isPlayServicesAvailable()
                            && LocationHelper.startLocationUpdates(SplashScreen.this)) {

                        // ISFCMREGISTERED and FCMTOKENID are set only when getFcmToken returns a
                        // value, so a null token is tried again on the next call.
                        if (!prefs.getBoolean("ISFCMREGISTERED", false)) {

                            String token = ErrorLogger.getFcmToken();
                            if (token != null) {
                                prefs.putBoolean("ISFCMREGISTERED", true);
                                prefs.putString("FCMTOKENID", token);
                                Log.e("FCM Token >>> ", token);
                            }
                        }

                        Toast.makeText(SplashScreen.this,String.valueOf(new PreferenceStore(getApplicationContext()).getBoolean("LOGINSTATUS", false)), Toast.LENGTH_LONG);
                        //Remote Config
                        remoteDefaults = new HashMap<>();
                        // Defaults apply to keys without a fetched value: no forced update, no
                        // face-mask check and version "1.0.0".
                        remoteDefaults.put("force_update_required", false);
                        remoteDefaults.put("facemask_validation_required", false);
                        remoteDefaults.put("force_update_currentversion", "1.0.0");
                        remoteDefaults.put("primary_domain", "https://www.primary-domain.example");

                        remoteConfig.setDefaultsAsync(remoteDefaults);

                        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
                        builder.setMinimumFetchIntervalInSeconds(60L);
                        FirebaseRemoteConfigSettings c = builder.build();

                        remoteConfig.setConfigSettingsAsync(c);

                        // fetch is given the same 60-second interval, so values fetched within the
                        // last minute come from the cache without a server request.
                        remoteConfig.fetch(60L).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.e(logTag, "remote config is fetched.");
                                    remoteConfig.activate();
                                    Log.e(logTag, "Fetched value--->" + remoteConfig.getString("force_update_required"));
                                    Log.e(logTag, "Fetched value--->" + remoteConfig.getString("force_update_currentversion"));
                                    checkForceUpdate();
                                } else {
                                    sendStartupCommand();

                                }

                            }
                        });
                    } else {
                        new NetworkErrorDialog(SplashScreen.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Anything other than SUCCESS returns false: a problem the user can resolve shows Google's
     * error dialog with request code 0, and any other finishes the activity. An exception during
     * the check is printed and counts as available.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        try {
            int responseCode = googleApiAvailability.isGooglePlayServicesAvailable(SplashScreen.this);
            if (responseCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(responseCode)) {
                    googleApiAvailability.getErrorDialog(SplashScreen.this, responseCode, 0).show();
                } else {
                    Log.i(logTag, "This device is not supported.");
                    finish();
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A user who is not logged in goes to verification, and a logged-in user sends the startup
     * command, unless an update is forced and this build's version is not the published one.
     */
    private void checkForceUpdate() {
        try {

            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // Versions are compared as exact strings with TextUtils.equals, so "2.71" and "2.71.0"
            // differ and send even a logged-in driver to verification.
            String server_version = remoteConfig.getString("force_update_currentversion");
            String app_version = ErrorLogger.getAppVersion(SplashScreen.this);
            // When force_update_required is false the versions are not compared and the same login
            // split runs as for a matching version.
            if (remoteConfig.getBoolean("force_update_required")) {
                if (TextUtils.equals(server_version, app_version)) {
                    if (!new PreferenceStore(getApplicationContext()).getBoolean("LOGINSTATUS", false)) {
                        Intent intent = new Intent(SplashScreen.this,MobileVerificationOtpActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        sendStartupCommand();
                    }
                    Toast.makeText(SplashScreen.this, "This app is already up to date", Toast.LENGTH_SHORT).show();
                } else {
                    // An outdated build: every driver goes to the verification screen, whose update
                    // check holds the driver at the update dialog.
                    { Intent intent = new Intent(SplashScreen.this,MobileVerificationOtpActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                    Toast.makeText(SplashScreen.this, "Please update the app to continue", Toast.LENGTH_SHORT).show();
                }
            } else {

                if (!new PreferenceStore(getApplicationContext()).getBoolean("LOGINSTATUS", false)) {
                    Intent intent = new Intent(SplashScreen.this,MobileVerificationOtpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    sendStartupCommand();

                }
                Toast.makeText(SplashScreen.this, "This app is already up to date", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /***
     * Permission Handlers
     * ****/
    private void showPermissionSnackbar(String message) {
        // The snackbar has no timeout; the permission chain stays stopped until one of the
        // requestXxx methods is called again.
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.linearLayout), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("GRANT", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        snackbar.show();
    }

    /**
     * Shows the request error indefinitely with a RETRY action, message text in colorPrimary at
     * 15sp and the action in white.
     */
    private void showRetrySnackbar(String message) {
        try {
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.linearLayout), message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before resending, a token is stored if none is registered yet, so the FCM
                    // registration in handleStartupResponse can use it instead of "NA".
                    if (!prefs.getBoolean("ISFCMREGISTERED", false)) {

                        String token = ErrorLogger.getFcmToken();
                        if (token != null) {
                            prefs.putBoolean("ISFCMREGISTERED", true);
                            prefs.putString("FCMTOKENID", token);
                            Log.e("FCM Token >>> ", token);
                        }
                    }
                    sendStartupCommand();
                }
            });

            // Changing message and action button text color
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            TextView action = sbView.findViewById(R.id.snackbar_action);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            textView.setTextSize(15);
            action.setTextColor(Color.WHITE);

            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
