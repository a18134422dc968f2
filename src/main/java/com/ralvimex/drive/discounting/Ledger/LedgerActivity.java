/*
 * Shows a driver's discounting ledger totals (discounted amount, charges, disbursed amount) for a
 * date range and gets the access token it needs through an OTP exchange. onCreate fills the range
 * with the last 30 days up to today, then either loads the ledger at once or, when the stored
 * token is missing, expired or unreadable, runs sendOtp, showOtpDialog and verifyOtp, which stores
 * the new token and its expiry before calling loadLedger. The fromDate and toDate strings are
 * shared by the date pickers, the submit button and loadLedger, and preferenceStore holds the
 * token for later visits. Each request also passes its URL, input and outcome to
 * GPRSService.sendToServer, tagged by the prefixes below.
 */
package com.ralvimex.drive.discounting.Ledger;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.shared.ids.ApiConstants;
import app.aldetec.ServerMessageBuilder;

import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.AppLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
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

public class LedgerActivity extends AppCompatActivity {
    /**
     * Tapping either view opens its date picker, and the view mirrors the matching date string.
     */
    private TextView fromDateView, toDateView;
    private Button submitButton;
    /**
     * Always "yyyy-MM-dd" text, because the submit button and the to-date picker parse it with
     * that pattern and loadLedger puts it unchanged into the query string.
     */
    private String fromDate, toDate;
    /**
     * Filled only from a successful ledger response, one view per total.
     */
    private TextView amountDiscountedView, discountingChargesView, amountCreditedView;
    private ServerMessageBuilder apiHelper;
    /**
     * Reset to today each time a picker opens, and used only as the picker's starting date.
     */
    private int currentYear, currentMonth, currentDay;
    private PreferenceStore preferenceStore;

