/*
 * Shows the driver's discounting history, and first obtains a fresh access token by OTP when the
 * stored one is missing or past its expiry. If the token is valid, onCreate loads the history at
 * once. Otherwise it runs sendOtp, then showOtpDialog, then verifyOtp, which stores the new token
 * and expiry in preferences and only then loads the history. Each request puts a seconds-based
 * sent_at value in its URL and sends an x-signature over that same URL string, so the signed
 * string and the requested one must stay identical. Each step also reports its input, output and
 * errors as remote logs through GPRSService.
 */
package com.ralvimex.drive.discounting.DiscountingHistory;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.AppLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.core.shared.ids.ApiConstants;
import app.aldetec.ServerMessageBuilder;
import app.models.DisbursementResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscountHistoryActvity extends AppCompatActivity {

    private PreferenceStore prefs;
    private RecyclerView recyclerView;
    private DiscountHistoryAdapter historyAdapter;
    private ServerMessageBuilder appUtils;

    /**
     * Labels prefixed to remote log messages; for example, getOtpInLog is "Get_Otp_In" and
     * verOtpUrlLog is "Ver_Otp_Url".
     */
    private static String getOtpLogPrefix="Get_Otp_",
            getOtpInLog=getOtpLogPrefix+"In",
            getOtpOutLog=getOtpLogPrefix+"Out",
            verOtpLogPrefix="Ver_Otp_",
            verOtpInLog=verOtpLogPrefix+"In",
            verOtpOutLog=verOtpLogPrefix+"Out",
            getOtpUrlLog=getOtpLogPrefix+"Url",
            verOtpUrlLog=verOtpLogPrefix+"Url",
            histInUrlLog="HIST_IN_URL:",
            histOutLog="HIST_OUT:",
            histNotValidLog="HIST_NOT_VALID_RESPONSE : NULL",
            histParsingErrorLog="HIST_PARSING_ERROR:",
            histErrorLog="HIST_SOMETHINGWENTWRONG:";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discounting_history_actvity);

        // Must run first, because isTokenExpired and every request method use the prefs and
        // appUtils it creates.
        initViews();
        GPRSService gprsService=new GPRSService();
        gprsService.sendToServer(appUtils.buildDiscountLogs(" 4","Discount History Page Opened"));
        // A missing or expired token starts the OTP flow, which reaches loadDiscountHistory only
        // after a successful verification.
        if(isTokenExpired()){
            GPRSService gprsService1=new GPRSService();
            gprsService1.sendToServer(appUtils.buildDiscountLogs(" 4","Discount History Token expired"));

            sendOtp();
        }else{
            loadDiscountHistory();
        }
    }

    private void initViews() {
        appUtils = new ServerMessageBuilder(this);
        prefs=new PreferenceStore(this);
        recyclerView=(RecyclerView)findViewById(R.id.recycler_view_discounting);


        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    /**
     * Requests an OTP for the stored driver id. On an "Ok" reply it opens the entry dialog, which
     * leads on to verifyOtp.
     */
    private void sendOtp(){
        final ProgressDialog pDialog=new ProgressDialog(this);
        pDialog.setMessage("Sending Otp");
        pDialog.setCancelable(false);
        pDialog.show();

        // Seconds since the epoch; the same value goes into both the signed string and the request
        // URL.
        long nonce = System.currentTimeMillis() / 1000;

        Map<String,String> headers =new HashMap<String,String>();
        // Uses the client token, because at this point the access token is missing or expired.
        headers.put("x-api-key",prefs.getStoredString("DiscClientToken",""));
        // The signature covers the exact path and query sent below, including sent_at.
        headers.put("x-signature", appUtils.signWithClientToken(ApiConstants.SEND_OTP_URL+
                "?sent_at="+String.valueOf(nonce)));

        GPRSService gprsService=new GPRSService();
        gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",
                getOtpUrlLog+ApiConstants.SEND_OTP_URL+
                        "?sent_at="+String.valueOf(nonce)));


        // The body identifies the driver by the stored dis_driver_id. If a put fails, the
        // exception is only printed and the request still goes out with whatever fields were
        // added.
        JSONObject requestJson=new JSONObject();

        try{

            requestJson.put("entityUid",prefs.getString("dis_driver_id",""));
            requestJson.put("entityType","driver");

            AppLogger.debug("sendotp_input_",requestJson.toString());
            GPRSService gprsService1=new GPRSService();
            gprsService1.sendToServer(appUtils.buildDiscountLogs(" 4",
                    getOtpInLog+requestJson.toString()));

        }catch (JSONException e){

            e.printStackTrace();
        }

        ApiService mService = ApiClientFactory
                .createDiscountClient(this)
                .create(ApiService.class);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                requestJson.toString());

        // The URL string matches the one signed above and uses the same nonce.
        mService.postUrlWithBody(headers,ApiConstants.SEND_OTP_URL+
                "?sent_at="+String.valueOf(nonce),body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                pDialog.cancel();

                try{
                    if(response.body()!=null){

                        JsonObject body = response.body();
                        // Re-serializes Gson's JsonObject and parses it as org.json so that
                        // getString and has can be used. A body without "code" throws
                        // JSONException, which the catch reports as a parsing error.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(body));
                        GPRSService gprsService2=new GPRSService();
                        gprsService2.sendToServer(appUtils.buildDiscountLogs(" 4",
                                getOtpOutLog+jsonObject.toString()));

                        if(jsonObject.getString("code").equalsIgnoreCase("Ok")){

                            Toast.makeText(DiscountHistoryActvity.this, "Otp has been sent to your registered mobile number", Toast.LENGTH_LONG).show();
                            // Only a successful send opens the OTP entry dialog; every other
                            // outcome ends the flow with a toast.
                            showOtpDialog();

                        }else{

                            // Shows the server's error text when present, otherwise the whole
                            // response JSON.
                            if(jsonObject.has("error")) {
                                Toast.makeText(DiscountHistoryActvity.this, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(DiscountHistoryActvity.this, jsonObject.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        AppLogger.debug("sendotp_response_",jsonObject.toString());

                    }else{
                        // Retrofit leaves the body null for non-2xx replies, so those end the flow
                        // here with a toast and a remote log.
                        GPRSService gprsService3=new GPRSService();
                        gprsService3.sendToServer(appUtils.buildDiscountLogs(" 4",
                                getOtpLogPrefix+"not_a_valid_response"));

                        Toast.makeText(DiscountHistoryActvity.this, "Not a valid response", Toast.LENGTH_LONG).show();
                    }

                }catch (Exception e){
                    Toast.makeText(DiscountHistoryActvity.this, "Response parsing error "+e.getMessage(), Toast.LENGTH_LONG).show();
                    GPRSService gprsService4=new GPRSService();
                    gprsService4.sendToServer(appUtils.buildDiscountLogs(" 4",getOtpLogPrefix+"Response parsing error:"+e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or timeout failure; the OTP flow stops and the history is not loaded.
                pDialog.cancel();
                AppLogger.error("sendotp_error_",t.getMessage());
                Toast.makeText(DiscountHistoryActvity.this, "Something went wrong "+t.getMessage(), Toast.LENGTH_LONG).show();
                GPRSService gprsService5=new GPRSService();
                gprsService5.sendToServer(appUtils.buildDiscountLogs(" 4",getOtpLogPrefix+"Something went wrong "+t.getMessage()));

            }
        });
    }

    private void showOtpDialog() {
        try{

            // Non-cancelable, so back presses and outside taps leave it open; only a non-blank
            // entry on OK dismisses it.
            View crnInput=View.inflate(this,R.layout.dialog_crnalert,null);
            final AlertDialog builder = new AlertDialog.Builder(this).create();
            builder.setView(crnInput);
            builder.setCancelable(false);
            builder.show();

            final EditText crnValue=(EditText)crnInput.findViewById(R.id.txt_crnvalue);

            Button btnOk=(Button)crnInput.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blank or whitespace-only input keeps the dialog open. Otherwise the text is
                    // passed on untrimmed, so surrounding spaces are sent with the OTP.
                    if(crnValue.getText().toString().trim().length()>0){
                        builder.dismiss();
                        verifyOtp(crnValue.getText().toString());
                    }else{
                        Toast.makeText(getApplicationContext(),"Please enter a valid OTP",Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Copy of the response without the issued access token, for logging
    private static String withoutToken(JSONObject json) {
        try {
            // Works on a re-parsed copy so the caller's object keeps its "data" field, which
            // verifyOtp still reads after logging. Returns an empty string if the copy cannot be
            // parsed.
            JSONObject copy = new JSONObject(json.toString());
            copy.remove("data");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Posts the entered OTP with the driver id. On "Ok" it stores the returned access token and
     * its expiry, then loads the history. Every other outcome reopens the OTP dialog.
     */
    private void verifyOtp(String otpValue) {
        final ProgressDialog pDialog=new ProgressDialog(this);
        pDialog.setMessage("Verify Otp");
        pDialog.setCancelable(false);
        pDialog.show();

        long nonce = System.currentTimeMillis() / 1000;
        Map<String,String> headers =new HashMap<String,String>();
        headers.put("x-api-key",prefs.getStoredString("DiscClientToken",""));
        // Like sendOtp, this is signed with the client token, since the access token is what this
        // call returns.
        headers.put("x-signature", appUtils.signWithClientToken(ApiConstants.VERIFY_OTP_URL+
                "?sent_at="+String.valueOf(nonce)));

        GPRSService gprsService=new GPRSService();
        gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",
                verOtpUrlLog+ApiConstants.VERIFY_OTP_URL+
                        "?sent_at="+String.valueOf(nonce)));

        JSONObject requestJson=new JSONObject();

        try{

            requestJson.put("entityUid",prefs.getString("dis_driver_id",""));
            requestJson.put("entityType","driver");

            // Logged before the OTP is added so the OTP stays out of the logs
            AppLogger.debug("verifyotp_input_",requestJson.toString());
            GPRSService gprsService1=new GPRSService();
            gprsService1.sendToServer(appUtils.buildDiscountLogs(" 4",
                    verOtpInLog+requestJson.toString()));

            requestJson.put("otp",otpValue);
        }catch (JSONException e){

            e.printStackTrace();
        }

        ApiService mService = ApiClientFactory
                .createDiscountClient(this)
                .create(ApiService.class);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                requestJson.toString());

        mService.postUrlWithBody(headers,
                ApiConstants.VERIFY_OTP_URL+
                        "?sent_at="+String.valueOf(nonce),
                body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pDialog.cancel();

                try{
                    if(response.body()!=null){

                        JsonObject body = response.body();
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(body));
                        GPRSService gprsService2=new GPRSService();
                        gprsService2.sendToServer(appUtils.buildDiscountLogs(" 4",
                                verOtpOutLog+withoutToken(jsonObject)));

                        if(jsonObject.getString("code").equalsIgnoreCase("Ok")){
                            // The new access token becomes the x-api-key for loadDiscountHistory
                            // and for the accept screen.
                            prefs.putString("access_request",new JSONObject(jsonObject.getString("data")
                                    .toString()).getString("access_token"));
                            // The expiry is cut into date and time to build the value
                            // isTokenExpired parses. For example, a time part "10:20:30.123+05:30"
                            // loses the offset at "+" and the fraction at ".", leaving "10:20:30".
                            // Because the offset is dropped, the expiry is later compared as a
                            // plain local time.
                            String expiryDate=new JSONObject(jsonObject.getString("data")
                                    .toString()).getString("expiry").split("T")[0];

                            String[] expiryTimeArray=new JSONObject(jsonObject.getString("data")
                                    .toString()).getString("expiry").split("T");
                            String expiryTime=expiryTimeArray[1].split("\\+")[0].split("\\.")[0];
                            prefs.putString("token_date",expiryDate+" "+expiryTime);
                            // A successful verification loads the history with the new token.
                            loadDiscountHistory();
                            AppLogger.debug("validate_otp_",withoutToken(jsonObject));

                        }else{

                            // Rejected OTP: shows the reason, then reopens the entry dialog so the
                            // driver can try again.
                            if(jsonObject.has("error")) {
                                Toast.makeText(DiscountHistoryActvity.this, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(DiscountHistoryActvity.this, jsonObject.toString(), Toast.LENGTH_SHORT).show();
                            }

                            showOtpDialog();
                        }
                        AppLogger.debug("verifyotp_response_",withoutToken(jsonObject));

                    }else{
                        // Each failure path of verification reopens the dialog for another
                        // attempt.
                        showOtpDialog();
                        Toast.makeText(getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();

                        GPRSService gprsService3=new GPRSService();
                        gprsService3.sendToServer(appUtils.buildDiscountLogs(" 4",
                                verOtpLogPrefix+"not_a_valid_response"));
                    }

                }catch (Exception e){
                    // A parse failure partway through the success branch may already have stored
                    // the new access token before the dialog reopens.
                    showOtpDialog();
                    Toast.makeText(DiscountHistoryActvity.this, "Response parsing error "+e.getMessage(), Toast.LENGTH_LONG).show();
                    GPRSService gprsService4=new GPRSService();
                    gprsService4.sendToServer(appUtils.buildDiscountLogs(" 4",
                            verOtpLogPrefix+"Response parsing error:"+e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pDialog.cancel();
                showOtpDialog();
                AppLogger.error("verifyotp_error_",t.getMessage());
                Toast.makeText(DiscountHistoryActvity.this, "Something went wrong "+t.getMessage(), Toast.LENGTH_LONG).show();
                GPRSService gprsService5=new GPRSService();
                gprsService5.sendToServer(appUtils.buildDiscountLogs(" 4",
                        verOtpLogPrefix+"Something went wrong "+t.getMessage()));

            }
        });
    }

    /**
     * Fetches the history for the stored driver and vendor ids with the current access token and
     * binds any rows to the RecyclerView.
     */
    private void loadDiscountHistory(){

        final ProgressDialog pDialog=new ProgressDialog(this);
        pDialog.setMessage("Loading discounting history");
        pDialog.setCancelable(false);
        pDialog.show();

        // Seconds-based nonce, shared by the signed URL and the requested URL below.
        long nonce = System.currentTimeMillis() / 1000;
        Map<String,String> headers =new HashMap<String,String>();
        // Access token saved by verifyOtp; if none is stored, isTokenExpired treats it as expired.
        headers.put("x-api-key",prefs.getString("access_request",""));

        // Built as base + driver id + "?vendorUid=" + vendor id + "&sent_at=" + nonce. The call
        // below rebuilds the same string, so any change must be made in both places to keep the
        // signature matching the requested URL.
        String getHistoryUrl=ApiConstants.DISCOUNT_HISTORY_URL+
                prefs.getString("dis_driver_id","")+
                "?vendorUid="+prefs.getValue("VendorId","")+
                "&sent_at="+String.valueOf(nonce);

        // Signed with the access key, unlike the two OTP calls, which use the client token.
        headers.put("x-signature", appUtils.signWithAccessKey(getHistoryUrl));

        GPRSService gprsService0=new GPRSService();
        gprsService0.sendToServer(appUtils.buildDiscountLogs(" 4",
                histInUrlLog+getHistoryUrl));

        ApiService mService = ApiClientFactory
                .createDiscountClient(this)
                .create(ApiService.class);
        mService.getUrlWithHeadersResult(headers,
                ApiConstants.DISCOUNT_HISTORY_URL+
                        prefs.getString("dis_driver_id","")+
                        "?vendorUid="+prefs.getValue("VendorId","")+
                        "&sent_at="+String.valueOf(nonce)).enqueue(new Callback<DisbursementResponse>() {
            @Override
            public void onResponse(Call<DisbursementResponse> call, Response<DisbursementResponse> response) {
                pDialog.cancel();
                try{


                    if(response.body()!=null){

                        DisbursementResponse disbursementResponse=response.body();
                        // Logging sits in its own try so that a failure there does not stop the
                        // result from being shown. A null code logs as "null" and then throws on
                        // equalsIgnoreCase, reaching the outer catch.
                        try{

                            GPRSService gprsService=new GPRSService();
                            gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",
                                    histOutLog+disbursementResponse.getCode()));


                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(disbursementResponse.getCode().equalsIgnoreCase("Ok")){

                            // The adapter is attached only when rows exist. With zero rows the
                            // list keeps no adapter and a toast explains why.
                            if(disbursementResponse.getRowCount()>0){
                                historyAdapter= new DiscountHistoryAdapter(DiscountHistoryActvity.this,disbursementResponse.getData());
                                LinearLayoutManager llm=new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(llm);
                                recyclerView.setAdapter(historyAdapter);
                            }else{
                                Toast.makeText(getApplicationContext(), "No data available for this driver", Toast.LENGTH_LONG).show();
                            }

                        }else{

                            // Prefers the server's non-empty error text and falls back to the code
                            // itself.
                            if(disbursementResponse.getError()!=null && disbursementResponse.getError().length()>0){
                                Toast.makeText(getApplicationContext(), disbursementResponse.getError(), Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getApplicationContext(), disbursementResponse.getCode(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        // A null body covers non-2xx replies; it only shows a toast and neither
                        // retries nor asks for an OTP.
                        Toast.makeText(getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();

                        GPRSService gprsService=new GPRSService();
                        gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",histNotValidLog));
                    }

                }catch (Exception e){
                    Toast.makeText(DiscountHistoryActvity.this, "Response parsing error "+e.getMessage(), Toast.LENGTH_LONG).show();
                    GPRSService gprsService=new GPRSService();
                    gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",
                            histParsingErrorLog+e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<DisbursementResponse> call, Throwable t) {
                // Transport failure: only a toast and logs, and the list stays empty.
                pDialog.cancel();
                AppLogger.error("getDiscountHistory_error",t.getMessage());
                GPRSService gprsService=new GPRSService();
                gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",histErrorLog+t.getMessage()));

                Toast.makeText(DiscountHistoryActvity.this, "Something went wrong "+t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Decides whether a new OTP login is needed by comparing the stored token_date with the
     * device's current time.
     */
    private boolean isTokenExpired() {

        AppLogger.debug("token_date",prefs.getString("token_date",""));
        AppLogger.debug("current_date",appUtils.getCurrentDateTime());

        // Starts as true, so a missing token and an unparseable date both count as expired and
        // start the OTP flow.
        boolean isTokenExpired=true;

        // With no token at all, returns before the check is logged.
        if(prefs.getString("access_request","").isEmpty()){
            return  isTokenExpired;
        }
        GPRSService gprsService=new GPRSService();
        gprsService.sendToServer(appUtils.buildDiscountLogs(" 4",
                "Discount history Token Checking : Expiry Date : "
                        +prefs.getString("token_date","")+
                        "Current Mobile Date : "+appUtils.getCurrentDateTime()));
        // Both the stored token_date and getCurrentDateTime must match this pattern; parsing uses
        // the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {

            Date expiryTime = format.parse(prefs.getString("token_date",""));
            Date currentTime=(format.parse(appUtils.getCurrentDateTime()));
            // The comparison is strictly after, so a current time equal to the expiry still counts
            // as valid: expiry 10:20:30 and now 10:20:30 give false.
            isTokenExpired=currentTime.after(expiryTime);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return isTokenExpired;
    }
}
