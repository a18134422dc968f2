/*
 * Shows the terms of a discount offer handed over by the launching screen and lets the driver
 * accept it. onCreate reads the serialized StatusResponse and the "TotalAmount" string from the
 * intent, then binds views, wires the buttons and fills the fields, in that order. Filling needs
 * the views, and accepting needs the preference store that initViews creates. Accepting posts to
 * the accept URL with the offer's code and the stored access key, and closes the screen when the
 * server answers "Ok".
 */
package com.ralvimex.drive.discounting.ClearForDiscount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvimex.drive.R;
import com.ralvimex.drive.appcontroller.ApiClientFactory;
import com.ralvimex.drive.appcontroller.ApiService;
import com.ralvimex.drive.utilities.AppLogger;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.core.shared.ids.ApiConstants;
import app.aldetec.DialogHelper;
import app.aldetec.ServerMessageBuilder;
import app.models.DisbursementResponse;
import app.models.StatusResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriverConfirmActivity extends AppCompatActivity {

    private PreferenceStore prefs;

    private ServerMessageBuilder appUtils;
    /**
     * Offer details from the launching screen; every figure shown except the total comes from its
     * getData().
     */
    private StatusResponse discountingResponse;

    private String totalAmount = "0";

    private TextView pageHeader,tripsSelectedText;
    private TextView totalAmountDisbursed,discountingCharges,paymentDate;
    private TextView offerAmount,processingFee,tripAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_confirm);

        Intent intent=getIntent();
        discountingResponse=(StatusResponse)intent.getSerializableExtra("discountingResponseModel");
        // Expected as a numeric string, because loadDetails parses it with Float.valueOf.
        totalAmount=intent.getExtras().getString("TotalAmount");

        initViews();
        setupListeners();
        loadDetails();
    }

    public void setupListeners() {

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back asks for confirmation first; only the confirm button of the dialog leaves
                // the screen.
                DialogHelper.showConfirmDialog(DriverConfirmActivity.this, R.string.text_alert, R.string.alert_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }, R.string.btn_confirm, R.string.btn_cancel);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDiscount();
            }
        });
    }

    public void initViews() {
        prefs = new PreferenceStore(this);
        appUtils = new ServerMessageBuilder(this);

        pageHeader =(TextView)findViewById(R.id.page_header);

        tripsSelectedText=(TextView)findViewById(R.id.txt_no_of_tripsselected);
        totalAmountDisbursed =(TextView)findViewById(R.id.txt_tot_amt_disbursed);
        discountingCharges =(TextView)findViewById(R.id.txt_discounting_charges);
        paymentDate =(TextView)findViewById(R.id.txt_payment_date);
        offerAmount =(TextView)findViewById(R.id.txt_offer_amount);
        processingFee =(TextView)findViewById(R.id.txt_processing_fee);
        tripAmount =(TextView)findViewById(R.id.txt_trip_amt);
    }

    public void loadDetails() {
        tripsSelectedText.setText(discountingResponse.getData().getData());

        // Rounds to the nearest whole number, so "1234.6" becomes 1235. A missing or non-numeric
        // value makes Float.valueOf throw here, and nothing in onCreate catches it.
        totalAmountDisbursed.setText(""+Math.round(Float.valueOf(totalAmount)));

        discountingCharges.setText(""+discountingResponse.getData().getDiscountingCharge());
        // Shows only the date part before "T".
        paymentDate.setText(discountingResponse.getData().getDueDate()
                .split("T")[0]);
        offerAmount.setText(""+Math.round(Float.valueOf(discountingResponse.getData().getOfferedAmount())));
        // The fee shown is taxes plus processing fee, so taxes "18" and fee 100 give 118.0. The
        // fee goes through String.valueOf first because Float.valueOf takes a String.
        float totalProcessingFee=Float.valueOf(discountingResponse.getData().getTaxes())
                +Float.valueOf(String.valueOf(discountingResponse.getData().getProcessingFee()));

        processingFee.setText(""+totalProcessingFee);
        // The trip amount shows the same rounded offered amount as offerAmount.
        float totalTripAmount=Float.valueOf(discountingResponse.getData().getOfferedAmount());
        tripAmount.setText(""+Math.round(totalTripAmount));
    }

    /**
     * Sends the acceptance for this offer. Success finishes the screen; every other outcome leaves
     * the driver here to press confirm again.
     */
    private void acceptDiscount() {

        // Non-cancelable, so it blocks the screen until one of the two callbacks cancels it.
        final ProgressDialog pDialog=new ProgressDialog(this);
        pDialog.setMessage("Accepting Discount");
        pDialog.setCancelable(false);
        pDialog.show();

        long nonce = System.currentTimeMillis() / 1000;
        Map<String,String> headers =new HashMap<String,String>();
        // Access key stored under "access_request" by the OTP verification in the history screen.
        headers.put("x-api-key",prefs.getString("access_request",""));

        // The offer's code is appended directly to the base accept URL.
        String acceptDiscountAPI= ApiConstants.ACCEPT_DISCOUNT_URL +discountingResponse.getData().getCode();


        ApiService mService = ApiClientFactory
                .createDiscountClient(this)
                .create(ApiService.class);
        // Runs asynchronously, and Retrofit delivers these callbacks on the Android main thread,
        // so they can show toasts and call finish directly.
        mService.postUrl(headers,
                acceptDiscountAPI).enqueue(new Callback<DisbursementResponse>() {
            @Override
            public void onResponse(Call<DisbursementResponse> call, Response<DisbursementResponse> response) {
                pDialog.cancel();
                try{


                    if(response.body()!=null){

                        DisbursementResponse disbursementResponse=response.body();
                        // Case-insensitive match on "Ok". A null code throws here and lands in the
                        // catch below as a parsing error.
                        if(disbursementResponse.getCode().equalsIgnoreCase("Ok")){
                            Toast.makeText(DriverConfirmActivity.this, "Discount Accepted", Toast.LENGTH_SHORT).show();

                            finish();

                        }else{
                            Toast.makeText(DriverConfirmActivity.this, "Not a valid response", Toast.LENGTH_SHORT).show();

                        }
                    }else{
                        Toast.makeText(DriverConfirmActivity.this, "Not a valid response", Toast.LENGTH_SHORT).show();
                    }


                }catch (Exception e){

                    Toast.makeText(DriverConfirmActivity.this, "Response parsing error "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<DisbursementResponse> call, Throwable t) {
                // Transport failures such as no network or a timeout arrive here rather than in
                // onResponse.
                pDialog.cancel();
                AppLogger.error("getDiscountHistory_error",t.getMessage());

                Toast.makeText(DriverConfirmActivity.this, "Something went wrong "+t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
