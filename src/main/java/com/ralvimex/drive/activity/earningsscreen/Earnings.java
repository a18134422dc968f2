/*
 * Shows earnings month by month. A spinner lists the months parsed from the EarningsData intent
 * JSON, and each selection posts a MonthWiseEarnings request. The day-wise reply fills the trip
 * list, the trip, amount and due totals, and the pay button. Fields set by onItemSelected (the
 * selected entry, month name, year and service type) are shared by the request builders and the
 * reply parser, so a selection is needed before a reply can be shown in full. Paying sends the
 * adapter's selected summary through TransactionRemote, startPayment runs a Paytm transaction
 * whose outcome is reported back, and tapping a day opens EarningsDayWise with that day's data.
 */
package com.ralvimex.drive.activity.earningsscreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.BaseActivity;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.adapter.TripEarningsAdapter;
import core.base.app.network.ResponseCallback;
import app.models.BookingInfo;
import app.models.PaymentParams;
import app.models.TransactionSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Earnings extends BaseActivity
        implements TransactionView, AdapterView.OnItemSelectedListener, TripEarningsAdapter.OnTripClickListener {

    /**
     * Holds one entry per element of the EarningsData "data" array, in array order, so a spinner
     * position indexes it directly.
     */
    private List<BookingInfo> monthEarnings;
    private JSONObject earningsJson;
    private Spinner monthSpinner;
    private TripEarningsAdapter earningsAdapter;
    private TextView totalTripsText;
    private TextView totalAmountText;
    private TextView dueAmountText;
    private Button payButton;
    private ArrayList<TransactionSession> dayWiseEarnings;
    private TransactionRemote earningsRequester;
    /**
     * Set by onItemSelected; parseDayWiseEarnings reads its trip count and total amount for the
     * header texts and fails into its catch while this is still null.
     */
    BookingInfo selectedMonthEarning;
    /**
     * selectedId receives the entry's Month value and selectedMonth its Year value, as stored by
     * loadMonthSpinner; both go into the monthly request command.
     */
    int selectedId;
    int selectedMonth;
    /**
     * serviceType and monthName start empty until a month is selected, and every parsed day row
     * copies them.
     */
    String serviceType = "";
    String monthName = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_earnings);



        // Malformed EarningsData leaves earningsJson null, so loadMonthSpinner later throws into
        // its catch and the spinner stays empty.
        try{
            earningsJson = new JSONObject (getIntent().getStringExtra("EarningsData"));


        }catch(JSONException e){
            e.printStackTrace();
        }




        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
         monthSpinner = (Spinner) findViewById(R.id.spinner);
        totalTripsText = (TextView)  findViewById(R.id.txt_TotalTrips);
         totalAmountText = (TextView)  findViewById(R.id.txt_TotalAmount);
         dueAmountText = (TextView)  findViewById(R.id.txt_DueAmount);
         payButton = (Button)  findViewById(R.id.btn_pay);


        // The activity is passed as the adapter's OnTripClickListener, whose onDayClick is
        // implemented below.
        earningsAdapter = new TripEarningsAdapter(Earnings.this, Earnings.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));


        recyclerView.setAdapter(earningsAdapter);
        earningsRequester  = new TransactionRemote(this);
        // loadMonthSpinner runs on the UI thread 100 ms later through the RecyclerView's message
        // queue, after the spinner listener below has been registered.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMonthSpinner();
            }
        }, 100);
        monthSpinner.setOnItemSelectedListener(this);

        // Builds the payment request from the adapter's selected summary plus session values, and
        // sends it only when something is selected.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject paymentReqReq = new JSONObject();

                try {
                    String response = earningsAdapter.getSelectedSummary();

                    // Anything but "NA" is split on "~": for example "350~X" becomes
                    // TransactionAmount 350 and TransactionData X. A summary without "~" makes
                    // results[1] throw into the catch below, so no request is sent.
                    if (!response.equals("NA")) {

                        String[] results = response.split("~");
                        Log.e("Selected_values__", results[0] + "," + results[1]);
                        paymentReqReq.put("TransactionAmount", results[0]);
                        paymentReqReq.put("TransactionData", results[1]);
                        paymentReqReq.put("ShiftId", session.getStoredString("ShiftId", "0"));
                        paymentReqReq.put("UnitNo",   session.getString("DEVICEIMEI", settingsStore.getDeviceId()));
                        paymentReqReq.put("DriverId", session.getValue("DRIVERMOBILE"));
                        paymentReqReq.put("VehicleNo", session.getValue("VEHICLENO"));
                        paymentReqReq.put("VendorId", session.getValue("VendorId"));

                        earningsRequester.requestPayment(paymentReqReq);
                    }else{
                        Toast.makeText(Earnings.this, "Please select the amount from list", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps each month object to a BookingInfo (MonthName, TotalAmount, NoofTrips, Month, Year and
     * ServiceType, in that order of setters) and a "MonthName / Year" label. A missing key throws
     * into the catch, keeping only the months parsed before it.
     */
    private void loadMonthSpinner() {
        monthEarnings = new ArrayList<>();
        List<String> monthsList = new ArrayList<>();
        try {
            JSONArray dataArray = earningsJson.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dayEarning = dataArray.getJSONObject(i);
                BookingInfo  earning = new BookingInfo();
                earning.setPickup(dayEarning.getString("MonthName"));
                earning.setVehicleType(dayEarning.getString("TotalAmount"));
                earning.setDropoff(dayEarning.getString("NoofTrips"));
                earning.setPassengers(dayEarning.getInt("Month"));
                earning.setLuggage(dayEarning.getInt("Year"));
                earning.setNotes(dayEarning.getString("ServiceType"));
                earning.setPlaceholderCount(i);
                monthsList.add(dayEarning.getString("MonthName") + " / " + dayEarning.getInt("Year"));
                monthEarnings.add(earning);
                if (monthsList.size() > 0) {
                    // The adapter is rebuilt after each month over the growing list, so the last
                    // build holds every parsed month.
                    ArrayAdapter<String> jobManagedAdapter = new ArrayAdapter<String>(this, R.layout.layout_spinner, monthsList)  {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            return super.getDropDownView(position, convertView, parent);
                        }

                        // Only the closed spinner's view is restyled (16 sp text, centred);
                        // dropdown rows keep the default rendering.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView textView = (TextView) view;
                            textView.setTextSize(16);
                            textView.setGravity(Gravity.CENTER);
                            return view;
                        }
                    };
                    monthSpinner.setAdapter(jobManagedAdapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void showProgress() {
        showPleaseWait();
    }


    @Override
    public void hideProgress() {
        dismissProgress();
    }

    @Override
    protected void onServerMessage(String message) {

    }

    /**
     * Renders every bundle entry as "key":"value" inside braces, using each value's toString.
     * Values are not escaped, and a null bundle returns null.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (String key : bundle.keySet()) {
            sb.append(" \"").append(key).append("\":\"").append(bundle.get(key)).append("\",");
        }
        String retVal = sb.toString();
        // Drops the trailing comma. For STATUS=TXN_SUCCESS the text { "STATUS":"TXN_SUCCESS",
        // becomes { "STATUS":"TXN_SUCCESS"}, while an empty bundle loses its opening brace and
        // yields just }.
        retVal = retVal.substring(0, retVal.length() - 1);
        retVal += "}";
        return retVal;
    }

    /**
     * Turns a MonthWiseEarnings reply into day rows, sums the due amounts and updates the header
     * texts and the pay button. It returns the list built so far even when an exception stops it.
     */
    private List<TransactionSession> parseDayWiseEarnings(JSONObject response) {
        try {

            dayWiseEarnings = new ArrayList<>();
            JSONArray dataArray = response.getJSONArray("data");
            float totalDueAmount = 0.0f;
            for (int i = 0; i < dataArray.length(); i++) {
                TransactionSession earning = new TransactionSession();
                // Each row starts unselected.
                earning.setActive(false);
                JSONObject dayEarning = dataArray.getJSONObject(i);
                // A day missing one of these keys is skipped on its own, while the remaining days
                // are still read.
                try {
                    earning.setDescription(dayEarning.getString("Date"));
                    earning.setBalance(dayEarning.optString("DueAmount"));
                    earning.setReference(dayEarning.getString("Amount"));
                    earning.setTitle(dayEarning.getString("NoofTrips"));
                    earning.setCurrency(dayEarning.getString("AmountTextColor"));
                    earning.setStatus(dayEarning.getString("PaymentResponse"));
                    // PaymentStatus "0" marks a day as unpaid: such a day is due, and only those
                    // days count toward the due total.
                    earning.setDue(String.valueOf(dayEarning.getInt("PaymentStatus")).equals("0"));
                    // Each row also carries the selected month name, year and service type.
                    earning.setLegacyReference(monthName);
                    earning.setLegacyCount(selectedMonth);
                    earning.setLegacyTitle(serviceType);
                    // Only unpaid days add their DueAmount. For example, days with status 0 and
                    // amounts "120.5" and "80" plus one day with status 1 give a total of 200.5.
                    if(String.valueOf(dayEarning.getInt("PaymentStatus")).equals("0")) {
                        // optString yields "" for a missing DueAmount, and parseFloat then throws.
                        // That exception escapes the inner JSONException catch and ends the whole
                        // parse before the header texts update.
                        totalDueAmount = totalDueAmount + Float.parseFloat( earning.getBalance());
                    }
                    dayWiseEarnings.add(earning);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The header texts come from the selected month's entry, not from summing the day
            // rows.
            totalTripsText.setText(String.format("%s", selectedMonthEarning.getDropoff()));
            totalAmountText.setText(String.format("₹%s", selectedMonthEarning.getVehicleType()));
            // The pay button is shown only when some due amount remains, so a month with no unpaid
            // days hides it.
            if(totalDueAmount > 0) {
                payButton.setVisibility(View.VISIBLE);
            }else{
                payButton.setVisibility(View.GONE);
            }
            // String.valueOf on the float prints forms such as 200.5 or 0.0 after the rupee sign.
            dueAmountText.setText(String.format("₹%s", String.valueOf(totalDueAmount)));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dayWiseEarnings;
    }

    private void showSnackbar(String message) {

        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(ContextCompat.getColor(this, R.color.White));
        snackbar.show();

    }

    /**
     * Reports an aborted payment with an empty TransactionCmd, the given shift and the payment's
     * id as TransactionId.
     */
    private void reportPaymentCancelled(String orderId, String shiftId) {

        JSONObject paymentReqReq = null;
        try {
            paymentReqReq = new JSONObject();
            paymentReqReq.put("TransactionCmd", "");
            paymentReqReq.put("ShiftId", shiftId);
            paymentReqReq.put("TransactionId", orderId);
        }catch (JSONException e){
            e.printStackTrace();
        }

        earningsRequester.updateTransactionMaster(paymentReqReq);

    }


    /**
     * Parses the bundleToString text back into JSON and adds TransactionId and ShiftId. If parsing
     * fails, paymentRes stays null and nothing is sent.
     */
    private void reportPaymentResult(String paymentResponse,  String orderId) {

        JSONObject paymentRes = null;
        try {

            paymentRes = new JSONObject(paymentResponse);
            paymentRes.put("TransactionId", orderId);
            paymentRes.put("ShiftId", session.getStoredString("ShiftId", "0"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        if (paymentRes != null) {
            earningsRequester.updateTransactionDetails(paymentRes);
        }
    }

    /**
     * Dismisses the progress dialog as well, then shows the message in a snackbar.
     */
    @Override
    public void onError(String message) {
        dismissProgress();
        showSnackbar(message);
    }

    /**
     * After the toast, re-posts the MonthWiseEarnings request for the current selection so the day
     * list and totals can refresh.
     */
    @Override
    public void showMessage(String message) {
        Toast.makeText(Earnings.this, message, Toast.LENGTH_SHORT).show();
        JSONObject msgJson = new JSONObject();
        try {
            msgJson.put("cmd", settingsStore.buildMonthlyEarningMessage(selectedId, selectedMonth, serviceType));
            earningsRequester.postRequest(msgJson, "MonthWiseEarnings");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void startPayment(PaymentParams params) {
        startPaytmPayment(params);
    }

    /**
     * Copies every field of params into the order map the Paytm SDK expects and starts the
     * transaction against the production service.
     */
    public void startPaytmPayment(final PaymentParams params){
        PaytmPGService paytmPGService = PaytmPGService.getProductionService();

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("ORDER_ID" , params.getOrderId());
        paramMap.put("MID" , params.getMid());
        paramMap.put("CUST_ID" , params.getCustId());
        paramMap.put("CHANNEL_ID" , params.getChannelId());
        paramMap.put("INDUSTRY_TYPE_ID" , params.getIndustryTypeId());
        paramMap.put("WEBSITE" , params.getWebsite());
        paramMap.put("TXN_AMOUNT" , params.getTxnAmount());
        paramMap.put("THEME", params.getTheme());
        paramMap.put("EMAIL" , params.getEmail());
        paramMap.put("MOBILE_NO" , params.getMobileNo());
        paramMap.put("CALLBACK_URL" , params.getCallbackUrl());

        paramMap.put("CHECKSUMHASH" , params.getChecksumHash());

        com.paytm.pgsdk.PaytmOrder order = new com.paytm.pgsdk.PaytmOrder(paramMap);

        paytmPGService.initialize(order, null);

        // Back press, no network, a page load error and failed client authentication report a
        // cancellation. A cancel or a response with a bundle instead reports that bundle as the
        // result.
        paytmPGService.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void onBackPressedCancelTransaction() {
                Toast.makeText(Earnings.this, "Back pressed. Transaction cancelled", Toast.LENGTH_LONG).show();
                // params.getId(), not the ORDER_ID value, is sent as the TransactionId.
                reportPaymentCancelled(params.getId(), settingsStore.getShiftId());
            }

            @Override
            public void networkNotAvailable() {
                Toast.makeText(Earnings.this, "Network not available", Toast.LENGTH_LONG).show();
                reportPaymentCancelled(params.getId(), settingsStore.getShiftId());
            }

            @Override
            public void onErrorLoadingWebPage(int i, String s, String s1) {
                Toast.makeText(Earnings.this, s, Toast.LENGTH_LONG).show();
                reportPaymentCancelled(params.getId(), settingsStore.getShiftId());
            }

            @Override
            public void onTransactionCancel(String s, Bundle bundle) {
                String paymentResponse = bundleToString(bundle);
                Log.d("LOG", "Payment Transaction cancelled "+s);
                Toast.makeText(Earnings.this, s, Toast.LENGTH_LONG).show();
                // Unlike the other abort paths, this one forwards the SDK's bundle through
                // reportPaymentResult.
                reportPaymentResult(paymentResponse, params.getId());
            }

            @Override
            public void onTransactionResponse(Bundle bundle) {
                String paymentResponse = bundleToString(bundle);
                Log.d("LOG", "onTransactionResponse "+paymentResponse);
                // The success check only changes the toast and log; the result is reported in both
                // cases.
                if(bundle.getString("STATUS").equals("TXN_SUCCESS")){
                    Toast.makeText(Earnings.this, "Payment Transaction is successful ", Toast.LENGTH_LONG).show();
                    Log.d("LOG", "Payment Transaction is successful "+bundle);
                }
                else{
                    Toast.makeText(Earnings.this, "Payment Transaction is failed ", Toast.LENGTH_LONG).show();
                    Log.d("LOG", "Payment Transaction is failed "+bundle);
                }
                reportPaymentResult(paymentResponse, params.getId());
            }

            @Override
            public void clientAuthenticationFailed(String s) {
                Toast.makeText(Earnings.this, s, Toast.LENGTH_LONG).show();
                reportPaymentCancelled(params.getId(), settingsStore.getShiftId());
            }

        });}

    /**
     * Replaces the adapter's rows with the parsed day list, which also refreshes the totals and
     * the pay button.
     */
    @Override
    public void onTransactionUpdated(JSONObject response) {
        earningsAdapter.setItems(parseDayWiseEarnings(response));
    }

    /**
     * Stores the chosen month's fields before building the request, because parseDayWiseEarnings
     * and showMessage read these same fields later.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        JSONObject id_Json = null;
        try {
            id_Json = new JSONObject();
            selectedMonthEarning = monthEarnings.get(position);
            selectedId = selectedMonthEarning.getPassengers();
            monthName = selectedMonthEarning.getPickup();
            selectedMonth = selectedMonthEarning.getLuggage();
            serviceType = selectedMonthEarning.getNotes();
            id_Json.put("cmd", settingsStore.buildMonthlyEarningMessage(selectedId, selectedMonth, serviceType));
            earningsRequester.postRequest(id_Json, "MonthWiseEarnings");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Fetches one day's earnings for the current service type, shows a "Please Wait" progress, and
     * opens EarningsDayWise when the first data element reports Status true.
     */
    @Override
    public void onDayClick(final String date) {

        try {
            JSONObject req = new JSONObject();
            req.put("cmd", settingsStore.buildDayWiseEarning(date, serviceType));
            ApiRequester dayWiseTripRequester = new ApiRequester(Earnings.this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response != null) {
                        try {

                            JSONArray data_array = response.getJSONArray("data");
                            // Only the first element's Status is checked; an empty data array
                            // throws into the catch below, so nothing happens.
                            if (String.valueOf(data_array.getJSONObject(0).getBoolean("Status")).equals("true")) {
                                SharedPreferences preferences = getSharedPreferences("Earnings", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // Both values go through the same editor, so the second apply also
                                // commits the first. They are written before EarningsDayWise
                                // starts.
                                editor.putString("DAYWISEEARNINGS", response.toString()).apply();
                                editor.putString("SELECTEDDATE", date).apply();

                                Intent intent = new Intent(Earnings.this, EarningsDayWise.class);
                                startActivity(intent);

                            } else {
                                // On a false Status, the server's Response text from the first
                                // element is shown instead.
                                Toast.makeText(Earnings.this, data_array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String response) {
                    Toast.makeText(Earnings.this, response, Toast.LENGTH_SHORT).show();
                }
            });

            // The request is posted to the "DayWiseEarnings" endpoint; success and failure arrive
            // through the callback above.
            dayWiseTripRequester.postJson("DayWiseEarnings", req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initSession(PreferenceStore session) {
    }


}
