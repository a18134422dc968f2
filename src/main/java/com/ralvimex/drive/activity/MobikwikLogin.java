/*
 * Runs a wallet sign-in chain and then the driver login, each step started from the previous
 * step's response callback. A stored token goes straight to a balance check. Otherwise the
 * existing-user check leads to an OTP, and the entered OTP is exchanged for a token. That token is
 * regenerated and stored, and then either a wallet is created or the balance is read before
 * loginDriver posts the login. Every wallet call is a GET whose query ends in a checksum, the hex
 * HMAC-SHA256 of quoted fields. Requests share the msgCode, signingString and checksum fields, and
 * noWalletAccount carries the existing-user result to the token step.
 */
package com.ralvimex.drive.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.services.TrackingService;
import com.ralvimex.drive.utilities.ErrorLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import core.base.app.network.ResponseCallback;
import app.aldetec.DriveDatabase;
import app.aldetec.OneSignalRegistrar;
import app.aldetec.ServerMessageBuilder;
import app.models.ShiftBean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MobikwikLogin extends Activity {
    String secretKey;
    String merchantId;
    String merchantName;
    /**
     * Scratch values for the request being built. Each wallet request except createWalletUser
     * overwrites msgCode, signingString and checksum, so they hold only the most recent request's
     * values.
     */
    String checksum;
    String msgCode;
    String mobileNumber, signingString;
    EditText otpEditText;
    PreferenceStore prefs;
    ServerMessageBuilder sessionHelper;
    TextView resendOtpView;
    /**
     * Sent with the OTP and token generation requests and signed as part of them; tokenType also
     * goes into the token regeneration request.
     */
    String amount = "20000", tokenType = "1";
    TextView mobileView;
    /**
     * Set by the existing-user check when the cell has no wallet, and read in
     * handleTokenAuthResponse to create a wallet instead of fetching the balance.
     */
    boolean noWalletAccount = false;

    /**
     * Exchanges the token from the OTP step for the one that gets stored. It is signed with its
     * own secret key resource and, unlike the balance request, adds tokenType as the last signed
     * field.
     */
    private void requestTokenRegenerate(String authToken) {
        msgCode = "507";
        String secretKeyTokenRegenerate = this.getResources().getString(R.string.secret_key_regenerate);
        signingString = joinSigningFields(mobileNumber, merchantName, merchantId, msgCode, authToken, tokenType);
        checksum = hmacSha256Hex(signingString, secretKeyTokenRegenerate);
        // The string returned here must end where query parameters can start, because cell= is
        // appended to it with no separator; the same holds for every wallet request below.
        String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.tokenregenerate));
        url = url + "cell=" + mobileNumber + "&token=" + authToken + "&tokentype=" + tokenType + "&msgcode=" + msgCode + "&mid=" + merchantId + "&merchantname=" + merchantName + "&checksum=" + checksum;
        ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                handleTokenAuthResponse(responseObject);
            }

            @Override
            public void onFailure(String message) {
                // On failure the chain stops after the toast, and nothing retries the request.
                showToast(message);
            }

        });
        requester.executeFetch(url);

    }

    private void showToast(String message) {
        Toast.makeText(MobikwikLogin.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the driver login built from the vehicle, mobile, vendor and job type in preferences,
     * together with the stored wallet token, so it has to run after a token has been saved under
     * Token.
     */
    private void loginDriver() {
        try {
            String vehNo = prefs.getValue("VEHICLENO");
            String dMobile = prefs.getValue("DRIVERMOBILE");
            String vendorCode = prefs.getValue("VENDORNAME");
            String jobType = prefs.getString("JOBTYPE");
            JSONObject payload = new JSONObject();
            payload.put("loginCMD", new ServerMessageBuilder(this).buildEmsLogin(vehNo, dMobile, vendorCode, jobType));
            payload.put("Token", prefs.getString("Token"));

            ApiRequester requester = new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    handleLoginResponse(responseObject);
                }

                @Override
                public void onFailure(String message) {
                    showToast(message);
                }
            });
            // The response goes to handleLoginResponse; a JSON error while building the payload is
            // only printed, and no request is sent.
            requester.postJson("DriverLoginV2", payload);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes the HMAC-SHA256 of the signing string keyed by secretKey, both taken as
     * platform-default-charset bytes. Each of the 32 digest bytes is written as two lowercase hex
     * digits, so a result is 64 characters long. Negative bytes format as unsigned, so -1 becomes
     * ff. Any exception, such as a null key, yields null.
     */
    public static String hmacSha256Hex(String signingString, String secretKey) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] digest = sha256_HMAC.doFinal(signingString.getBytes());
            String encodedToken = new String(digest);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Concatenates the non-empty fields, each wrapped in single quotes
    public static String joinSigningFields(String... fields) {
        // Example: the fields a, null, an empty string and b give 'a''b'. There is no separator
        // between quoted fields, and skipped fields leave no trace in what is signed.
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (field == null || "".equals(field)) {
                continue;
            }
            sb.append("'").append(field).append("'");
        }
        return sb.toString();
    }

    /**
     * Views are bound before mobileView is filled, and preferences and merchant settings are
     * loaded before any request is signed, because every request reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobikwik_login);
        //bind views
        bindViews();
        prefs = new PreferenceStore(this);
        sessionHelper = new ServerMessageBuilder(this);
        mobileNumber = prefs.getValue("DRIVERMOBILE");
        mobileView.setText(mobileNumber);
        //load merchant credentials from resources
        loadConfig();
        // A stored token longer than five characters counts as an existing session, so only the
        // balance is checked; anything shorter starts from the existing-user check.
        if (prefs.getString("Token").length() > 5) {
            requestUserBalance(prefs.getString("Token"));
        } else {
            checkExistingUser();//start mobikwik login process
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Signed over mobile, merchant name, merchant id, msgCode and token; a non-success reply
     * restarts the OTP flow from handleBalanceResponse.
     */
    private void requestUserBalance(String authToken) {
        try {
            msgCode = "501";
            signingString = joinSigningFields(mobileNumber, merchantName, merchantId, msgCode, authToken);
            checksum = hmacSha256Hex(signingString, secretKey);
            String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.userbalance));
            url = url + "cell=" + mobileNumber + "&token=" + authToken + "&msgcode=" + msgCode + "&mid=" + merchantId + "&merchantname=" + merchantName + "&checksum=" + checksum;
            ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject responseObject) {
                    handleBalanceResponse(responseObject);
                }

                @Override
                public void onFailure(String message) {
                    showToast(message);
                }

            });
            requester.executeFetch(url);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First step for a phone without a stored token. Unlike the other requests, it signs the
     * action name before the cell number, and the action text in the URL matches the signed one.
     */
    private void checkExistingUser() {
        msgCode = "500";
        String action = "existingusercheck";
        signingString = joinSigningFields(action, mobileNumber, merchantName, merchantId, msgCode);
        checksum = hmacSha256Hex(signingString, secretKey);
        String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.checkUserLogin));
        url = url + "cell=" + mobileNumber + "&msgcode=" + msgCode + "&action=existingusercheck&mid=" + merchantId + "&merchantname=" + merchantName + "&checksum=" + checksum;
        ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                handleExistingUserResponse(responseObject);
            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }

        });
        requester.executeFetch(url);
    }

    /**
     * Keeps its checksum in a local and passes the message code as a literal. The shared msgCode,
     * signingString and checksum fields therefore still hold the regeneration request's values
     * afterwards.
     */
    private void createWalletUser(String authToken) {
        String walletChecksum = hmacSha256Hex(joinSigningFields(mobileNumber, merchantName, merchantId, "502", authToken), secretKey);
        String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.createwalletuser));
        url = url + "cell=" + mobileNumber + "&token=" + authToken + "&msgcode=" + "502" + "&mid=" + merchantId + "&merchantname=" + merchantName + "&checksum=" + walletChecksum;
        ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                handleWalletCreatedResponse(responseObject);
            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }

        });
        requester.executeFetch(url);
    }

    /**
     * Asks for an OTP for the driver's cell. It signs with a separate merchant name resource and
     * starts the signed fields with amount. It is reached from the existing-user check, a failed
     * balance check and the resend link.
     */
    private void generateOtp() {

        String merchantnameGenerateOtp = this.getResources().getString(R.string.merchantname_generateOtp);
        msgCode = "504";
        signingString = joinSigningFields(amount, mobileNumber, merchantnameGenerateOtp, merchantId, msgCode, tokenType);
        checksum = hmacSha256Hex(signingString, secretKey);
        String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.otpgenerate));
        url = url + "amount=" + amount + "&cell=" + mobileNumber + "&tokentype=" + tokenType + "&msgcode=" + msgCode + "&mid=" + merchantId + "&merchantname=" + merchantnameGenerateOtp + "&checksum=" + checksum;
        ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                handleOtpResponse(responseObject);
            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }

        });
        requester.executeFetch(url);
    }

    /**
     * Signs and sends the OTP the click handler passes, trimmed of surrounding spaces.
     */
    private void generateToken(String enteredOtp) {
        // The signed fields run amount, mobile, merchant name, merchant id, msgCode, OTP,
        // tokenType, while the URL lists them in another order; only the signed order affects the
        // checksum.
        msgCode = "507";
        signingString = joinSigningFields(amount, mobileNumber, merchantName, merchantId, msgCode, enteredOtp, tokenType);
        checksum = hmacSha256Hex(signingString, secretKey);
        String url = prefs.serverUrl("WALLETURL", this.getResources().getString(R.string.tokengenerate));
        url = url + "cell=" + mobileNumber + "&amount=" + amount + "&otp=" + enteredOtp + "&tokentype=" + tokenType + "&msgcode=" + msgCode + "&mid=" + merchantId + "&merchantname=" + merchantName + "&checksum=" + checksum;
        ApiRequester requester = new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                handleTokenResponse(responseObject);
            }

            @Override
            public void onFailure(String message) {
                showToast(message);
            }

        });
        requester.executeFetch(url);
    }

    /**
     * Reads the merchant id, the merchant name and the default secret key from string resources;
     * this must run before any request is signed, as onCreate ensures.
     */
    private void loadConfig() {

        String baseUrl = getResources().getString(R.string.baseUrl);
        secretKey = this.getResources().getString(R.string.secret_key);
        merchantId = this.getResources().getString(R.string.mid);
        merchantName = this.getResources().getString(R.string.merchantname);

    }

    /**
     * Looks up the three views and wires the verify and resend actions; the ids must exist in
     * activity_mobikwik_login, which onCreate sets first.
     */
    private void bindViews() {
        resendOtpView = (TextView) findViewById(R.id.txt_resendotp);
        otpEditText = (EditText) findViewById(R.id.edttext_otp);
        mobileView = (TextView) findViewById(R.id.txt_mobileno);
        //On VerifyButton Click

        findViewById(R.id.rl_verifybutton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, so it shows Invalid Otp without sending
                // anything.
                if (otpEditText.getText().toString().trim().length() > 0) {
                    generateToken(otpEditText.getText().toString().trim());
                } else {
                    Toast.makeText(MobikwikLogin.this, "Invalid Otp", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Resend otp button click
        resendOtpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resending repeats the OTP request with the same signed fields and leaves
                // noWalletAccount as it was.
                generateOtp();
            }
        });
    }

    /**
     * The status check is a substring match, so any status containing SUCCESS passes. On success
     * the balance string is cached in preferences and the driver login runs. Otherwise, for
     * example when a stored token is refused, the OTP flow restarts.
     */
    private void handleBalanceResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");
            if (statusString.contains("SUCCESS")) {
                prefs.putString("MOBIKWIKBALANCE", responseString.getString("balanceamount"));
                loginDriver();
            } else {
                generateOtp();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new wallet has no balance, so zero is cached before login; a non-success reply ends the
     * chain without any message.
     */
    private void handleWalletCreatedResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");
            if (statusString.contains("SUCCESS")) {
                Toast.makeText(MobikwikLogin.this, responseString.getString("statusdescription"), Toast.LENGTH_LONG).show();
                prefs.putString("MOBIKWIKBALANCE", "0");
                loginDriver();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each of the three checks that matches sends an OTP, and the last two also set
     * noWalletAccount, so that once the OTP is verified a wallet is created rather than the
     * balance read. A reply matching none of them does nothing.
     */
    private void handleExistingUserResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");

            if (statusString.contains("SUCCESS")) {
                //normal user with wallet
                generateOtp();
            }

            String statusCode = responseString.getString("statuscode");
            // Status code 159 and the no-wallet description lead to the same steps; the
            // description is only checked when the code does not match.
            if (statusCode.contains("159")) {
                //create wallet user
                noWalletAccount = true;
                generateOtp();
            } else {
                String statusDesc = responseString.getString("statusdescription");
                if (statusDesc.contains("No Wallet Account is associated with specified cell")) {
                    noWalletAccount = true;
                    generateOtp();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's statusdescription whatever the status; the next step waits for the user
     * to type the OTP and press verify.
     */
    private void handleOtpResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");
            Toast toast_instance;
            if (statusString.contains("SUCCESS")) {
                toast_instance = Toast.makeText(MobikwikLogin.this, responseString.getString("statusdescription"), Toast.LENGTH_LONG);
            } else {
                toast_instance = Toast.makeText(MobikwikLogin.this, responseString.getString("statusdescription"), Toast.LENGTH_LONG);
            }
            toast_instance.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success the returned token is regenerated before being stored; otherwise the server's
     * description is shown and the user can enter the OTP again.
     */
    private void handleTokenResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");
            if (statusString.contains("SUCCESS")) {
                requestTokenRegenerate(responseString.getString("token"));
            } else {
                Toast.makeText(MobikwikLogin.this, responseString.getString("statusdescription"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //final login process
    private void handleLoginResponse(JSONObject responseObject) {
        try {
            // A false Status shows the Response text. A true one starts tracking, saves the login,
            // registers for push if needed and stores the shift before moving on.
            boolean status = responseObject.getBoolean("Status");

            if (status) {
                //Valid shift details so login successful redirect to homepage
                //start the tracking service
                if (!sessionHelper.isServiceRunning(TrackingService.class)) {
                    // From Android O the service has to be started as a foreground service, since
                    // a plain startService from the background can throw there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, TrackingService.class));
                    } else {
                        startService(new Intent(this, TrackingService.class));
                    }
                }
                prefs.saveLoginResponse(responseObject);
                // Push registration runs only while the registered flag in preferences is false;
                // otherwise the saved id is just logged.
                if (!prefs.getBoolean("ISONESIGNALREGISTERED", false)) {
                    OneSignalRegistrar onesignalRegister = new OneSignalRegistrar(this);
                    onesignalRegister.register();
                } else {
                    Log.d("One Signal UserId >>> ", prefs.getString("ONESIGNALID", ""));
                }

                ShiftBean flightBean = new ShiftBean();
                // The shift record starts from the login response's ShiftId and GpsOdometer and
                // the current time. A missing field throws into the catch below with no redirect,
                // after tracking has started and the response was saved.
                flightBean.initialize(responseObject.getString("ShiftId"), responseObject.getString("GpsOdometer"), sessionHelper.getCurrentDateTime());
                DriveDatabase dbHelper = new DriveDatabase(this);
                // The login flag, the push token registration and the move to HomePage all happen
                // only after the shift save completes, whatever its status. This keeps HomePage
                // from opening before the shift record exists.
                dbHelper.saveShiftDetailsAsync(flightBean, new DriveDatabase.ResultCallback<Void>() {
                    @Override
                    public void onResult(boolean status, Void result) {
                        prefs.putBoolean("LOGINSTATUS", true);
                        // A missing FCM token skips the registration send but not the redirect.
                        final String fcmToken = ErrorLogger.getFcmToken();
                        if (fcmToken != null) {
                            GPRSService gprsService = new GPRSService();
                            gprsService.sendToServer(sessionHelper.buildFcmRegistration(fcmToken));
                        }
                        //redirect to homepage
                        Intent homeActivity = new Intent(MobikwikLogin.this, HomePage.class);
                        startActivity(homeActivity);
                        // finish removes this screen, so going back from HomePage does not return
                        // to it.
                        finish();
                    }
                });
            } else {
                showToast(responseObject.getString("Response"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the regenerated token under Token, the key onCreate checks on the next start, then
     * branches on noWalletAccount; a non-success reply stops silently.
     */
    private void handleTokenAuthResponse(JSONObject responseObject) {
        try {
            JSONObject responseString = responseObject.getJSONObject("response");
            String statusString = responseString.getString("status");
            if (statusString.contains("SUCCESS")) {
                String token = responseString.getString("token");
                prefs.putString("Token", token);
                if (noWalletAccount) {
                    //request for wallet creation
                    createWalletUser(token);
                } else {
                    //request for user balance
                    requestUserBalance(token);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
