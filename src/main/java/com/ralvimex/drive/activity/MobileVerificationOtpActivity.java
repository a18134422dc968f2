/*
 * Runs a mobile-number OTP check before login: the user types a 10-digit number, asks for a code
 * and submits it, and the action button's label is the state that handleSubmit reads to choose
 * between requesting, resending and verifying. requestOtp, resendOtp and verifyOtp each post
 * MobileNo and a device id as JSON through Volley. When the reply carries Success "true", they
 * walk its data array to show the OTP field, lock the number field, relabel the button and start a
 * CountDownTimer sized from OTPExpired. The SMS Retriever receiver built in onCreate is registered
 * in onResume and unregistered in onPause; when it delivers a code it fills the OTP field and
 * calls handleSubmit. A successful verification opens LoginActivity with the number and finishes
 * this screen, while connectivity changes drive a snackbar and the update checker can raise a
 * blocking dialog.
 */
package com.ralvimex.drive.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.MyApplication;
import com.ralvimex.drive.receivers.ConnectivityReceiver;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.core.shared.ids.ApiConstants;
import app.aldetec.ServerMessageBuilder;
import app.ids.core.aldetec.SmsBroadcastReceiver;
import app.ids.core.update.ForceUpdateChecker;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives network changes through ConnectivityReceiver.ConnectivityListener and a required-update
 * signal through ForceUpdateChecker.OnUpdateNeededListener; both callbacks are at the end and only
 * change the UI.
 */
