/*
 * Shows a driver the trips that can be discounted, lets the driver tick some and submit a discount
 * request, and gates both steps behind an access token obtained by OTP. onResume checks the stored
 * token ("access_request" with expiry "token_date"). With a valid token it loads the trips.
 * Otherwise it runs sendOtp, then showOtpDialog, then verifyOtp, which stores the new token and
 * expiry and then calls loadClearedTrips itself. The apply button reads the adapter's
 * "~"-separated selection summary, asks for confirmation, and calls postDiscount, which opens
 * DriverConfirmActivity on success. Every stage sends a tagged log line through GPRSService, and
 * all of them share prefs, messageBuilder, tripsAdapter and otpDialog.
 */
package com.ralvimex.drive.discounting.ClearForDiscount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.CancelClickListener;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.AppLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.ServerMessageBuilder;
import app.core.shared.ids.ApiConstants;
import app.models.InvoiceResponse;
import app.models.StatusResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClearedForDiscountActivity extends AppCompatActivity {
    /**
     * List that shows the discountable trips; it is hidden whenever a load returns no rows.
     */
    private RecyclerView recyclerView;
    /**
     * Assigned only in loadClearedTrips, after an "Ok" response with at least one row, and
     * replaced on every such load, so ticked trips do not survive a reload.
     */
    private ClearForDiscountAdapter tripsAdapter;
    /**
     * Preference store read and written by every request, and the home of the access token and its
     * expiry.
     */
    private PreferenceStore prefs;
    /**
     * Builds the log messages, the request signatures and the current date-time strings used
     * across the class.
     */
    private ServerMessageBuilder messageBuilder;
    /**
     * Holds only the most recent dialog built by showOtpDialog; onResume reads it to avoid
     * requesting a second OTP while one is being entered.
     */
    private AlertDialog otpDialog;
    //gprs captures tags
    private static String getOtpTag = "Get_Otp_";
    private static String getOtpInTag = "Get_Otp_In";
    private static String getOtpOutTag = "Get_Otp_Out";
    private static String verifyOtpTag = "Ver_Otp_";
    private static String verifyOtpInTag = "Ver_Otp_In";
    private static String verifyOtpOutTag = "Ver_Otp_Out";
    private static String getOtpUrlTag = "Get_Otp_Url";
    private static String verifyOtpUrlTag = "Ver_Otp_Url";
    /**
     * The CT tags label log lines from the cleared-trips load in loadClearedTrips.
     */
    private static String ctInUrlTag = "CT_IN_URL:";
    private static String ctOutTag = "CT_OUT:";
    private static String ctNotValidResponseTag = "CT_NOT_VALID_RESPONSE : NULL";
    private static String ctParsingErrorTag = "CT_PARSING_ERROR:";
    private static String ctErrorTag ="CT_SOMETHINGWENTWRONG:";
    /**
     * The POSTDISCOUNT tags label log lines from the discount submission in postDiscount, split
     * into input, input-building error, output, empty body, parsing error and network failure.
     */
    private static String postDiscountInTag = "POSTDISCOUNT_IN:";
    private static String postDiscountInErrorTag = "POSTDISCOUNT_IN_ERROR:";
    private static String postDiscountOutTag = "POSTDISCOUNT_OUT:";
    private static String postDiscountNotValidResponseTag = "POSTDISCOUNT_NOT_VALID_RESPONSE:";
    private static String postDiscountParsingErrorTag = "POSTDISCOUNT_PARSING_ERROR:";
    private static String postDiscountErrorTag = "POSTDISCOUNT_SOMETHINGWENTWRONG:";

    /**
     * Wires the back and apply buttons. The apply handler reads tripsAdapter, which is assigned
     * only after a successful trip load.
     */
    private void setupButtons() {
        findViewById(R.id.btn_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids are taken before the dialog opens, so the submitted ids are the ones ticked
                // when apply was pressed.
                final ArrayList<String> selectedTripIds = tripsAdapter.getSelectedTripIds();
                // Field 0 of the "~"-separated summary is the amount. It is parsed as a float, and
                // the confirm dialog appears only when it is above zero ("NA" when none is ticked).
                final String selectedAmount = tripsAdapter.getSelectionSummary().split("~")[0];
                // The "NA" check runs first so parseFloat never sees it; a summary starting with
                // "0" parses to 0, fails the check and falls through to the toast.
                if (!selectedAmount.equals("NA") && Float.parseFloat(selectedAmount) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ClearedForDiscountActivity.this);
                    builder.setTitle("Discounting");
                    builder.setMessage("Are you sure want to discount Rs " + selectedAmount + " for selected trips?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The summary is re-read and split at confirm time. Field 1 becomes
                            // the corporate uid, field 2 the vendor id and field 0 the total, so a
                            // summary such as "1500.00~C1~V9" posts with Uid "C1", vendorId "V9"
                            // and total "1500.00".
                            postDiscount(selectedTripIds,tripsAdapter.getSelectionSummary().split("~")[1],tripsAdapter.getSelectionSummary().split("~")[2],tripsAdapter.getSelectionSummary().split("~")[0]);
                        }
                    });
                    // The shared cancel listener handles "No", so nothing is posted.
                    builder.setNegativeButton("No", CancelClickListener.INSTANCE);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Toast.makeText(ClearedForDiscountActivity.this, "please select the trips", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Fetches the driver's discountable trips and either fills the list or hides it along with the
     * apply button. It is called from onResume when the token is valid and from verifyOtp right
     * after a new token is stored.
     */
    private void loadClearedTrips() {
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Loading trip details");
        loading.setCancelable(false);
        loading.show();
        // Seconds since the epoch; for example, 1234567890123 ms becomes 1234567890. The same
        // value goes into the signed string, the logged URL and the requested URL, so all three
        // describe one request.
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", prefs.getString("access_request", ""));
        // The signature is computed over the exact URL string requested below, including vendorUid
        // and sent_at. Any change to the URL has to be made identically here, in the log line and
        // in the call.
        headers.put("x-signature", messageBuilder.signWithAccessKey(ApiConstants.discountDriverUrl + prefs.getString("dis_driver_id", "") + "/discountable?vendorUid=" + prefs.getValue("VendorId", "") + "&sent_at=" + String.valueOf(timestamp)));
        //gprs capture
        GPRSService gprsService = new GPRSService();
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ctInUrlTag+ApiConstants.discountDriverUrl + prefs.getString("dis_driver_id", "") + "/discountable?vendorUid=" + prefs.getValue("VendorId", "") + "&sent_at=" + String.valueOf(timestamp)));
        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch views and show toasts directly.
        ApiClientFactory.createDiscountClient(this).create(ApiService.class)
                .getUrlWithHeaders(headers,ApiConstants.discountDriverUrl + prefs.getString("dis_driver_id", "") + "/discountable?vendorUid=" + prefs.getValue("VendorId", "") + "&sent_at=" + String.valueOf(timestamp))
                .enqueue(new Callback<InvoiceResponse>() {
                    @Override
                    public void onResponse(Call<InvoiceResponse> call, Response<InvoiceResponse> response) {
                        // The spinner is cancelled before any branch runs, so it is cleared
                        // whether the body is valid, empty or throws.
                        loading.cancel();
                        try {
                            if (response.body() != null) {
                                InvoiceResponse invoiceResponse = response.body();
                                // Logging the response code has its own catch, so an exception
                                // there is printed and handling of the body still continues.
                                try{
                                GPRSService gprsService = new GPRSService();
                                gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ctOutTag+invoiceResponse.getCode()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The code is compared case-insensitively, so "OK" and "ok" count
                                // as success too. A null code throws here and ends in the outer
                                // catch.
                                if (invoiceResponse.getCode().equalsIgnoreCase("Ok")) {
                                    if (invoiceResponse.getRowCount() > 0) {
                                        findViewById(R.id.btn_apply).setVisibility(View.VISIBLE);
                                        // getData is cast to a raw ArrayList, and a fresh adapter
                                        // and layout manager are installed on each successful
                                        // load.
                                        tripsAdapter = new ClearForDiscountAdapter(ClearedForDiscountActivity.this, (ArrayList) invoiceResponse.getData());
                                        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                                        recyclerView.setLayoutManager(llm);
                                        recyclerView.setAdapter(tripsAdapter);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        return;
                                    } else {
                                        // A zero row count hides both the list and the apply
                                        // button. The toast shows the server's first message when
                                        // there is one, or a fixed text otherwise.
                                        findViewById(R.id.btn_apply).setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.GONE);
                                        try {
                                            if (invoiceResponse.getMessages() != null && invoiceResponse.getMessages().size() > 0) {
                                                Toast.makeText(getApplicationContext(), invoiceResponse.getMessages().get(0), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "No data available for this driver", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), "No data available for this driver", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // A non-empty error string is shown and logged; if there is
                                    // none, the raw code is shown instead, without a log line.
                                    if (invoiceResponse.getError() != null && invoiceResponse.getError().length() > 0) {
                                        Toast.makeText(getApplicationContext(), invoiceResponse.getError(), Toast.LENGTH_LONG).show();
                                        //gprs capture
                                        GPRSService gprsService = new GPRSService();
                                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2", ctOutTag + invoiceResponse.getError()));
                                    }
                                    else
                                        Toast.makeText(getApplicationContext(), invoiceResponse.getCode(), Toast.LENGTH_LONG).show();
                                }

                            } else {
                                //gprs capture
                                GPRSService gprsService = new GPRSService();
                                // Retrofit returns a null body for non-2xx responses, so HTTP
                                // errors land here, not in onFailure.
                                gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ctNotValidResponseTag));
                                Toast.makeText(getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Catches anything thrown while reading the body, such as a null code
                            // or null data, and reports the exception message.
                            Toast.makeText(ClearedForDiscountActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                            //gprs capture
                            GPRSService gprsService = new GPRSService();
                            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ctParsingErrorTag+e.getMessage()));
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<InvoiceResponse> call, Throwable e) {
                        loading.cancel();
                        AppLogger.logError("getClearedTrips_error", e.getMessage());
                        Toast.makeText(ClearedForDiscountActivity.this, ctErrorTag + e.getMessage(), Toast.LENGTH_LONG).show();
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ctErrorTag+e.getMessage()));
                    }
                });
    }

    /**
     * Asks the server to send an OTP to the driver and opens the OTP dialog when it answers "Ok".
     * This request is keyed and signed with the stored client token ("DiscClientToken" via
     * signWithClientToken), not with the access token that the OTP will later produce.
     */
    private void sendOtp() {
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Sending Otp");
        loading.setCancelable(false);
        loading.show();
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", prefs.getStoredString("DiscClientToken", ""));
        headers.put("x-signature", messageBuilder.signWithClientToken(ApiConstants.SEND_OTP_URL + "?sent_at=" + String.valueOf(timestamp)));
        //gprs capture
        GPRSService gprsService = new GPRSService();
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpUrlTag+ApiConstants.SEND_OTP_URL + "?sent_at=" + String.valueOf(timestamp)));
        // The body names the driver by the stored "dis_driver_id" with entity type "driver". If a
        // put throws, the exception is only printed and whatever was built so far is still sent.
        JSONObject jsonObjIn = new JSONObject();
        try {
            jsonObjIn.put("entityUid", prefs.getString("dis_driver_id", ""));
            jsonObjIn.put("entityType", "driver");
            Log.e("sendotp_inp", "___" + jsonObjIn.toString());
            AppLogger.logInfo("sendotp_input_", jsonObjIn.toString());
            //gprs capture
            gprsService = new GPRSService();
            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpInTag+jsonObjIn.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiService apiInterface = ApiClientFactory.createDiscountClient(this).create(ApiService.class);
        // OkHttp's create(MediaType, String) is used, so the JSON text is sent as UTF-8 with that
        // content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjIn.toString());
        apiInterface.postUrlWithBody(headers, ApiConstants.SEND_OTP_URL + "?sent_at=" + String.valueOf(timestamp), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                loading.cancel();
                try {
                    if (response.body() != null) {
                        // The Gson JsonObject is serialized and re-parsed with org.json so that
                        // getString and has can be used. A missing "code" makes getString throw,
                        // which goes to the catch below.
                        JSONObject jObjOutput = new JSONObject(new Gson().toJson(response.body()));
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpOutTag+jObjOutput.toString()));
                        if (jObjOutput.getString("code").equalsIgnoreCase("Ok")) {
                            Toast.makeText(ClearedForDiscountActivity.this, "Otp has been sent to your registered mobile number", Toast.LENGTH_LONG).show();
                            // Opening the dialog only on "Ok" means a failed send leaves no
                            // dialog, and the next onResume will request a new OTP.
                            showOtpDialog();
                        } else {
                            if (jObjOutput.has("error")) {
                                Toast.makeText(ClearedForDiscountActivity.this, jObjOutput.getString("error"), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(ClearedForDiscountActivity.this, jObjOutput.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Logged after both the success and the error branch.
                        AppLogger.logInfo("sendotp_response_", jObjOutput.toString());
                    } else {
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpTag+"not_a_valid_response"));
                        Toast.makeText(ClearedForDiscountActivity.this, "Not a valid response", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ClearedForDiscountActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    //gprs capture
                    GPRSService gprsService = new GPRSService();
                    gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpTag+"Response parsing error:"+e.getMessage()));
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                loading.cancel();
                AppLogger.logError("sendotp_error_", e.getMessage());
                Toast.makeText(ClearedForDiscountActivity.this, "Something went wrong " + e.getMessage(), Toast.LENGTH_LONG).show();
                GPRSService gprsService = new GPRSService();
                gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",getOtpTag+"Something went wrong " + e.getMessage()));
            }
        });
    }

    /**
     * Returns true, meaning a new OTP is needed, when no access token is stored, when either date
     * fails to parse, or when the current time is strictly after the stored expiry. For example,
     * an expiry of 10:00:00 checked at 10:00:01 on the same day is expired, while a check at
     * exactly 10:00:00 is not.
     */
    private boolean isTokenExpired() {
        AppLogger.logInfo("token_date", prefs.getString("token_date", ""));
        AppLogger.logInfo("current_date", messageBuilder.getCurrentDateTime());
        GPRSService gprsService = new GPRSService();
        // The check is logged before the token test, so it is sent even when no token exists.
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2","Discount Request Token Checking : Expiry Date : "+prefs.getString("token_date", "")+"Current Mobile Date : "+ messageBuilder.getCurrentDateTime()));
        if (prefs.getString("access_request", "").isEmpty())
            return true;
        // This pattern matches the "date time" string that verifyOtp writes to "token_date".
        // getCurrentDateTime has to produce the same shape; if it doesn't, parse throws and the
        // method reports the token as expired.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date expiryTime = simpleDateFormat.parse(prefs.getString("token_date", ""));
            Date currentTime = simpleDateFormat.parse(messageBuilder.getCurrentDateTime());
            return currentTime.after(expiryTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Must run before setupButtons and before any request, since prefs and messageBuilder are used
     * everywhere else. onCreate calls it first, and onResume always follows onCreate.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_request);
        prefs = new PreferenceStore(this);
        messageBuilder = new ServerMessageBuilder(this);
    }

    /**
     * Submits the selected invoice ids for discounting and, when the server answers "ok", opens
     * DriverConfirmActivity with the response and the total. It uses the access token and
     * access-key signing, so it depends on a successful verifyOtp.
     */
    private void postDiscount(ArrayList<String> tripIds,String Uid,String vendorId,String totalamount) {
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Requesting Discount");
        loading.setCancelable(false);
        loading.show();
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", prefs.getString("access_request", ""));
        // As in loadClearedTrips, the signed string must match the requested URL exactly,
        // including the sent_at value.
        headers.put("x-signature", messageBuilder.signWithAccessKey(ApiConstants.postDiscountUrl + "?sent_at=" + String.valueOf(timestamp)));
        //gprs capture
        GPRSService gprsService = new GPRSService();
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",ApiConstants.postDiscountUrl + "?sent_at=" + String.valueOf(timestamp)));
        JSONObject invObj = new JSONObject();
        try {
            invObj.put("corporate_uid",Uid);
            // The list of trip ids becomes the JSON array of invoices, in the order the adapter
            // returned them.
            invObj.put("invoices", new JSONArray(tripIds));
            invObj.put("requested_at", messageBuilder.getCurrentTimestamp());
            invObj.put("requested_by_entity_type", "driver");
            // The requester uid comes from preferences, not from the parameters, so it is always
            // the stored driver.
            invObj.put("requested_by_entity_uid", prefs.getString("dis_driver_id", ""));
            invObj.put("vendor_uid",vendorId);
            invObj.put("webhook_url", "string.com");
            AppLogger.logInfo("discount_input_", invObj.toString());
            //gprs capture
            gprsService = new GPRSService();
            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountInTag+invObj.toString()));
        } catch (Exception e) {
            //gprs capture
            gprsService = new GPRSService();
            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountInErrorTag+e.toString()));
            e.printStackTrace();
        }
        ApiService apiInterface = ApiClientFactory.createDiscountClient(this).create(ApiService.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), invObj.toString());
        apiInterface.postUrlForResult(headers, ApiConstants.postDiscountUrl + "?sent_at=" + String.valueOf(timestamp), body).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                loading.cancel();
                try {
                    if (response.body() != null) {
                        StatusResponse responseModel = response.body();
                        // getData may be null, so logging its status is kept in its own try; an
                        // exception there does not block the code checks below.
                        try{
                            GPRSService gprsService = new GPRSService();
                            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountOutTag+responseModel.getData().getStatus()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success opens the confirmation screen. putExtra accepts the response
                        // model only because StatusResponse is Serializable or Parcelable.
                        if(responseModel.getCode().equalsIgnoreCase("ok")) {
                            Intent intent = new Intent(ClearedForDiscountActivity.this, DriverConfirmActivity.class);
                            // The total travels as the same string that was shown in the confirm
                            // dialog, field 0 of the summary.
                            intent.putExtra("discountingResponseModel", responseModel);
                            intent.putExtra("TotalAmount",totalamount);
                            startActivity(intent);
                        }else if(responseModel.getCode().equalsIgnoreCase("400")){
                            Toast.makeText(ClearedForDiscountActivity.this, responseModel.getError(), Toast.LENGTH_LONG).show();
                            //gprs capture
                            GPRSService gprsService = new GPRSService();
                            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountOutTag+responseModel.getError()));
                        }
                    } else {
                        // An empty body, which includes every non-2xx HTTP response, reopens the
                        // OTP dialog so the driver can verify again before retrying.
                        showOtpDialog();
                        Toast.makeText(getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountNotValidResponseTag));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ClearedForDiscountActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    //gprs capture
                    GPRSService gprsService = new GPRSService();
                    gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountParsingErrorTag+e.getMessage()));
                }

            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable e) {
                loading.cancel();
                Log.e("postdiscount_error",""+e.getMessage());
                AppLogger.logError("postdiscount_error", e.getMessage());
                Toast.makeText(ClearedForDiscountActivity.this, "Something went wrong " + e.getMessage(), Toast.LENGTH_LONG).show();
                //gprs capture
                GPRSService gprsService = new GPRSService();
                gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",postDiscountErrorTag+e.getMessage()));
            }
        });
    }

    /**
     * Builds and shows a cancelable dialog for entering the OTP and hands the entered value to
     * verifyOtp. It is called after a successful send and again after each failed verify or empty
     * discount response.
     */
    private void showOtpDialog() {
        try {
            final View dialogView = View.inflate(this, R.layout.dialog_crnalert, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // Stored before showing so that onResume can see the dialog at once. A later call
            // replaces this reference without dismissing the earlier dialog.
            otpDialog = dialog;
            dialog.setView(dialogView);
            dialog.setCancelable(true);
            dialog.show();
            final EditText etOtp = (EditText) dialogView.findViewById(R.id.txt_crnvalue);
            ((Button) dialogView.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only blank input is rejected; for example, "   " trims to length 0 and shows
                    // the toast. The dialog is dismissed before verifying, and the untrimmed text
                    // is what gets sent.
                    if (etOtp.getText().toString().trim().length() > 0) {
                        dialog.dismiss();
                        verifyOtp(etOtp.getText().toString());
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter a valid OTP", Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the OTP to the server. On "Ok" it stores the returned access token and its expiry and
     * then loads the trips; on any other outcome it reopens the OTP dialog. Like sendOtp, it is
     * signed with the client token.
     */
    private void verifyOtp(String otp) {
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Verify Otp");
        loading.setCancelable(false);
        loading.show();
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", prefs.getStoredString("DiscClientToken", ""));
        headers.put("x-signature", messageBuilder.signWithClientToken(ApiConstants.VERIFY_OTP_URL + "?sent_at=" + String.valueOf(timestamp)));
        //gprs capture
        GPRSService gprsService = new GPRSService();
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpUrlTag+ApiConstants.VERIFY_OTP_URL + "?sent_at=" + String.valueOf(timestamp)));
        JSONObject jsonObjIn = new JSONObject();
        try {
            jsonObjIn.put("entityUid", prefs.getString("dis_driver_id", ""));
            jsonObjIn.put("entityType", "driver");
            jsonObjIn.put("otp", otp);
            //otp is masked before logging
            JSONObject maskedInput = new JSONObject(jsonObjIn.toString());
            maskedInput.put("otp", "****");
            AppLogger.logInfo("verifyotp_input_", maskedInput.toString());
            //gprs capture
            gprsService = new GPRSService();
            gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpInTag+maskedInput.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiService apiInterface = ApiClientFactory.createDiscountClient(this).create(ApiService.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjIn.toString());
        apiInterface.postUrlWithBody(headers, ApiConstants.VERIFY_OTP_URL + "?sent_at=" + String.valueOf(timestamp), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                loading.cancel();
                try {
                    if (response.body() != null) {
                        JSONObject jObjOutput = new JSONObject(new Gson().toJson(response.body()));
                        //access token data is masked before logging
                        JSONObject maskedOutput = new JSONObject(jObjOutput.toString());
                        // Only the logged copy is masked; jObjOutput keeps the token for the
                        // parsing below.
                        if (maskedOutput.has("data")) maskedOutput.put("data", "****");
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpOutTag+maskedOutput.toString()));
                        if (jObjOutput.getString("code").equalsIgnoreCase("Ok")) {
                            // getString on the nested "data" object returns its JSON text, which
                            // is parsed again to read access_token. If "data" or its fields are
                            // missing, an exception is thrown and the catch reopens the dialog.
                            prefs.putString("access_request", new JSONObject(jObjOutput.getString("data").toString()).getString("access_token"));
                            // Splitting on "T" keeps the date part of the ISO expiry.
                            String dateOnly = new JSONObject(jObjOutput.getString("data").toString()).getString("expiry").split("T")[0];
                            // The time part loses its "+offset" and then its fraction; for
                            // example, "YYYY-MM-DDT10:20:30.123+05:30" yields "10:20:30". Because
                            // the offset is dropped, isTokenExpired reads the expiry as
                            // device-local time.
                            String timeOnly = new JSONObject(jObjOutput.getString("data").toString()).getString("expiry").split("T")[1].split("\\+")[0].split("\\.")[0];
                            // Stored as "date time" with one space, the shape isTokenExpired
                            // parses with yyyy-MM-dd HH:mm:ss.
                            prefs.putString("token_date", dateOnly + " " + timeOnly);
                            // The trip load follows immediately and uses the token just stored, so
                            // it must come after the two putString calls.
                            loadClearedTrips();
                            AppLogger.logInfo("validate_otp_", maskedOutput.toString());
                        } else {
                            if (jObjOutput.has("error")) {
                                Toast.makeText(ClearedForDiscountActivity.this, jObjOutput.getString("error"), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(ClearedForDiscountActivity.this, jObjOutput.toString(), Toast.LENGTH_SHORT).show();
                            // A rejected OTP reopens the dialog for another try without requesting
                            // a new OTP.
                            showOtpDialog();
                        }
                        AppLogger.logInfo("verifyotp_response_", maskedOutput.toString());
                    } else {
                        showOtpDialog();
                        Toast.makeText(getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();
                        //gprs capture
                        GPRSService gprsService = new GPRSService();
                        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpTag+"not_a_valid_response"));
                    }
                } catch (Exception e) {
                    // A body that cannot be read is treated like a rejected OTP, and the dialog is
                    // shown again.
                    showOtpDialog();
                    //gprs capture
                    GPRSService gprsService = new GPRSService();
                    gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpTag+"Response parsing error:"+e.getMessage()));
                    Toast.makeText(ClearedForDiscountActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                loading.cancel();
                // A transport failure also reopens the dialog, so the driver can retry the same
                // OTP once the connection is back.
                showOtpDialog();
                AppLogger.logError("verifyotp_error_", e.getMessage());
                Toast.makeText(ClearedForDiscountActivity.this, "Something went wrong " + e.getMessage(), Toast.LENGTH_LONG).show();
                //gprs capture
                GPRSService gprsService = new GPRSService();
                gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2",verifyOtpTag+"Something went wrong " + e.getMessage()));
            }
        });
    }

    /**
     * Sets the layout, creates prefs and messageBuilder, wires the buttons and logs that the page
     * opened. The token check and any network call wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleared_for_discount_lay);
        // Must precede setupButtons and the log call, which both use objects created here.
        initViews();
        setupButtons();
        GPRSService gprsService = new GPRSService();
        gprsService.sendToServer(messageBuilder.buildDiscountLogs(" 2","Discount Request Page Opened"));
        // Runs after the page-open log has been sent, so it affects AppLogger calls from here on.
        AppLogger.setDebugEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen either reloads the trips or starts a
        // new OTP request, depending on the stored token. While the OTP dialog is still open (the
        // driver went to read the SMS) the OTP already sent stays the one to enter.
        if (isTokenExpired()) {
            // otpDialog is null until showOtpDialog first runs, so the first resume without a
            // valid token always requests an OTP.
            if (otpDialog == null || !otpDialog.isShowing())
                sendOtp();
        } else {
            loadClearedTrips();
        }

    }
}