    /**
     * Tags put in front of each log message, so the OTP requests and responses can be told apart
     * in the logs sent through GPRSService.
     */
    private static String getOtpPrefix = "Get_Otp_";
    private static String getOtpInPrefix = "Get_Otp_In";
    private static String getOtpOutPrefix = "Get_Otp_Out";
    private static String verifyOtpPrefix = "Ver_Otp_";
    private static String verifyOtpInPrefix = "Ver_Otp_In";
    private static String verifyOtpOutPrefix = "Ver_Otp_Out";
    private static String getOtpUrlPrefix = "Get_Otp_Url";
    private static String verifyOtpUrlPrefix = "Ver_Otp_Url";
    /**
     * Tags for the ledger request, its response and its three failure paths in loadLedger.
     */
    private static String ledgerInUrlPrefix   = "LEDG_IN_URL:";
    private static  String ledgerOutPrefix    = "LEDG_OUT:";
    private static String ledgerNoResponseMessage   = "LEDG_NOT_VALID_RESPONSE : NULL";
    private static String ledgerParsingErrorPrefix    = "LEDG_PARSING_ERROR:";
    private static String ledgerFailurePrefix   = "LEDG_SOMETHINGWENTWRONG:";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledger);

        // Must run first, since apiHelper and preferenceStore are created in initViews and used on
        // the very next line.
        initViews();

        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", "Discount Ledger Page Opened"));

        // The date fields get the default range first; while the token is expired, the ledger is
        // loaded only after the OTP is verified.
        Calendar thirtyDaysAgo = Calendar.getInstance();
        thirtyDaysAgo.setTime(Calendar.getInstance().getTime());
        // Subtracting in the DATE field rolls month and year back when needed, so the default
        // range always ends today and starts 30 days earlier.
        thirtyDaysAgo.add(Calendar.DATE, -30);
        Date fromDateVal = thirtyDaysAgo.getTime();
        Date todate = Calendar.getInstance().getTime();
        System.out.println("Current time => " + todate);
        // The same pattern the pickers build and the submit check parses, so all three agree on
        // the text form of a date.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        fromDate = df.format(fromDateVal);
        toDate = df.format(todate);
        fromDateView.setText(fromDate);
        toDateView.setText(toDate);
        fromDateView.setPaintFlags(fromDateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        toDateView.setPaintFlags(fromDateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if(isTokenExpired()){
            sendOtp();
        }else {
            loadLedger();
        }
    }


    /**
     * Builds the ledger path from ledgerUrl, the driver id and a query of vendorUid, from, to and
     * sent_at, and uses that same string three times: signed for the x-signature header, logged,
     * and requested. Any change to the URL has to be made in all three places, or the signature no
     * longer matches the request.
     */
    private void loadLedger() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ledger details");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Seconds since the epoch, with the milliseconds cut off by integer division; for example,
        // 12345 ms gives 12.
        long millis = System.currentTimeMillis() / 1000L;

        Map<String, String> headerMap = new HashMap<String, String>();
        // The token that verifyOtp stores; when none is stored, the key header is sent as an empty
        // string.
        headerMap.put("x-api-key", preferenceStore.getString( "access_request",  "" ));
        headerMap.put("x-signature", apiHelper.signWithAccessKey( ApiConstants.ledgerUrl +preferenceStore.getString( "dis_driver_id", "" )+"?vendorUid="+preferenceStore.getValue( "VendorId", "" )+"&from="+fromDate+"&to="+toDate+"&sent_at="+String.valueOf(millis)));

        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", ledgerInUrlPrefix+ ApiConstants.ledgerUrl +preferenceStore.getString( "dis_driver_id", "" )+"?vendorUid="+preferenceStore.getValue( "VendorId", "" )+"&from="+fromDate+"&to="+toDate+"&sent_at="+String.valueOf(millis)));


        Call<JsonObject> call = ApiClientFactory.createDiscountClient( this).create( ApiService.class).getUrlWithHeadersRaw( headerMap, ApiConstants.ledgerUrl +preferenceStore.getString( "dis_driver_id", "" )+"?vendorUid="+preferenceStore.getValue( "VendorId", "" )+"&from="+fromDate+"&to="+toDate+"&sent_at="+String.valueOf(millis));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Closed before any branch, so the non-cancelable dialog never stays up, whatever
                // the response holds.
                progressDialog.cancel();
                try {
                    if (response.body() != null) {
                        // The Gson tree is written out as text and read back into org.json, so the
                        // rest of the method uses the org.json getters.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));

                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", ledgerOutPrefix + jsonObject.toString()));
                        AppLogger.log("ledger_response_", jsonObject.toString());
                        // The code is compared case-insensitively with "Ok"; if "code" is absent,
                        // getString throws and the catch below shows a parsing error instead.
                        if(jsonObject.getString("code").equalsIgnoreCase("Ok")) {
                            // "data" is read and parsed again for each total; if a later key is
                            // missing, the exception stops the updates, and totals already set
                            // stay on screen.
                            amountDiscountedView.setText( new JSONObject(jsonObject.getString("data").toString()).getString("totalDiscountedAmount"));
                            discountingChargesView.setText( new JSONObject(jsonObject.getString("data").toString()).getString("totalCharges"));
                            amountCreditedView.setText( new JSONObject(jsonObject.getString("data").toString()).getString("totalDisbursedAmount"));
                        }else {
                            // A server "error" text is shown for longer; if there is none, the
                            // whole response is shown briefly.
                            if(jsonObject.has("error")){
                                Toast.makeText(LedgerActivity.this, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(LedgerActivity.this, jsonObject.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Retrofit gives a null body for non-2xx answers and for empty ones, so
                        // those end here and show no error text from the server.
                        Toast.makeText( getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();
                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", ledgerNoResponseMessage));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LedgerActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", ledgerParsingErrorPrefix + e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached when no HTTP response arrives at all, for example on a network or I/O
                // error.
                progressDialog.cancel();
                AppLogger.logError("getledger_error_", t.getMessage());
                Toast.makeText(LedgerActivity.this, "Something went wrong " + t.getMessage(), Toast.LENGTH_LONG).show();
                new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", ledgerFailurePrefix + t.getMessage()));

            }
        });
    }

    /*
     * Method to request an OTP for the driver
     * */
    private void sendOtp() {
        final ProgressDialog progressDialog = new ProgressDialog(LedgerActivity.this);
        progressDialog.setMessage("Sending Otp");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Unlike loadLedger, this request is signed with the client token and sent with its key,
        // since a valid access token may not exist yet.
        long millis = System.currentTimeMillis() / 1000L;
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("x-api-key", preferenceStore.getStoredString( "DiscClientToken", "" ));
        headerMap.put("x-signature", apiHelper.signWithClientToken( ApiConstants.SEND_OTP_URL +"?sent_at="+String.valueOf(millis)));

        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpUrlPrefix+ApiConstants.SEND_OTP_URL +"?sent_at="+String.valueOf(millis)));

        // The body names the driver as the entity; if put fails, the request still goes out with
        // whatever was added before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("entityUid", preferenceStore.getString( "dis_driver_id", "" ));
            jsonObject.put("entityType", "driver");
            AppLogger.log("sendotp_input_", jsonObject.toString());


            new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpInPrefix+jsonObject.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiService api = ApiClientFactory.createDiscountClient(LedgerActivity.this).create(ApiService.class);
        // okhttp's create(MediaType, String) sends the JSON as UTF-8 text.
        RequestBody body = RequestBody.create( MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        api.postUrlWithBody(headerMap, ApiConstants.SEND_OTP_URL +"?sent_at="+String.valueOf(millis), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressDialog.cancel();
                try {
                    if (response.body() != null) {
                        JSONObject res = new JSONObject(new Gson().toJson(response.body()));
                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpOutPrefix+res.toString()));

                        // Only an "Ok" code opens the OTP dialog; on any other code the flow stops
                        // here and the ledger is not requested.
                        if(res.getString("code").equalsIgnoreCase("Ok")) {
                            Toast.makeText(LedgerActivity.this, "Otp has been sent to your registered mobile number", Toast.LENGTH_LONG).show();
                            showOtpDialog();
                        }else {
                            if(res.has("error")){
                                Toast.makeText(LedgerActivity.this, res.getString("error"), Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(LedgerActivity.this, res.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Logged only when a body was present, after the user has been told the
                        // outcome.
                        AppLogger.log("sendotp_response_", res.toString());
                    } else {
                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpPrefix+ "not_a_valid_response"));
                        Toast.makeText(LedgerActivity.this, "Not a valid response", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(LedgerActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpPrefix+ "Response parsing error:" + e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.cancel();
                AppLogger.logError("sendotp_error_", t.getMessage());
                Toast.makeText(LedgerActivity.this, "Something went wrong " + t.getMessage(), Toast.LENGTH_LONG).show();
                new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", getOtpPrefix+ "Something went wrong " + t.getMessage()));

            }
        });
    }



    /*
     * Method to find whether token is expired or not
     * */
    private boolean isTokenExpired() {
        // Both times are logged before the check, so a wrong expiry decision can be traced from
        // the logs.
        AppLogger.log( "token_date", preferenceStore.getString( "token_date", "" ));
        AppLogger.log( "current_date", apiHelper.getCurrentDateTime());
        // No stored token counts as expired, and no date parsing is done.
        if (preferenceStore.getString( "access_request", "" ).isEmpty()) {
            return true;
        } else {
            new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5",
                    "Discount Token Checking : Expiry Date : " + preferenceStore.getString( "token_date", "" ) + "Current Mobile Date : " + apiHelper.getCurrentDateTime()));
            // The stored expiry must have this "yyyy-MM-dd HH:mm:ss" form, which verifyOtp writes,
            // and the device time from getCurrentDateTime is parsed the same way.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date expDate = sdf.parse(preferenceStore.getString( "token_date", "" ));
                Date currentDate = sdf.parse(apiHelper.getCurrentDateTime());

                // after is strict, so a device time equal to the expiry still counts as valid;
                // only one second past it counts as expired.
                if (currentDate.after(expDate)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable or missing date is treated as expired, so the OTP flow starts
                // instead of a request with a doubtful token.
                return true;
            }
        }
    }

    /*
     * Method to initialize views
     * */

    private void initViews() {
        // Both helpers are created before any listener can fire, and later methods use them
        // without null checks.
        apiHelper = new ServerMessageBuilder(this);
        preferenceStore = new PreferenceStore(LedgerActivity.this);
        fromDateView = (TextView) findViewById(R.id.txt_fromdate);
        toDateView = (TextView) findViewById(R.id.txt_todate);
        submitButton = (Button) findViewById(R.id.btn_submit);
        amountCreditedView = (TextView) findViewById(R.id.amount_credited);
        amountDiscountedView = (TextView) findViewById(R.id.amount_discounted);
        discountingChargesView = (TextView) findViewById(R.id.discounting_charges);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFromDatePicker();
            }
        });
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToDatePicker();
            }
        });
        // The range is checked again here, because the from-date picker accepts any past date
        // without comparing it with toDate.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    Date fromDateObj = sdfdate.parse(fromDate);
                    Date toDateObj = sdfdate.parse(toDate);
                    // Equal from and to dates pass, so a single-day range is allowed.
                    if (fromDateObj.after(toDateObj)) {    //if start date is after end date
                        Toast.makeText(LedgerActivity.this, "Invalid from date and to date", Toast.LENGTH_SHORT).show();
                    } else {
                        loadLedger();
                    }
                } catch (Exception e) {
                    // A date that fails to parse just ends the click, with no message and no
                    // request.
                    e.printStackTrace();
                }


            }
        });
    }


    /**
     * Opens at today and stores any chosen date; whether it is later than toDate is only checked
     * when Submit is pressed.
     */
    private void showFromDatePicker() {
        Calendar calender = Calendar.getInstance();
        currentYear = calender.get(Calendar.YEAR);
        currentMonth = calender.get(Calendar.MONTH);
        currentDay = calender.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                String monthVal, dayVal;
                // DatePicker months count from zero, so the value is shifted and both parts
                // padded; month 2 and day 7 become "03" and "07".
                int month = selectedMonth + 1;
                monthVal = month < 10 ? "0" + month : month + "";
                dayVal = selectedDay < 10 ? "0" + selectedDay : selectedDay + "";
                fromDate = selectedYear + "-" + monthVal + "-" + dayVal;
                fromDateView.setText(selectedYear + "-" + monthVal + "-" + dayVal);
                fromDateView.setPaintFlags(fromDateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }, currentYear, currentMonth, currentDay);
        // Dates after now cannot be picked, so the range never reaches into the future.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }


    /**
     * Unlike the from picker, this one rejects a date earlier than fromDate at once.
     */
    private void showToDatePicker() {
        Calendar calender = Calendar.getInstance();
        currentYear = calender.get(Calendar.YEAR);
        currentMonth = calender.get(Calendar.MONTH);
        currentDay = calender.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {

                String monthVal, dayVal;
                int month = selectedMonth + 1;
                monthVal = month < 10 ? "0" + month : month + "";
                dayVal = selectedDay < 10 ? "0" + selectedDay : selectedDay + "";
                SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    // toDate takes the picked date only when the range is valid, so the field
                    // and the view keep the same date when the pick is rejected.
                    String pickedDate = selectedYear + "-" + monthVal + "-" + dayVal;
                    Date fromDateObj = sdfdate.parse(fromDate);
                    Date toDateObj = sdfdate.parse(pickedDate);
                    if (fromDateObj.after(toDateObj)) {    //if start date is after end date
                        Toast.makeText(LedgerActivity.this, "Invalid from date and to date", Toast.LENGTH_SHORT).show();
                    } else {
                        toDate = pickedDate;
                        toDateView.setText(selectedYear + "-" + monthVal + "-" + dayVal);
                        toDateView.setPaintFlags(fromDateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, currentYear, currentMonth, currentDay);
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; the only way out is a
     * non-blank OTP, which hands over to verifyOtp.
     */
    private void showOtpDialog() {
        try {
            final View layoutView = View.inflate(this, R.layout.dialog_crnalert, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(layoutView);
            dialog.setCancelable(false);
            dialog.show();
            final EditText crnValue = (EditText) layoutView.findViewById(R.id.txt_crnvalue);
            Button submit = (Button) layoutView.findViewById(R.id.btn_ok);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blankness is checked on trimmed text, but the raw text is sent, so "  " is
                    // rejected while " 1234 " is sent with its spaces.
                    if (crnValue.getText().toString().trim().length() > 0) {
                        dialog.dismiss();
                        verifyOtp(crnValue.getText().toString());
                    } else {
                        Toast.makeText(LedgerActivity.this.getApplicationContext(), "Please enter a valid OTP", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the OTP with the same client-token signing as sendOtp; a success stores the access
     * token and its expiry and loads the ledger, and every failure opens the OTP dialog again so
     * the user can retry.
     */
    private void verifyOtp(String otp) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verify Otp");
        progressDialog.setCancelable(false);
        progressDialog.show();

        long millis = System.currentTimeMillis() / 1000L;
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("x-api-key", preferenceStore.getStoredString( "DiscClientToken", "" ));
        headerMap.put("x-signature", apiHelper.signWithClientToken( ApiConstants.VERIFY_OTP_URL +"?sent_at="+String.valueOf(millis)));
        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpUrlPrefix+ApiConstants.VERIFY_OTP_URL +"?sent_at="+String.valueOf(millis)));

        // The real OTP goes only into this object, which becomes the request body, while a copy
        // with the OTP replaced is used for both logs.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("entityUid", preferenceStore.getString( "dis_driver_id", "" ));
            jsonObject.put("entityType", "driver");
            jsonObject.put("otp", otp);
            // the OTP itself is kept out of the logs
            JSONObject loggedInput = new JSONObject(jsonObject.toString());
            loggedInput.put("otp", "***");
            AppLogger.log("verifyotp_input_", loggedInput.toString());

            new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpInPrefix+ loggedInput.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiService api = ApiClientFactory.createDiscountClient(LedgerActivity.this).create(ApiService.class);
        RequestBody body = RequestBody.create( MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        api.postUrlWithBody(headerMap, ApiConstants.VERIFY_OTP_URL +"?sent_at="+String.valueOf(millis), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressDialog.cancel();
                try {
                    if (response.body() != null) {
                        JSONObject res = new JSONObject(new Gson().toJson(response.body()));
                        // The access token is masked before the response is logged.
                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpOutPrefix+ maskAccessToken(res)));
                        if(res.getString("code").equalsIgnoreCase("Ok")) {
                            // Saved under the key that loadLedger sends and that isTokenExpired
                            // checks for emptiness.
                            preferenceStore.putString( "access_request", new JSONObject(res.getString("data").toString()).getString("access_token"));

                            // The expiry is split by hand; an expiry shaped like
                            // "YYYY-MM-DDT10:15:30.000+05:30" gives the date part before "T" and
                            // the time "10:15:30", with fractions and a "+" offset dropped, so the
                            // time is later compared as written against device time.
                            String token_date = new JSONObject(res.getString("data").toString()).getString("expiry").split("T")[0];

                            String puretime = new JSONObject(res.getString("data").toString()).getString("expiry").split("T")[1].split("\\+")[0].split("\\.")[0];

                            // Joined with a space into the "yyyy-MM-dd HH:mm:ss" form that
                            // isTokenExpired parses.
                            preferenceStore.putString( "token_date", token_date + " " + puretime);
                            // The ledger is loaded straight away with the new token, without going
                            // through isTokenExpired again.
                            loadLedger();
                            AppLogger.log("validate_otp_", maskAccessToken(res));
                        }else {
                            if(res.has("error")){
                                Toast.makeText(LedgerActivity.this, res.getString("error"), Toast.LENGTH_LONG).show();
                            }else   {
                                Toast.makeText(LedgerActivity.this, res.toString(), Toast.LENGTH_SHORT).show();
                            }
                            // Any non-"Ok" code reopens the dialog, so a wrong OTP can be entered
                            // again without a new send.
                            showOtpDialog();
                        }
                        AppLogger.log("verifyotp_response_", maskAccessToken(res));
                    } else {
                        // A missing body is handled like a rejected OTP, and the dialog comes
                        // back.
                        showOtpDialog();
                        Toast.makeText(LedgerActivity.this.getApplicationContext(), "Not a valid response", Toast.LENGTH_LONG).show();
                        new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpPrefix+"not_a_valid_response"));
                    }
                } catch (Exception e) {
                    // A parsing error, including an "Ok" response without data, access_token or
                    // expiry, also reopens the dialog; a token saved before the failing step stays
                    // stored.
                    showOtpDialog();
                    Toast.makeText(LedgerActivity.this, "Response parsing error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpPrefix+"Response parsing error:" + e.getMessage()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.cancel();
                // Network failures likewise return the user to the OTP dialog.
                showOtpDialog();
                AppLogger.logError("verifyotp_error_", t.getMessage());
                Toast.makeText(LedgerActivity.this, "Something went wrong " + t.getMessage(), Toast.LENGTH_LONG).show();
                new GPRSService().sendToServer(apiHelper.buildDiscountLogs(" 5", verifyOtpPrefix+ "Something went wrong " + t.getMessage()));

            }
        });
    }

    /*
     * Returns the response as text with the access token blanked, for logging
     * */
    private static String maskAccessToken(JSONObject response) {
        try {
            if (response.has("data")) {
                // getString gives text for a nested object as well as for a string value, so
                // "data" parses either way.
                JSONObject data = new JSONObject(response.getString("data").toString());
                if (data.has("access_token")) {
                    data.put("access_token", "***");
                    // The masked data goes into a copy, so the caller's response object keeps the
                    // real token.
                    JSONObject copy = new JSONObject(response.toString());
                    copy.put("data", data);
                    return copy.toString();
                }
            }
        } catch (Exception e) {
            // payload without an object "data"; logged as it is
        }
        // A response without "data" or without an "access_token" inside it comes back unchanged.
        return response.toString();
    }
}