public class MobileVerificationOtpActivity extends Activity implements ConnectivityReceiver.ConnectivityListener, ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * The trimmed length of the number field and the OTP field's visibility are read by most
     * branches below to work out the current screen state.
     */
    EditText mobileNumberEdit, otpEdit;
    /**
     * Its text is the screen state: handleSubmit compares it case-insensitively with Get OTP,
     * Resend OTP and Verify OTP, so labels such as "Resend Otp" or "Get Otp" set elsewhere still
     * match.
     */
    Button actionButton;
    /**
     * otpTimerText shows the remaining time while a countdown runs, and the expiry text or a
     * server message otherwise.
     */
    TextView noInternetText, otpTimerText;
    PreferenceStore sessionManager;
    ServerMessageBuilder deviceInfo;
    /**
     * otpCountDown times the code from the first request and resendCountDown the code from a
     * resend. CountDownTimer.cancel does not run onFinish, so several places call onFinish by hand
     * after cancel to apply the expired-state UI.
     */
    CountDownTimer otpCountDown = null, resendCountDown = null;
    /**
     * Set to true when the matching timer's onFinish runs, including the calls made by hand after
     * cancel.
     */
    boolean firstTimerFinished, secondTimerFinished;
    ScrollView scrollView;
    Snackbar snackbar = null;
    /**
     * Lifetime of the current code in seconds, parsed from the OTPExpired string of the last
     * successful request or resend.
     */
    int expirySeconds = 0;
    /**
     * Milliseconds per second for the two timers; OTPExpired "120" gives 120 * 1000 = 120000 ms.
     * The first timer's onFinish sets timerMultiplier to 0, so a timer started by a later
     * requestOtp success has zero length and start() runs onFinish at once. Nothing here changes
     * resendTimerMultiplier.
     */
    int timerMultiplier = 1000, resendTimerMultiplier = 1000;
    /**
     * Created in registerSmsRetriever during onCreate, registered with smsFilter in onResume and
     * unregistered in onPause, so those two calls must stay paired.
     */
    private SmsBroadcastReceiver smsReceiver;
    private IntentFilter smsFilter;

    /**
     * Does not call super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verification_mobilepage);
        getApplicationContext();
        // Registers this activity as the OnUpdateNeededListener, whose callback is
        // showForceUpdate, and then runs check().
        ForceUpdateChecker.Builder updateChecker = ForceUpdateChecker.with(this);
        updateChecker.onUpdateNeeded(this);
        updateChecker.check();
        //SmsRetriever Init
        startSmsListener();
        // startSmsListener above asks the SMS Retriever client to begin listening. This call
        // builds the receiver and filter that onResume registers, so it has to run in onCreate,
        // before the first onResume.
        registerSmsRetriever();

        //bind views
        bindViews();

        // Runs after bindViews because sessionManager is created there; "0" is stored under
        // DEVICESTATUS each time this screen is created.
        sessionManager.putString("DEVICESTATUS", "0");

        ((TextView) findViewById(R.id.txt_version)).setText("v" + "2.71.2");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver was already unregistered in onPause, so this only drops the reference.
        smsReceiver = null;

        // Timers keep ticking after the activity is gone unless cancelled, and their callbacks
        // write to views.
        if (otpCountDown != null)
            otpCountDown.cancel();
        if (resendCountDown != null) {
            resendCountDown.cancel();
            // cancel() skips onFinish, so onFinish is called by hand to put the views into the
            // expired state before teardown.
            resendCountDown.onFinish();
        }

        otpTimerText.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. unregisterReceiver throws for a receiver that
        // is not registered, so the two calls must stay balanced.
        unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);

        // register SMS receiver
        registerReceiver(smsReceiver, smsFilter);

        //Check Connectivity
        checkConnectivity();

        // Realigns the button label and timer text with the field contents when the screen comes
        // back, then attaches the two text watchers. Any exception inside is printed and
        // swallowed.
        try {

            if (mobileNumberEdit.getText().toString().trim()
                    .length() != 10 && (mobileNumberEdit.getText().toString().trim() == null) && otpEdit
                    .getText().toString().trim() == null && otpEdit.getVisibility() == View.GONE && otpEdit.getText().toString().trim().equalsIgnoreCase("")) {
                if (otpCountDown != null)
                    otpCountDown.cancel();
                if (resendCountDown != null) {
                    resendCountDown.cancel();
                    resendCountDown.onFinish();
                }
                actionButton.setText("Get Otp");
                otpEdit.setText("");
                otpEdit.setVisibility(View.GONE);
                otpTimerText.setVisibility(View.GONE);
            } else if (mobileNumberEdit.getText().toString().trim().length() == 10
                    && mobileNumberEdit.getText().toString().trim() != null && otpEdit
                    .getText().toString().trim() != null && otpEdit.getVisibility() == View.VISIBLE && !otpEdit.getText().toString().trim().equalsIgnoreCase("")) {
                // A 10-digit number with a visible, filled OTP field is ready for verification, so
                // the label goes back to Verify OTP and the countdown line is shown.
                otpTimerText.setVisibility(View.VISIBLE);

                actionButton.setText("Verify OTP");

            } else if (mobileNumberEdit.getText().toString().trim().length() == 10
                    && mobileNumberEdit.getText().toString().trim() != null && otpEdit
                    .getText().toString().trim() == null && otpEdit.getVisibility() == View.VISIBLE && otpEdit.getText().toString().trim().equalsIgnoreCase("")) {
                actionButton.setText("Resend Otp");
                otpTimerText.setVisibility(View.VISIBLE);

            }

            // Attached on every onResume, and runs after each edit of the number.
            mobileNumberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a trimmed length of exactly 10 counts as a complete number; 9 or 11
                    // characters fall into the reset branch below.
                    if (s.toString().trim().length() == 10 && s.toString().trim().length() != 0) {
                        // Mobile number has exactly 10 characters
                        if (s.toString().trim().length() == 10 && otpEdit.getVisibility() == View.VISIBLE && otpEdit.getText().toString().equalsIgnoreCase("") && otpEdit.getText().toString().trim().length() == 0) {
                            if (otpCountDown != null)
                                otpCountDown.cancel();

                            if (resendCountDown != null) {
                                resendCountDown.cancel();
                                resendCountDown.onFinish();
                            }
                            actionButton.setText("Resend Otp");
                        }
                    } else {
                        // An incomplete number puts the screen back in its first state: first
                        // timer stopped, label Get Otp, OTP field cleared and hidden, and the
                        // timer text hidden.
                        if (otpCountDown != null)
                            otpCountDown.cancel();
                        if (otpEdit.getVisibility() == View.GONE) {
                            actionButton.setText("Get Otp");
                        } else {
                            actionButton.setText("Get Otp");
                            otpEdit.setText("");
                        }
                        otpEdit.setVisibility(View.GONE);
                        otpTimerText.setVisibility(View.GONE);
                    }
                }
            });

            // Attached together with the number watcher on every onResume.
            otpEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Both branches show the timer text, so with a complete number any edit of the
                    // code, including clearing it, makes the countdown line visible.
                    if (s.toString().equals("") && mobileNumberEdit.getText().toString().trim().length() == 10) {
                        otpTimerText.setVisibility(View.VISIBLE);
                    } else if (!s.toString().equals("") && mobileNumberEdit.getText().toString().trim().length() == 10) {
                        otpTimerText.setVisibility(View.VISIBLE);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Must run before anything touches the views or sessionManager; onCreate calls it after the
     * SMS setup and before writing to the preference store.
     */
    private void bindViews() {
        //bind views
        mobileNumberEdit = findViewById(R.id.edt_usermobile);
        otpEdit = findViewById(R.id.edt_otp);
        actionButton = findViewById(R.id.btn_login);
        noInternetText = findViewById(R.id.txt_noInternet);
        otpTimerText = findViewById(R.id.otptext_Viewinsecond);
        scrollView = findViewById(R.id.scrollView);
        // The screen starts in the Get OTP state, with no offline text and no OTP field until a
        // request succeeds.
        noInternetText.setVisibility(View.GONE);
        otpEdit.setVisibility(View.GONE);
        // sessionManager supplies the server URLs used by the three requests, and deviceInfo
        // supplies the device id they send.
        sessionManager = new PreferenceStore(this);
        deviceInfo = new ServerMessageBuilder(this);

        //register request otp button
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmit();
            }
        });

    }

    /**
     * Checks the label and field state and takes the first branch that matches. Get OTP with a
     * 10-character number requests a code, Resend OTP resends, and Verify OTP with a non-empty
     * code verifies; the two error branches mark the field that still needs filling. Lengths here
     * are untrimmed, while the request bodies send trimmed text.
     */
    private void handleSubmit() {
        try {
            // Clears the marks from the previous tap so only the current problem is shown.
            mobileNumberEdit.setError(null);
            otpEdit.setError(null);
            // A number that is not 10 characters while the screen is still in the Get OTP state is
            // rejected before any request.
            if (mobileNumberEdit.getText().toString().length() != 10 && otpEdit.getVisibility() == View.GONE && actionButton.getText().toString().equalsIgnoreCase("Get OTP")) {
                mobileNumberEdit.setError("Enter mobile number");
            } else if (otpEdit.getText().toString().length() == 0
                    && mobileNumberEdit.getText().toString() != null && mobileNumberEdit.getText().toString().length() == 10
                    && otpEdit.getVisibility() == View.VISIBLE && actionButton.getText().toString().equalsIgnoreCase("Verify OTP")
                    ) {
                // Verify OTP with an empty code field marks that field instead of sending
                // anything.
                otpEdit.setError("Enter otp");
            } else if (mobileNumberEdit.getText().toString() != null && mobileNumberEdit.getText().toString().length() == 10
                    && actionButton.getText().toString().equalsIgnoreCase("Get OTP") && otpEdit.getVisibility() == View.GONE) {
                // requestOtp only queues the request; the reply arrives later on the main thread.
                requestOtp();
                // The dialog is not tied to the request: a posted runnable dismisses it after a
                // fixed 1500 ms whether or not the reply has come.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                // A transparent window background leaves only the white loading text visible.
                progressDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
                progressDialog.setMessage(Html
                        .fromHtml("<font color='#FFFFFF'>Loading Please wait</font>"));
                progressDialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        progressDialog.dismiss();

                    }
                }, 1500);
            } else if (mobileNumberEdit.getText().toString() != null && mobileNumberEdit.getText().toString().length() == 10
                    && otpEdit.getVisibility() == View.VISIBLE && actionButton.getText().toString().equalsIgnoreCase("Resend OTP")) {
                // Reached when the label reads Resend OTP in any letter case, as set by timer
                // expiry, the number watcher or a blocked reply.
                resendOtp();
                // Shows the same fixed 1500 ms loading dialog as the first request.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
                progressDialog.setMessage(Html
                        .fromHtml("<font color='#FFFFFF'>Loading Please wait</font>"));
                progressDialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        progressDialog.dismiss();

                    }
                }, 1500);
            } else if (otpEdit.getText().toString().length() != 0 && !otpEdit.getText().toString().equalsIgnoreCase("") &&
                    mobileNumberEdit.getText().toString().length() != 0 && otpEdit.getVisibility() == View.VISIBLE && actionButton.getText().toString().equalsIgnoreCase("Verify OTP")
                    && mobileNumberEdit.getText().toString().length() == 10) {
                // The label already reads Verify OTP here, so this keeps it unchanged before the
                // code is sent.
                actionButton.setText("Verify OTP");
                verifyOtp();
            }
        } catch (Exception ex) {
            // An exception is only printed, so the tap then has no further effect.
            ex.printStackTrace();
        }

    }

    /**
     * Shows a long toast; every server message and fallback text reaches the user through here.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the number and device id as JSON and, on a Success reply, applies each data entry to
     * the screen. Failures inside are caught and printed, and any view changes made before the
     * failure stay in place.
     */
    public void requestOtp() {
        try {
            JSONObject params = new JSONObject();
            params.put("MobileNo", mobileNumberEdit.getText().toString().trim());
            params.put("IMEINo", deviceInfo.getDeviceId());
            // Logs the constant URL, while the request itself goes to whatever serverUrl returns
            // for OTPURL.
            Log.e("otp_url", "---->" + ApiConstants.requestOtpUrl);
            Log.e("otp_request", "---->" + params.toString());

            // POST with the JSON body. Volley runs these listeners on the main thread, so they can
            // change views directly.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, sessionManager.serverUrl("OTPURL", ApiConstants.requestOtpUrl), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("otp_response", "---->" + response.toString());
                            try {
                                if (response.toString().equalsIgnoreCase("") && response == null) {
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                    return;
                                }
                                // optString yields "" for a missing Success key, so only a Success
                                // value of "true" in any letter case takes this path; anything
                                // else falls to the top-level toast.
                                if (response.optString("Success").equalsIgnoreCase("true")) {
                                    // getJSONArray throws if data is missing or is not an array;
                                    // the outer catch prints it and nothing on screen changes.
                                    JSONArray dataArray = response.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);

                                        // An entry with is_gommt true shows the update dialog
                                        // instead of handling the code.
                                        if (data.optBoolean("is_gommt")) {
                                            showUpdateRequired();
                                        }
                                        else if (data.optString("status").equalsIgnoreCase("true")) {
                                            otpTimerText.setVisibility(View.VISIBLE);
                                            showToast(data.optString("Response"));
                                            // Integer.parseInt throws on a missing or non-numeric
                                            // OTPExpired. By then the timer text and toast are
                                            // already shown, but the field lock, OTP field and
                                            // timer below are skipped, and the outer catch prints
                                            // the exception.
                                            expirySeconds = Integer.parseInt(data.optString("OTPExpired"));
                                            // Disabling the number field stops the user from
                                            // editing it, so typing cannot reach the number
                                            // watcher's reset branch while a code is pending.
                                            mobileNumberEdit.setEnabled(false);
                                            mobileNumberEdit.setCursorVisible(false);
                                            mobileNumberEdit.setClickable(false);
                                            actionButton.setText("Verify OTP");
                                            otpEdit.setVisibility(View.VISIBLE);
                                            // The duration is expirySeconds * timerMultiplier ms
                                            // with one tick per second. OTPExpired "120" gives
                                            // 120000 ms, but after the first expiry
                                            // timerMultiplier is 0 and this timer finishes at
                                            // once.
                                            otpCountDown = new CountDownTimer(expirySeconds * timerMultiplier, 1000) {
                                                @Override
                                                public void onTick(long l) {

                                                    // Splits the remaining milliseconds into minutes
                                                    // within the hour and seconds within the minute for
                                                    // the otp_message string. For l = 95000 that is 1 -
                                                    // 0 = 1 minute and 95 - 60 = 35 seconds.
                                                    otpTimerText.setText(getString(R.string.otp_message,
                                                            "" + (TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))),
                                                            "" + (TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)))
                                                            ));
                                                }

                                                @Override
                                                public void onFinish() {
                                                    // Expiry keeps the number locked and switches the
                                                    // label to Resend Otp, which handleSubmit routes to
                                                    // resendOtp. Zeroing timerMultiplier gives any later
                                                    // requestOtp timer zero length.
                                                    firstTimerFinished = true;
                                                    timerMultiplier = 0;
                                                    mobileNumberEdit.setEnabled(false);
                                                    mobileNumberEdit.setCursorVisible(false);
                                                    mobileNumberEdit.setClickable(false);
                                                    actionButton.setText("Resend Otp");
                                                    otpTimerText.setText("OTP Expired...Click Resend to get new OTP..!");
                                                }
                                            };
                                            otpCountDown.start();

                                            if (mobileNumberEdit.getText().toString()
                                                    .length() == 10 && mobileNumberEdit.getText().toString() != null &&
                                                    otpEdit.getText().toString() == null && otpEdit.getText().toString()
                                                    .equalsIgnoreCase("")) {
                                                otpEdit.setVisibility(View.VISIBLE);
                                                actionButton.setText("Verify OTP");
                                            } else if (mobileNumberEdit.getText().toString().length() == 10 && mobileNumberEdit.getText().toString() != null &&
                                                    otpEdit.getText().toString() != null && !otpEdit.getText().toString().equalsIgnoreCase("")) {
                                                otpEdit.setVisibility(View.VISIBLE);
                                                actionButton.setText("Verify OTP");
                                            }
                                        } else {
                                            // A non-true status is classified by case-sensitive
                                            // substring checks on both the Response and response
                                            // keys. An already-sent reply puts the screen into the
                                            // Verify OTP state without starting a new timer.
                                            if (data.optString("Response").contains("OTP Already sent to your Registred MobileNo")
                                                    || data.optString("Response").contains("OTP Already sent")
                                                    || data.optString("Response").contains("OTP Already sent to your Registred MobileNo!,please wait for 120 sec")
                                                    || data.optString("Response").contains("60 sec")
                                                    || data.optString("Response").contains("120 sec")
                                                    || data.optString("response").contains("OTP Already sent to your Registred MobileNo")
                                                    || data.optString("response").contains("OTP Already sent")
                                                    || data.optString("response").contains("OTP Already sent to your Registred MobileNo!,please wait for 120 sec")
                                                    || data.optString("response").contains("60 sec")
                                                    || data.optString("response").contains("120 sec")) {
                                                otpTimerText.setVisibility(View.VISIBLE);
                                                mobileNumberEdit.setEnabled(false);
                                                mobileNumberEdit.setCursorVisible(false);
                                                mobileNumberEdit.setClickable(false);
                                                actionButton.setText("Verify OTP");
                                                otpEdit.setVisibility(View.VISIBLE);
                                            } else if (data.optString("Response").contains("Your are blocked please contact admin")
                                                    || data.optString("Response").contains("Your are blocked")
                                                    || data.optString("Response").contains("please contact admin")
                                                    || data.optString("response").contains("Your are blocked please contact admin")) {
                                                // A blocked reply stops both timers and runs their
                                                // onFinish by hand, which writes the expired message
                                                // and sets timerMultiplier to 0; the label then
                                                // reads Resend OTP.
                                                if (resendCountDown != null) {
                                                    resendCountDown.cancel();
                                                    resendCountDown.onFinish();
                                                }

                                                if (otpCountDown != null) {
                                                    otpCountDown.cancel();
                                                    otpCountDown.onFinish();
                                                }

                                                actionButton.setText("Resend OTP");
                                                otpTimerText.setVisibility(View.VISIBLE);
                                            } else if (mobileNumberEdit.getText().toString().trim().length() == 10 && mobileNumberEdit.getText().toString().trim()
                                                    .length() >= 10 &&
                                                    otpEdit.getText().toString().trim() == null
                                                    && otpEdit.getVisibility() == View.GONE && otpEdit.getText().toString().trim().length() == 0) {

                                                if (resendCountDown != null) {
                                                    resendCountDown.cancel();
                                                    resendCountDown.onFinish();
                                                }

                                                if (otpCountDown != null) {
                                                    otpCountDown.cancel();
                                                    otpCountDown.onFinish();
                                                }
                                            } else if (mobileNumberEdit.getText().toString().trim().length() == 10 && mobileNumberEdit.getText().toString().trim()
                                                    .length() >= 10 &&
                                                    otpEdit.getText().toString().trim() == null
                                                    && otpEdit.getVisibility() == View.VISIBLE && otpEdit.getText().toString().trim().length() == 0) {

                                                if (otpCountDown != null)
                                                    otpCountDown.cancel();

                                                if (resendCountDown != null)
                                                    resendCountDown.cancel();

                                                otpTimerText.setText(data.optString("Response"));
                                                otpTimerText.setVisibility(View.VISIBLE);
                                                mobileNumberEdit.setEnabled(false);
                                                mobileNumberEdit.setCursorVisible(false);
                                                mobileNumberEdit.setClickable(false);
                                                actionButton.setText("Verify OTP");
                                                otpEdit.setVisibility(View.VISIBLE);

                                            }
                                            // Whichever branch ran, one toast follows, taken from
                                            // the first key present among error, message, Response
                                            // and response. If none is present, the timer text is
                                            // hidden and a generic message is shown.
                                            if (data.has("error")) {
                                                showToast(data.optString("error"));
                                            } else if (data.has("message")) {
                                                showToast(data.optString("message"));
                                            } else if (data.has("Response")) {
                                                showToast(data.optString("Response"));
                                            } else if (data.has("response")) {
                                                showToast(data.optString("response"));
                                            } else {
                                                otpTimerText.setVisibility(View.GONE);
                                                showToast("Unable to process  request");
                                            }
                                        }
                                    }
                                } else {
                                    // A reply without Success "true" only toasts its error or
                                    // message field, or a generic text, and leaves the screen
                                    // unchanged.
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                }
                            } catch (Exception ex) {
                                // A malformed reply is printed here, and the screen keeps whatever
                                // changes were made before the exception.
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network, timeout and HTTP errors all end in the same generic toast. The
                    // screen state is untouched, so the user can tap again.
                    showToast("Unable to process request");
                }

            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerParams = new HashMap<String, String>();
                    headerParams.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    headerParams.put("Content-Type", "application/json; charset=utf-8");
                    return headerParams;
                }
            };

            // A new request queue is created for this call and the request is added to it.
            Volley.newRequestQueue(MobileVerificationOtpActivity.this).add(jsonRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hits the same endpoint with the same body as requestOtp, but times the result with
     * resendCountDown, whose multiplier stays 1000 so it always runs its full length. Unlike
     * requestOtp it has no is_gommt check, and its fallback toast leaves the timer text visible.
     */
    public void resendOtp() {
        try {
            JSONObject params = new JSONObject();
            params.put("MobileNo", mobileNumberEdit.getText().toString().trim());
            params.put("IMEINo", deviceInfo.getDeviceId());
            Log.e("otp_url", "---->" + ApiConstants.requestOtpUrl);
            Log.e("otp_request", "---->" + params.toString());

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, sessionManager.serverUrl("OTPURL", ApiConstants.requestOtpUrl), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("otp_response", "---->" + response.toString());
                            try {
                                if (response.toString().equalsIgnoreCase("") && response == null) {
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                    return;
                                }
                                if (response.optString("Success").equalsIgnoreCase("true")) {
                                    JSONArray dataArray = response.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);

                                        if (data.optString("status").equalsIgnoreCase("true")) {

                                            // The first timer is stopped so its ticks and expiry
                                            // no longer write to the shared timer text.
                                            if (otpCountDown != null)
                                                otpCountDown.cancel();

                                            // Same parse rule as in requestOtp: a missing
                                            // OTPExpired throws, and the outer catch prints it
                                            // before the new timer or any view change.
                                            expirySeconds = Integer.parseInt(data.optString("OTPExpired"));
                                            // OTPExpired "60" gives 60 * 1000 = 60000 ms, ticking
                                            // once per second.
                                            resendCountDown = new CountDownTimer(expirySeconds * resendTimerMultiplier, 1000) {
                                                @Override
                                                public void onTick(long l) {

                                                    // Cancelling the first timer on every tick keeps it
                                                    // from writing to the timer text while the resend
                                                    // countdown is shown.
                                                    if (otpCountDown != null)
                                                        otpCountDown.cancel();

                                                    otpTimerText.setText(getString(R.string.otp_message,
                                                            "" + (TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l))),
                                                            "" + (TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)))
                                                            ));
                                                }

                                                @Override
                                                public void onFinish() {
                                                    // Expiry mirrors the first timer: number stays
                                                    // locked, label Resend Otp and the expired message
                                                    // shown, but timerMultiplier is left as it is.
                                                    secondTimerFinished = true;
                                                    if (otpCountDown != null)
                                                        otpCountDown.cancel();
                                                    mobileNumberEdit.setEnabled(false);
                                                    mobileNumberEdit.setCursorVisible(false);
                                                    mobileNumberEdit.setClickable(false);
                                                    actionButton.setText("Resend Otp");
                                                    otpTimerText.setText("OTP Expired...Click Resend to get new OTP..!");
                                                }
                                            };
                                            // The timer starts before the views switch to the
                                            // Verify OTP state and before the server's Response is
                                            // toasted.
                                            resendCountDown.start();
                                            otpTimerText.setVisibility(View.VISIBLE);
                                            showToast(data.optString("Response"));
                                            mobileNumberEdit.setEnabled(false);
                                            mobileNumberEdit.setCursorVisible(false);
                                            mobileNumberEdit.setClickable(false);
                                            actionButton.setText("Verify OTP");
                                            otpEdit.setVisibility(View.VISIBLE);

                                            if (mobileNumberEdit.getText().toString()
                                                    .length() == 10 && mobileNumberEdit.getText().toString() != null
                                                    && otpEdit.getText().toString() != null && !otpEdit.getText().toString().equalsIgnoreCase("")) {
                                                otpEdit.setVisibility(View.VISIBLE);
                                                actionButton.setText("Verify OTP");
                                            }
                                        } else {
                                            // Same already-sent, blocked and fallback
                                            // classification as in requestOtp, using
                                            // case-sensitive checks on the Response and response
                                            // keys.
                                            if (data.optString("Response").contains("OTP Already sent to your Registred MobileNo")
                                                    || data.optString("Response").contains("OTP Already sent")
                                                    || data.optString("Response").contains("OTP Already sent to your Registred MobileNo!,please wait for 120 sec")
                                                    || data.optString("Response").contains("60 sec")
                                                    || data.optString("Response").contains("120 sec")
                                                    || data.optString("response").contains("OTP Already sent to your Registred MobileNo")
                                                    || data.optString("response").contains("OTP Already sent")
                                                    || data.optString("response").contains("OTP Already sent to your Registred MobileNo!,please wait for 120 sec")
                                                    || data.optString("response").contains("60 sec")
                                                    || data.optString("response").contains("120 sec")) {

                                                otpTimerText.setVisibility(View.VISIBLE);
                                                mobileNumberEdit.setEnabled(false);
                                                mobileNumberEdit.setCursorVisible(false);
                                                mobileNumberEdit.setClickable(false);
                                                actionButton.setText("Verify OTP");
                                                otpEdit.setVisibility(View.VISIBLE);
                                            } else if (data.optString("Response").contains("Your are blocked please contact admin")
                                                    || data.optString("Response").contains("Your are blocked")
                                                    || data.optString("Response").contains("please contact admin")
                                                    || data.optString("response").contains("Your are blocked please contact admin")) {
                                                // Blocked: both timers are stopped and their expiry
                                                // callbacks run by hand, then the label is set to
                                                // Resend OTP.
                                                if (resendCountDown != null) {
                                                    resendCountDown.cancel();
                                                    resendCountDown.onFinish();
                                                }

                                                if (otpCountDown != null) {
                                                    otpCountDown.cancel();
                                                    otpCountDown.onFinish();
                                                }

                                                actionButton.setText("Resend OTP");
                                                otpTimerText.setVisibility(View.VISIBLE);
                                            } else if (mobileNumberEdit.getText().toString().trim().length() == 10 && mobileNumberEdit.getText().toString().trim()
                                                    .length() >= 10 &&
                                                    otpEdit.getText().toString().trim() == null
                                                    && otpEdit.getVisibility() == View.GONE && otpEdit.getText().toString().trim().length() == 0) {
                                                if (resendCountDown != null) {

                                                    resendCountDown.cancel();
                                                    resendCountDown.onFinish();
                                                }

                                                if (otpCountDown != null) {

                                                    otpCountDown.cancel();
                                                    otpCountDown.onFinish();
                                                }
                                                otpTimerText.setVisibility(View.GONE);

                                            } else if (mobileNumberEdit.getText().toString().trim().length() == 10 && mobileNumberEdit.getText().toString().trim()
                                                    .length() >= 10 &&
                                                    otpEdit.getText().toString().trim() == null
                                                    && otpEdit.getVisibility() == View.VISIBLE && otpEdit.getText().toString().trim().length() == 0) {

                                                if (otpCountDown != null)
                                                    otpCountDown.cancel();
                                                if (resendCountDown != null)
                                                    resendCountDown.cancel();


                                                otpTimerText.setText(data.optString("Response"));
                                                otpTimerText.setVisibility(View.VISIBLE);
                                                mobileNumberEdit.setEnabled(false);
                                                mobileNumberEdit.setCursorVisible(false);
                                                mobileNumberEdit.setClickable(false);
                                                actionButton.setText("Verify OTP");
                                                otpEdit.setVisibility(View.VISIBLE);

                                            }

                                            // One toast per entry, from the first key present
                                            // among error, message, Response and response.
                                            if (data.has("error")) {
                                                showToast(data.optString("error"));

                                            } else if (data.has("message")) {
                                                showToast(data.optString("message"));
                                            } else if (data.has("Response")) {
                                                showToast(data.optString("Response"));
                                            } else if (data.has("response")) {
                                                showToast(data.optString("response"));
                                            } else {
                                                showToast("Unable to process  request");
                                            }
                                        }
                                    }
                                } else {
                                    // Non-success replies only toast the top-level error or
                                    // message field, or a generic text.
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error gives the generic toast and leaves the screen as it was.
                    showToast("Unable to process request");
                }

            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // The later put replaces the form content type, so only the JSON one is sent.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            Volley.newRequestQueue(MobileVerificationOtpActivity.this).add(jsonRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Sends the number, device id and typed code to the verify endpoint. A true status cancels
     * both timers and hands over to LoginActivity, an expired reply switches the screen to the
     * resend state, and a blocked reply stops the timers.
     */
    private void verifyOtp() {
        try {

            JSONObject params = new JSONObject();
            params.put("MobileNo", mobileNumberEdit.getText().toString().trim());
            params.put("IMEINo", deviceInfo.getDeviceId());
            // The code is trimmed here, while handleSubmit checked the untrimmed length, so a code
            // of only spaces is sent as an empty string.
            params.put("OTP", otpEdit.getText().toString().trim());
            Log.e("otp_url", "---->" + ApiConstants.verifyOtpUrl);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, sessionManager.serverUrl("OTPURL", ApiConstants.verifyOtpUrl), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("otp_response", "---->" + response.toString());
                            try {
                                if (response.toString().equalsIgnoreCase("") && response == null) {
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                    return;
                                }
                                if (response.optString("Success").equalsIgnoreCase("true")) {
                                    JSONArray dataArray = response.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);
                                        // A true status ends verification: timers are cancelled so
                                        // no callback writes to a finishing activity's views,
                                        // LoginActivity starts with the trimmed number under
                                        // "mobile", and finish() removes this screen from the back
                                        // stack.
                                        if (data.optString("status").equalsIgnoreCase("true")) {
                                            if (otpCountDown != null)
                                                otpCountDown.cancel();
                                            if (resendCountDown != null)
                                                resendCountDown.cancel();
                                            showToast(data.optString("Response"));
                                            Intent loginIntent = new Intent(MobileVerificationOtpActivity.this, LoginActivity.class);
                                            loginIntent.putExtra("mobile",mobileNumberEdit.getText().toString().trim());
                                            startActivity(loginIntent);
                                            finish();

                                        } else if (data.optString("Response").contains("OTP Expired") || data.optString("response").contains("OTP Expired") ||
                                                data.optString("Response").contains("Expired") || data.optString("response").contains("Expired")) {
                                            // Any Response or response containing Expired
                                            // (case-sensitive) lands here. The resend timer's
                                            // onFinish is run by hand but the first timer is only
                                            // cancelled, and then the Resend Otp state and the
                                            // expired message are set explicitly.
                                            if (otpCountDown != null)
                                                otpCountDown.cancel();

                                            if (resendCountDown != null) {
                                                resendCountDown.cancel();
                                                resendCountDown.onFinish();
                                            }
                                            mobileNumberEdit.setEnabled(false);
                                            mobileNumberEdit.setCursorVisible(false);
                                            mobileNumberEdit.setClickable(false);
                                            actionButton.setText("Resend Otp");
                                            otpTimerText.setText("OTP Expired...Click Resend to get new OTP..!");
                                            otpTimerText.setVisibility(View.VISIBLE);
                                            // The toast comes from the first key present among
                                            // error, message, Response and response.
                                            if (data.has("error")) {
                                                showToast(data.optString("error"));
                                            } else if (data.has("message")) {
                                                showToast(data.optString("message"));
                                            } else if (data.has("Response")) {
                                                showToast(data.optString("Response"));
                                            } else if (data.has("response")) {
                                                showToast(data.optString("response"));
                                            } else {
                                                showToast("Unable to process  request");
                                            }
                                        } else if (data.optString("Response").contains("Your are blocked please contact admin")
                                                || data.optString("Response").contains("Your are blocked")
                                                || data.optString("Response").contains("please contact admin")
                                                || data.optString("response").contains("Your are blocked please contact admin")) {
                                            // Blocked: both timers are stopped with their expiry
                                            // callbacks run, then the label becomes Resend OTP.
                                            if (resendCountDown != null) {
                                                resendCountDown.cancel();
                                                resendCountDown.onFinish();
                                            }

                                            if (otpCountDown != null) {
                                                otpCountDown.cancel();
                                                otpCountDown.onFinish();
                                            }

                                            actionButton.setText("Resend OTP");
                                            otpTimerText.setVisibility(View.VISIBLE);
                                            if (data.has("error")) {
                                                showToast(data.optString("error"));
                                            } else if (data.has("message")) {
                                                showToast(data.optString("message"));
                                            } else if (data.has("Response")) {
                                                showToast(data.optString("Response"));
                                            } else if (data.has("response")) {
                                                showToast(data.optString("response"));
                                            } else {
                                                showToast("Unable to process  request");
                                            }
                                        } else {
                                            // Any other non-true status only toasts and leaves the
                                            // screen in its current state.
                                            if (data.has("error")) {
                                                showToast(data.optString("error"));
                                            } else if (data.has("message")) {
                                                showToast(data.optString("message"));
                                            } else if (data.has("Response")) {
                                                showToast(data.optString("Response"));
                                            } else if (data.has("response")) {
                                                showToast(data.optString("response"));
                                            } else {
                                                showToast("Unable to process  request");
                                            }
                                        }
                                    }
                                } else {
                                    // Unlike the two request methods, a non-success reply here
                                    // also falls back to a top-level Response key.
                                    if (response.has("error")) {
                                        showToast(response.optString("error"));
                                    } else if (response.has("message")) {
                                        showToast(response.optString("message"));
                                    } else if (response.has("Response")) {
                                        showToast(response.optString("Response"));
                                    } else {
                                        showToast("Unable to process  request");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error is logged before the generic toast, and the screen stays as it
                    // was.
                    Log.e("error", "" + error);
                    showToast("Unable to process request");
                }

            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerParams = new HashMap<String, String>();
                    // Only the JSON content type is set for this request.
                    headerParams.put("Content-Type", "application/json; charset=utf-8");
                    return headerParams;
                }
            };

            // A new request queue is created for this call and the request is added to it.
            Volley.newRequestQueue(MobileVerificationOtpActivity.this).add(jsonRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * check Connectivity
     */
    private void checkConnectivity() {
        try {

            // Reads the current state once so the snackbar is correct on resume; later changes
            // arrive through onConnectivityChanged.
            boolean isConnected = ConnectivityReceiver.isConnected(this);
            showConnectivitySnackbar(isConnected);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerSmsRetriever() {
        // The action string is SmsRetriever.SMS_RETRIEVED_ACTION, the broadcast sent by the SMS
        // Retriever client started in startSmsListener.
        smsFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        smsReceiver = new SmsBroadcastReceiver();
        // Writes the extracted code and then runs handleSubmit, which acts on the current label as
        // if the button were tapped. The code is verified only when the label reads Verify OTP and
        // the OTP field is visible.
        smsReceiver.setOtpListener(otp -> {
            otpEdit.setText(otp);
            handleSubmit();
        });

    }

    private void startSmsListener() {
        // Starts the SMS Retriever client; a matching message later arrives as the broadcast
        // handled by smsReceiver.
        SmsRetriever.getClient(this).startSmsRetriever();
    }

    /**
     * Shown when a requestOtp entry has is_gommt true. Update opens the store page and finishes
     * this screen, and the other button uses DismissUpdateListener.INSTANCE.
     */
    private void showUpdateRequired() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please update the app to new version to continue.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl("https://play.google.com/store/apps/details?id=com.example.fleetdriver");
                        finish();
                    }
                }).setNegativeButton("No, thanks", DismissUpdateListener.INSTANCE).create();
        alertDialog.show();
        // Called after show(), so the back key can close this dialog.
        alertDialog.setCancelable(true);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK opens the URL handler in its own task, separate from this
        // activity's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * show or hide the no-internet snackbar
     *
     * @param isConnected whether the device is online
     */
    private void showConnectivitySnackbar(boolean isConnected) {
        // Online: any snackbar is dismissed and dropped so a later offline call starts fresh; with
        // no snackbar, nothing happens.
        if (isConnected) {
            if (snackbar != null) {
                if (snackbar.isShown())
                    snackbar.dismiss();
                snackbar = null;
            }

        } else {
            // Offline: an indefinite snackbar on the scroll view stays until a connected call
            // dismisses it, and each offline call builds a new one with red text at size 17.
            snackbar = Snackbar.make(scrollView, "Device Not connected to internet", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            textView.setTextSize(17);
            snackbar.show();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        showConnectivitySnackbar(isConnected);
    }

    @Override
    public void showForceUpdate(String playStoreLink) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                openUrl(playStoreLink);
                                finish();
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).create();
        alertDialog.show();
        alertDialog.setCancelable(false);
    }
}
