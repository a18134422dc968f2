/*
 * Shows the end-of-trip receipt and finishes the trip. It fills the fare, distance, duration and
 * tax fields from one of two sources: stored preference values, or two JSON strings (the stored
 * start response and the intent's end response). The finish button, its confirmation alert and two
 * payment dialogs decide which server call to post, and a successful reply goes to completeTrip.
 * completeTrip either adds the trip to the stored shift totals or moves on to the next screen.
 * Printing runs checkBluetoothAdapter, then searchBluetoothPrinter, then connectPrinter and a
 * background socket connect, then printReceipt; two receivers handle discovery and pairing, and
 * the trip string fields filled here are what the printout reads.
 */
package com.ralvimex.drive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvimex.drive.R;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.utilities.HexUtils;
import com.ralvimex.drive.utilities.NetworkErrorDialog;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;
import core.base.app.network.ResponseCallback;
import app.models.ShiftBean;
import app.models.LocationHolder;
import app.models.TripRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class TripReceipt extends BaseActivity {

    // Trip related data
    private DriveDatabase tripData;
    /**
     * Preference wrapper read throughout for job type, trip packet, flags and taxi values, and
     * written when the trip is completed.
     */
    private PreferenceStore sessionPrefs;
    /**
     * Builds the server command strings and error-log packets, and formats the current time and
     * trip durations.
     */
    private ServerMessageBuilder requestBuilder;
    /**
     * Used once per screen creation, by logTripEndEvent.
     */
    private FirebaseAnalytics analytics;

    // UI components
    private TextView pickupLocationText, pickupDateText, pickupTimeText;
    private TextView dropLocationText, dropDateText, dropTimeText;
    private TextView totalFareText, totalDistanceText, totalDurationText;
    private TextView tripTotalText, paidOnlineText, cashCollectedText;
    private TextView extraFareText, nightChargesText, messageText;

    /**
     * One progress dialog shared by every printer step; it is created in onCreate before any
     * printer path can run, and each step only resets its message and shows it if hidden.
     */
    private ProgressDialog progressDialog4;

    // Trip details
    private String distanceValue = "NA", tripStartTime = "NA", tripEndTime = "NA";
    /**
     * Printed under AMOUNT TO PAY; it keeps "NA" unless showTripDetails or the check-payment reply
     * sets it.
     */
    private String amountToPay = "NA";
    /**
     * Set from a pipe-separated list of four values (total fare, SGST, CGST, IGST) and printed
     * as-is.
     */
    private String totalFareValue = "NA", sgstValue = "NA", cgstValue = "NA", igstValue = "NA";
    /**
     * This is a one-element array so the anonymous click listeners can update it. It is shared by
     * both payment dialogs; the Wallet/Cash dialog clears it when it opens, so a code chosen in the
     * finish dialog is never posted as its mode.
     */
    String[] selectedPaymentMode = {null};

    // Bluetooth printer components
    BluetoothAdapter bluetoothAdapter;
    /**
     * Set only from the already-paired set in searchBluetoothPrinter; once non-null, the print
     * button skips the Bluetooth checks and prints directly.
     */
    BluetoothDevice bondedPrinterDevice;
    /**
     * Filled by the discovery receiver; when several devices match the name filter, the last one
     * reported wins.
     */
    BluetoothDevice foundPrinterDevice;
    /**
     * Assigned on the background connect thread and written to by printReceipt on the main thread
     * after the handler post.
     */
    OutputStream printerOutputStream;
    BluetoothSocket bluetoothSocket;
    /**
     * Created on the main thread in connectToPrinterSocket, so runnables posted from the connect
     * thread run on the UI thread.
     */
    Handler handler;
    /**
     * Request code shared by startActivityForResult and onActivityResult; a static int with no
     * initializer, it holds 0.
     */
    private static int enableBluetoothRequestCode;

    // Fare details UI
    LinearLayout fareDetailsLayout;
    Button checkPaymentButton;

    /** Broadcast receiver for discovering Bluetooth devices */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Only relabels the shared progress dialog; the scan itself was started by
                    // startDiscovery.
                    progressDialog4.setMessage("Discovering bluetooth device..");
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The dialog closes when the scan ends, whether or not a printer was seen.
                    progressDialog4.cancel();
                    try {
                        if (foundPrinterDevice != null && foundPrinterDevice.getName().contains("Robokits_Bluetooth")) {
                            // Calls createBond through reflection with no arguments; the pairing
                            // result arrives later as a bond-state broadcast to bondStateReceiver.
                            foundPrinterDevice.getClass().getMethod("createBond", (Class[]) null).invoke(foundPrinterDevice, (Object[]) null);
                        } else {
                            Toast.makeText(TripReceipt.this, "Please switch on bluetooth printer..", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // The name is checked for null first because devices found in a scan may
                    // report no name.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.getName() != null && device.getName().contains("Robokits_Bluetooth")) {
                        foundPrinterDevice = device;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Broadcast receiver for bond (pairing) state changes */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    // Only a BONDING to BONDED transition starts a new search; that search now
                    // finds the printer in the paired set and connects.
                    if (bondState == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
                        showToast("Paired");
                        searchBluetoothPrinter();
                    } else if (bondState == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {
                        showToast("Unpaired");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Check for paired Bluetooth printer, start scanning if needed */
    private void searchBluetoothPrinter() {
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            progressDialog4.setMessage("Checking for bluetooth printer...");
            if (!progressDialog4.isShowing()) progressDialog4.show();

            if (pairedDevices.size() > 0) {
                // Takes the first paired device whose name contains the fixed fragment; when none
                // matches, the field keeps any earlier value.
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().contains("Robokits_Bluetooth")) {
                        bondedPrinterDevice = device;
                        break;
                    }
                }
            }

            if (bondedPrinterDevice != null) {
                progressDialog4.setMessage("Bluetooth printer found...Connecting with bluetooth...");
                if (!progressDialog4.isShowing()) progressDialog4.show();
                connectPrinter();
            } else {
                progressDialog4.setMessage("Scanning for bluetooth printer...");
                IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // The bond receiver is registered before discovery starts so a pairing started
                // from the discovery-finished branch cannot be missed.
                registerReceiver(bondStateReceiver, bondFilter);

                IntentFilter discoveryFilter = new IntentFilter();
                discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
                discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(discoveryReceiver, discoveryFilter);

                // Returns at once; found devices and the end of the scan come back through
                // discoveryReceiver.
                bluetoothAdapter.startDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Disable Bluetooth adapter */
    private void disableBluetooth() {
        // Turns off the device's Bluetooth adapter; it is called from onDestroy.
        bluetoothAdapter.disable();
    }

    /** Update payment status with selected payment mode */
    private void updatePaymentStatus(String paymentMode) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("cmd", requestBuilder.buildPaymentCommand(paymentMode));

            new ApiRequester(this, true, "Please Wait..", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        showResponseMessage(response.getString("Response"));
                        completeTrip(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    showToast(error);
                }
            }).postJson("UpdatePaymentStatus", jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Show dialog to select payment mode (Wallet/Cash) */
    private void showPaymentModeDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_street_tripfinish_old);
            dialog.setCancelable(false);

            // Copies the window's current attributes and widens the dialog to full screen width
            // while keeping its height to its content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            LinearLayout walletLayout = dialog.findViewById(R.id.LL_paymentwallet);
            LinearLayout cashLayout = dialog.findViewById(R.id.LL_paymentcash);
            Button submitButton = dialog.findViewById(R.id.btn_submit);
            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            final RadioButton walletRadio = dialog.findViewById(R.id.radio_wallet);
            final RadioButton cashRadio = dialog.findViewById(R.id.radio_cash);
            // Clears the shared mode slot so a code chosen earlier in the finish dialog (such as
            // "3") cannot be posted here as a payment mode.
            selectedPaymentMode[0] = null;

            // Removes any checked-change callbacks, so the setChecked calls in the row handlers
            // below only change the radios' look.
            walletRadio.setOnCheckedChangeListener(null);
            cashRadio.setOnCheckedChangeListener(null);

            // Tapping a row records the mode and checks only that row's radio, so the two radios
            // behave as one group.
            walletLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPaymentMode[0] = "Wallet";
                    walletRadio.setChecked(true);
                    cashRadio.setChecked(false);
                }
            });

            cashLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPaymentMode[0] = "Cash";
                    walletRadio.setChecked(false);
                    cashRadio.setChecked(true);
                }
            });

            cancelButton.setOnClickListener(new DismissDialogListener(dialog));

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the check, so submitting with no mode shows the
                    // toast and the driver must press finish again.
                    dialog.dismiss();
                    try {
                        if (selectedPaymentMode[0] != null) {
                            updatePaymentStatus(selectedPaymentMode[0]);
                        } else {
                            Toast.makeText(TripReceipt.this, "Select Payment Mode", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Update job status */
    private void updateJobStatus() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("JobStatusCMD", requestBuilder.buildJobStatusCommand("10", "0", requestBuilder.getCurrentDateTime()));

            new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    completeTrip(response);
                }

                @Override
                public void onFailure(String error) {
                    showToast(error);
                }
            }).postJson("UpdateJobStatusV2", jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Update job status with payment mode */
    private void updateJobStatusWithMode(String paymentMode) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("JobStatusCMD", requestBuilder.buildJobStatusCommandWithMode("10", "0", requestBuilder.getCurrentDateTime(), paymentMode));

            new ApiRequester(this, true, "Please Wait", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    completeTrip(response);
                }

                @Override
                public void onFailure(String error) {
                    showToast(error);
                }
            }).postJson("UpdateJobStatusV2", jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Show trip details either from stored trip values or server responses */
    private void showTripDetails(String tripStartResponse, String tripEndResponse) {
        try {
            // Sends the raw start response to the server as a log packet before any parsing, so it
            // is recorded even if parsing fails below.
            new GPRSService().sendToServer(requestBuilder.buildErrorLogs("ResponsePacket_TripReceipt_" + tripStartResponse));

            // Job types 2, 3 and 6 are filled from the JSON responses; every other type, including
            // the default 0, is filled from the stored taxi values.
            if (sessionPrefs.getInt("JOBTYPEVAL", 0) != 2
                    && sessionPrefs.getInt("JOBTYPEVAL", 0) != 3
                    && sessionPrefs.getInt("JOBTYPEVAL", 0) != 6) {

                pickupLocationText.setText(sessionPrefs.getTaxiString("TAXIPICKUPLOCATION", "N/A"));
                // Stored times hold a date and a time separated by one space; index 0 goes to the
                // date view and index 1 to the time view.
                pickupDateText.setText(sessionPrefs.getTaxiString("TAXIPICKUPTIME", "N/A").split("\\ ")[0]);
                pickupTimeText.setText(sessionPrefs.getTaxiString("TAXIPICKUPTIME", "N/A").split("\\ ")[1]);
                dropLocationText.setText(sessionPrefs.getTaxiString("TAXIDROPLOCATION", "N/A"));
                dropDateText.setText(sessionPrefs.getTaxiString("TAXIDROPTIME", "N/A").split("\\ ")[0]);
                dropTimeText.setText(sessionPrefs.getTaxiString("TAXIDROPTIME", "N/A").split("\\ ")[1]);
                String duration = requestBuilder.formatCompletedTripData(sessionPrefs.getTaxiString("TAXIPICKUPTIME", "N/A"),
                        sessionPrefs.getTaxiString("TAXIDROPTIME", "N/A"));
                // Removes the "Rs." prefix before formatting, so a stored "Rs. 250" becomes "250"
                // and then fills the rs string resource.
                totalFareText.setText(getString(R.string.rs, sessionPrefs.getTaxiString("TAXITOTALFARE", "0").replace("Rs.", "").trim()));
                totalDistanceText.setText("TOTAL DISTANCE : " + sessionPrefs.getTaxiString("TAXITOTALKM", "0"));
                totalDurationText.setText("TOTAL DURATION : " + duration + " mins");
                distanceValue = sessionPrefs.getTaxiString("TAXITOTALKM", "0");
                tripStartTime = sessionPrefs.getTaxiString("TAXIPICKUPTIME", "N/A").split("\\ ")[1];
                tripEndTime = sessionPrefs.getTaxiString("TAXIDROPTIME", "N/A").split("\\ ")[1];
                amountToPay = sessionPrefs.getTaxiString("TAXITOTALFARE", "0").replace("Rs.", "").trim();

                try {
                    // The default "0|0|0|0" sets all four tax fields to "0". With fewer than four
                    // parts, the indexing throws and the catch keeps the fields that were already
                    // assigned.
                    String[] taxData = sessionPrefs.getString("TAXITAX", "0|0|0|0").split("\\|");
                    if (taxData.length > 0) {
                        totalFareValue = taxData[0];
                        sgstValue = taxData[1];
                        cgstValue = taxData[2];
                        igstValue = taxData[3];
                    } else {
                        totalFareValue = "0";
                        sgstValue = "0";
                        cgstValue = "0";
                        igstValue = "0";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The start response's Response field is pipe-separated: index 3 is distance,
                    // index 4 is duration, and indexes 10 to 13 are total fare and the three
                    // taxes.
                    JSONObject startJson = new JSONObject(tripStartResponse);
                    String[] startData = startJson.getString("Response").split("\\|");
                    startJson.optString("LowRatingReasons");

                    if (startJson.has("Message"))
                        messageText.setText(startJson.getString("Message"));

                    JSONObject endJson = new JSONObject(tripEndResponse);
                    String[] endData = endJson.getString("Response").split("\\|");

                    // The payment breakdown views are filled only when the payment-button flag is
                    // on, matching the visibility that onCreate sets for the breakdown layout.
                    if (sessionPrefs.getBoolean("ADDPAYMENTBUTTON", false)) {
                        tripTotalText.setText(getString(R.string.rs, startJson.getString("Totalfare")));
                        paidOnlineText.setText(getString(R.string.rs, startJson.getString("OnlinePayment")));
                        cashCollectedText.setText(getString(R.string.rs, startJson.getString("CashPayment")));
                        extraFareText.setText(getString(R.string.rs, startJson.getString("ExtraFare")));
                        nightChargesText.setText(getString(R.string.rs, startJson.getString("NightCharges")));
                    }

                    try {
                        distanceValue = startData[3];
                        totalDistanceText.setText("TOTAL DISTANCE : " + startData[3]);
                        totalDurationText.setText("TOTAL DURATION : " + startData[4]);
                        tripStartTime = startJson.getString("TripStartTime");
                        tripEndTime = startJson.getString("TripEndTime");

                        // A separate try, so a response too short for the tax indexes is logged
                        // and shown while the distance and duration already set are kept.
                        try {
                            totalFareValue = startData[10];
                            sgstValue = startData[11];
                            cgstValue = startData[12];
                            igstValue = startData[13];
                        } catch (Exception e) {
                            new GPRSService().sendToServer(requestBuilder.buildErrorLogs("ResponsePacket_TripReceipt_Catch1_" + e.getMessage()));
                            requestBuilder.showToast(e.getMessage());
                            e.printStackTrace();
                        }

                        // The trip packet's pipe-separated fields build a TripRecord. Status "1"
                        // shows a zero fare and the mode-of-pay label; any other status shows
                        // AmountToBePaid, which is also what gets printed.
                        TripRecord trip = new TripRecord(sessionPrefs.getString("TRIPPACKET", "").split("\\|"));
                        if (trip.getStatus().equals("1")) {
                            totalFareText.setText(getString(R.string.rs, "0"));
                            findViewById(R.id.txt_modeofpay).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.txt_modeofpay).setVisibility(View.GONE);
                            totalFareText.setText(getString(R.string.rs, startJson.getString("AmountToBePaid")));
                            amountToPay = startJson.getString("AmountToBePaid");
                        }

                        // Each of these three views is still empty only if nothing above set it;
                        // the end response's matching field, or Response indexes 3 and 4, then
                        // fill it.
                        if (totalFareText.getText().toString().length() == 0)
                            totalFareText.setText("₹ " + endJson.getString("AmountToBePaid"));
                        if (totalDistanceText.getText().toString().length() == 0)
                            totalDistanceText.setText("TOTAL DISTANCE : " + endData[3]);
                        if (totalDurationText.getText().toString().length() == 0)
                            totalDurationText.setText("TOTAL DURATION : " + endData[4]);

                        if (sessionPrefs.getBoolean("ADDPAYMENTBUTTON", false)) {
                            // Each empty breakdown view is filled with a rupee prefix. Total,
                            // online, cash and extra fare come from the end response; night
                            // charges come from the start response.
                            if (tripTotalText.getText().toString().length() == 0)
                                tripTotalText.setText("₹ " + endJson.getString("Totalfare"));
                            if (paidOnlineText.getText().toString().length() == 0)
                                paidOnlineText.setText("₹ " + endJson.getString("OnlinePayment"));
                            if (cashCollectedText.getText().toString().length() == 0)
                                cashCollectedText.setText("₹ " + endJson.getString("CashPayment"));
                            if (extraFareText.getText().toString().length() == 0)
                                extraFareText.setText("₹ " + endJson.getString("ExtraFare"));
                            if (nightChargesText.getText().toString().length() == 0)
                                nightChargesText.setText("₹ " + startJson.getString("NightCharges"));
                        }
                    } catch (Exception e) {
                        // Each catch logs with its own tag (Catch1, Catch2, Catch3), so the server
                        // log shows which stage failed.
                        new GPRSService().sendToServer(requestBuilder.buildErrorLogs("ResponsePacket_TripReceipt_Catch2_" + e.getMessage()));
                        requestBuilder.showToast(e.getMessage());
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Reached when either response string cannot be parsed as JSON or lacks
                    // Response; none of the JSON-based views are then filled.
                    new GPRSService().sendToServer(requestBuilder.buildErrorLogs("ResponsePacket_TripReceipt_Catch3_" + e.getMessage()));
                    requestBuilder.showToast(e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Utility for converting integer to byte */
    public static byte lowByteOf(int value) {
        byte[] array = ByteBuffer.allocate(4).putInt(value).array();
        for (int k = 0; k < array.length; k++) {
            // Prints all four bytes in hex to standard output before returning.
            System.out.println("Kiran  [" + k + "] = " + "0x" + HexUtils.toHex(array[k]));
        }
        return array[3];
    }

    /** Navigate to next screen based on rating status */
    private void goToNextScreen() {
        try {
            Intent intent;
            if (sessionPrefs.getBoolean("RACRATINGSTATUS", false)) {
                intent = new Intent(TripReceipt.this, CustomerRating.class);
            } else {
                sessionPrefs.putBoolean("TRIPAVAILABLE", false);
                intent = new Intent(TripReceipt.this, HomePage.class);
            }
            startActivity(intent);
            // Finishing removes the receipt from the back stack, since back presses here are
            // ignored.
            finish();
        } catch (Exception e) {
            // Any failure still ends on the home screen with the trip flag cleared, so the driver
            // never stays on the receipt.
            sessionPrefs.putBoolean("TRIPAVAILABLE", false);
            startActivity(new Intent(TripReceipt.this, HomePage.class));
            finish();
        }
    }

    /** Complete trip and update retained trip count/distance/duration */
    private void completeTrip(JSONObject response) {
        try {
            // Loads the stored shift record asynchronously, and all navigation happens inside the
            // callback.
            tripData.getShiftDetailsAsync(new DriveDatabase.ResultCallback<ShiftBean>() {
                @Override
                public void onResult(boolean success, ShiftBean record) {
                    int jobType = sessionPrefs.getInt("JOBTYPEVAL", 0);
                    // For job types 4 and 5, the trip count, duration and kilometres are added to
                    // the shift totals, which are stored as strings and parsed on each update; for
                    // example a count of "3" becomes "4".
                    if (jobType == 4 || jobType == 5) {
                        record.setTaxiJobCount(String.valueOf(Integer.parseInt(record.getTaxiJobCount()) + 1));

                        // The duration runs from the stored pickup time to now, not to the stored
                        // drop time, and is parsed as a float before being added.
                        float totalTime = Float.parseFloat(requestBuilder.formatCompletedTripData(
                                sessionPrefs.getTaxiString("TAXIPICKUPTIME", "0"),
                                requestBuilder.getCurrentDateTime()
                        ));
                        record.setTaxiDuration(String.valueOf(Float.parseFloat(record.getTaxiDuration()) + totalTime));

                        // A stored "12.5 KM" becomes "12.5 km", then "12.5 " after removing "km",
                        // then 12.5 after trimming, and that is added to the running total.
                        record.setTaxiJobKm(String.valueOf(
                                Float.parseFloat(record.getTaxiJobKm()) +
                                        Float.parseFloat(sessionPrefs.getTaxiString("TAXITOTALKM", "0").toLowerCase().replace("km", "").trim())
                        ));

                        // The shift record is saved first; then the trip flag and RAC payment
                        // values are cleared so the next trip starts without them.
                        tripData.saveShiftDetails(record);
                        sessionPrefs.save();
                        sessionPrefs.putBoolean("TRIPAVAILABLE", false);
                        // Clear RAC payment confirmation values
                        sessionPrefs.putBoolean("RACDRIVERPAYMENTCONFIRMATION", false);
                        sessionPrefs.putString("RACPAYMENTMODE", "");
                        startActivity(new Intent(TripReceipt.this, HomePage.class));
                        finish();
                    } else {
                        goToNextScreen();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServerMessage(String message) {
        // Not implemented
    }

    /** Handle back press - block it */
    @Override
    public void onBackPressed() {

    }
    /** Log trip end event for analytics */
    private void logTripEndEvent() {
        // The event always carries http_code "200", status "Success" and an empty error message;
        // the timestamp is in epoch milliseconds and the location is latitude|longitude.
        Bundle bundle = new Bundle();
        bundle.putString("id", sessionPrefs.getString("TRIPID", "N/A"));
        bundle.putString("http_code", "200");
        bundle.putString("location", LocationHolder.latitude + "|" + LocationHolder.longitude);
        bundle.putString("timestamp", String.valueOf(new Date().getTime()));
        bundle.putString("error_message", "");
        bundle.putString("status", "Success");

        analytics.logEvent("TripEnd", bundle);
    }


    /**
     * method to show payment mode selection dialog
     */
    private void showFinishDialog() {

        // Payment-mode chooser opened by the Paid choice. Unlike showPaymentModeDialog, it can be
        // dismissed by tapping outside or pressing back.
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_street_tripfinish);
            dialog.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            LinearLayout walletLayout = (LinearLayout) dialog.findViewById(R.id.LL_paymentwallet);
            LinearLayout cashLayout = (LinearLayout) dialog.findViewById(R.id.LL_paymentcash);

            Button submitButton = (Button) dialog.findViewById(R.id.btn_submit);
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            final RadioButton walletRadio = (RadioButton) dialog.findViewById(R.id.radio_wallet);
            final RadioButton cashRadio = (RadioButton) dialog.findViewById(R.id.radio_cash);
            walletRadio.setOnCheckedChangeListener(null);
            cashRadio.setOnCheckedChangeListener(null);

            walletLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The codes here ("3" for wallet, "2" for cash) differ from the "Wallet" and
                    // "Cash" strings that showPaymentModeDialog stores in the same array slot.
                    selectedPaymentMode[0] = "3";
                    walletRadio.setChecked(true);
                    cashRadio.setChecked(false);
                }
            });

            cashLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPaymentMode[0] = "2";
                    walletRadio.setChecked(false);
                    cashRadio.setChecked(true);
                }
            });

            cancelButton.setOnClickListener(new DismissDialogListener(dialog));

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the checks, so a submit with no mode closes
                    // it and only shows the toast.
                    dialog.dismiss();
                    try {
                        if (selectedPaymentMode[0] != null) {
                            // For job types 4 and 5 the code chosen here is not sent; either the
                            // Wallet/Cash dialog opens and resets the slot, or "Cash" is posted.
                            // Other types send the code with the job status.
                            int tripType = sessionPrefs.getInt("JOBTYPEVAL", 0);
                            if (tripType == 4 || tripType == 5) {
                                // && binds tighter than ||. The Wallet/Cash dialog opens when
                                // MDTIntegration is off, or when it is on and the trip packet
                                // contains the RAC marker. Only MDTIntegration on without the
                                // marker posts "Cash" directly.
                                if (!sessionPrefs.getBoolean("MDTIntegration", false) || sessionPrefs.getBoolean("MDTIntegration", false) && sessionPrefs.getString("TRIPPACKET", "").contains("$SUNRACTRIP")) {
                                    showPaymentModeDialog();
                                } else {
                                    updatePaymentStatus("Cash");
                                }
                            } else {
                                updateJobStatusWithMode(selectedPaymentMode[0]);
                            }
                        } else {
                            Toast.makeText(TripReceipt.this, "Select Payment Mode", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connect to bluetooth printer
     */
    private void connectToPrinterSocket() {
        // The handler must be created here, on the main thread, so its posts from the worker
        // thread reach the UI thread.
        handler = new Handler();
        final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard SerialPortService ID
        // The socket connect blocks, so it runs on its own thread; only the toasts, dialog changes
        // and printing are posted back.
        Thread printerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // bondedPrinterDevice is non-null here, because connectPrinter is only reached
                    // after searchBluetoothPrinter has set it.
                    bluetoothSocket = bondedPrinterDevice.createRfcommSocketToServiceRecord(uuid);
                    bluetoothSocket.connect();
                    printerOutputStream = bluetoothSocket.getOutputStream();
                    // On success the dialog closes and the receipt prints at once, so the first
                    // tap on print both connects and prints.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TripReceipt.this, "Connected successfully With Bluetooth Printer", Toast.LENGTH_SHORT).show();
                            progressDialog4.cancel();
                            printReceipt();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any connect failure closes the shared dialog and asks the driver to pair;
                    // bondedPrinterDevice stays set, so the next tap on print goes straight to
                    // printReceipt.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog4.cancel();
                            Toast.makeText(TripReceipt.this, "Bluetooth not Connected.Please pair with bluetooth printer", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        printerThread.start();
    }

    /**
     * Check and enable bluetooth
     */
    void checkBluetoothAdapter() {
        // Entry point of the printer flow when no paired printer is known yet or a write has
        // failed.
        try {
            progressDialog4.setMessage("Checking bluetooth connection..");
            if (!progressDialog4.isShowing()) progressDialog4.show();
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                //Device doesn't support Bluetooth
                Toast.makeText(TripReceipt.this, "No bluetooth adapter available", Toast.LENGTH_LONG).show();
                progressDialog4.cancel();
            }
            // When Bluetooth is off, the system enable prompt is launched; the answer arrives in
            // onActivityResult, which continues with searchBluetoothPrinter.
            if (!bluetoothAdapter.isEnabled()) {
                progressDialog4.cancel();
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableAdapter, enableBluetoothRequestCode);
                Toast.makeText(TripReceipt.this, "Enable Bluetooth from settings", Toast.LENGTH_LONG).show();
            } else {
                searchBluetoothPrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect the printer
     */
    void connectPrinter() {
        // Shows the dialog, then starts the socket connect on a background thread; everything
        // after that happens in the thread's posted callbacks.
        try {
            progressDialog4.setMessage("Connecting with printer..");
            // The progress dialog becomes non-cancelable from here on, so it closes only when
            // connectPrinter's catch or the connect's success or failure path cancels it.
            progressDialog4.setCancelable(false);
            if (!progressDialog4.isShowing()) progressDialog4.show();
            connectToPrinterSocket();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog4.cancel();
            Toast.makeText(TripReceipt.this, "Bluetooth not Connected.Please pair with bluetooth printer", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Print the trip receipt
     */
    void printReceipt() {
        // Builds a plain-text receipt from the vendor and vehicle values, the trip id and the trip
        // fields. Any field that was never set prints as "NA".
        try {
            String printerData = "        " + sessionPrefs.getValue("VENDORNAME") + "      " + "\n";
            printerData = printerData + "\n Cab No:  " + sessionPrefs.getValue("VEHICLENO");
            printerData = printerData + "\n Trip id: " + sessionPrefs.getString("TRIPID", "NA");
            printerData = printerData + "\n Trip Start:  " + tripStartTime;
            printerData = printerData + "\n Trip End:  " + tripEndTime;
            printerData = printerData + "\n Km Travelled:  " + distanceValue;
            printerData = printerData + "\n--------------------------------";
            printerData = printerData + "\n";
            printerData = printerData + "         Total Fare:   " + totalFareValue + "\n";
            printerData = printerData + "         Sgst:         " + sgstValue + "\n";
            printerData = printerData + "         Cgst:         " + cgstValue + "\n";
            printerData = printerData + "         Igst:         " + igstValue + "\n";
            printerData = printerData + "\n         AMOUNT TO PAY:" + amountToPay;
            printerData = printerData + "\n--------------------------------";
            printerData = printerData + "\n  Thank you for choosing " + sessionPrefs.getValue("VENDORNAME") + "\n";
            printerData = printerData + "\n     THANK YOU,VISIT AGAIN   " + "\n";
            printerData = printerData + "\n" + "---Powered by northgate labs---" + "\n";
            printerData = printerData + "\n";
            printerData = printerData + "\n\n ";
            // The text is encoded with the platform default charset before being written.
            printerOutputStream.write(printerData.getBytes());
            // Six single bytes follow the text; write(int) sends only the low 8 bits, and
            // lowByteOf returns exactly those bits, so each constant is sent unchanged.
            printerOutputStream.write(lowByteOf(0x1D));
            printerOutputStream.write(lowByteOf(0x68));
            printerOutputStream.write(lowByteOf(0xa2));
            printerOutputStream.write(lowByteOf(0x1D));
            printerOutputStream.write(lowByteOf(0x77));
            printerOutputStream.write(lowByteOf(0x02));
        } catch (Exception e) {
            // A failed write, including a null stream when no connection was ever made, restarts
            // the flow from the adapter check, which reconnects and prints again.
            e.printStackTrace();
            checkBluetoothAdapter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other outcome, including a refused enable prompt, shows the toast and stops the
        // printer flow.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == enableBluetoothRequestCode && resultCode == Activity.RESULT_OK) {
                searchBluetoothPrinter();
            } else {
                Toast.makeText(TripReceipt.this, "Please enable bluetooth from settings to continue printing..", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database, preferences, request builder and analytics are created before the try, so
        // they exist for showTripDetails, the listeners and logTripEndEvent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_receipt);
        tripData = new DriveDatabase(this);
        sessionPrefs = new PreferenceStore(this);
        requestBuilder = new ServerMessageBuilder(this);
        analytics = FirebaseAnalytics.getInstance(this);
        try {
            Intent intent = getIntent();
            // The trip-end response comes from the launching intent and is passed to
            // showTripDetails as its second argument.
            String tripEndResponse = intent.getStringExtra("Tripend_response");
            Log.e("tripend_Response", "extrass----->" + tripEndResponse);

            // Created before any listener is attached, because every printer step uses this
            // dialog.
            progressDialog4 = new ProgressDialog(this);
            Button finishButton = (Button) findViewById(R.id.btn_finish);
            totalFareText = (TextView) findViewById(R.id.txt_totalFare);

            dropLocationText = (TextView) findViewById(R.id.droplocation);
            pickupLocationText = (TextView) findViewById(R.id.pickuplocation);
            dropTimeText = (TextView) findViewById(R.id.txt_droptime);
            dropDateText = (TextView) findViewById(R.id.txt_dropdate);
            pickupTimeText = (TextView) findViewById(R.id.txt_pickuptime);
            pickupDateText = (TextView) findViewById(R.id.txt_pickupdate);

            totalDistanceText = (TextView) findViewById(R.id.txt_totalDistance);
            totalDurationText = (TextView) findViewById(R.id.txt_totalDuration);
            tripTotalText = (TextView) findViewById(R.id.tv_triptotal);
            paidOnlineText = (TextView) findViewById(R.id.tv_paidonline);
            cashCollectedText = (TextView) findViewById(R.id.tv_cashcollected);
            extraFareText = (TextView) findViewById(R.id.tv_extrafare);
            nightChargesText = (TextView) findViewById(R.id.tv_nightcharges);

            messageText = (TextView) findViewById(R.id.txt_Messagedetails);

            Button printButton = (Button) findViewById(R.id.btn_print);
            fareDetailsLayout = (LinearLayout) findViewById(R.id.ll_faredetails);
            checkPaymentButton = (Button) findViewById(R.id.btn_checkpayment);

            // The print button is shown only when the printer preference is on.
            if (sessionPrefs.getBoolean("SHOWPRINTER", false))
                printButton.setVisibility(View.VISIBLE);
            else printButton.setVisibility(View.GONE);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // No paired printer has been found yet, so the full Bluetooth check,
                        // search and connect runs.
                        if (bondedPrinterDevice == null) {
                            checkBluetoothAdapter();
                        } else {
                            printReceipt();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // The database is opened before showTripDetails and before any finish path reaches
            // completeTrip's shift query.
            tripData.open();
            // The stored start response is the first source that showTripDetails parses for job
            // types 2, 3 and 6.
            String tripStartResponse = sessionPrefs.getString("RACTRIPRESPONSE", "");

            // The breakdown layout and the check-payment button share one flag, the same one
            // showTripDetails reads before filling the breakdown views.
            if (sessionPrefs.getBoolean("ADDPAYMENTBUTTON", false)) {
                fareDetailsLayout.setVisibility(View.VISIBLE);
                checkPaymentButton.setVisibility(View.VISIBLE);
            } else {
                fareDetailsLayout.setVisibility(View.GONE);
                checkPaymentButton.setVisibility(View.GONE);
            }

            checkPaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The payment-details request sends job status "9" with the trip, vendor,
                    // vehicle, current location and stored request number.
                    JSONObject getPaymentRequest = new JSONObject();
                    try {
                        getPaymentRequest.put("JobNo", sessionPrefs.getString("TRIPID", "N/A"));
                        getPaymentRequest.put("JobStatus", "9");
                        getPaymentRequest.put("VendorId", sessionPrefs.getValue("VendorId"));
                        getPaymentRequest.put("VendorName", sessionPrefs.getValue("VENDORNAME"));
                        getPaymentRequest.put("VehicleNo", sessionPrefs.getValue("VEHICLENO"));
                        getPaymentRequest.put("Lat", LocationHolder.latitude);
                        getPaymentRequest.put("Lon", LocationHolder.longitude);
                        getPaymentRequest.put("RequestNo", sessionPrefs.getString("MMTREQUESTNO", "N/A"));
                        Log.e("RspnsPcket_ChckPaymnt", "request--->" + getPaymentRequest);

                        new ApiRequester(TripReceipt.this, true, "Please Wait", new ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // A successful reply hides the mode-of-pay label whatever the
                                // flag, and logs the full reply to the server.
                                findViewById(R.id.txt_modeofpay).setVisibility(View.GONE);
                                new GPRSService().sendToServer(requestBuilder.buildErrorLogs("ResponsePacket_CheckPayment_" + response.toString()));
                                if (sessionPrefs.getBoolean("ADDPAYMENTBUTTON", false)) {
                                    try {
                                        tripTotalText.setText(getString(R.string.rs, response.getJSONObject("paymentDetails").getString("totalFare")));
                                        paidOnlineText.setText(getString(R.string.rs, response.getJSONObject("paymentDetails").getString("onlinePayment")));
                                        totalFareText.setText(getString(R.string.rs, response.getJSONObject("paymentDetails").getString("amountToBeCollected")));
                                        // The collectible amount from the reply replaces
                                        // amountToPay, so a later print shows the refreshed value.
                                        amountToPay = response.getJSONObject("paymentDetails").getString("amountToBeCollected");

                                        // Either level may hold Message, but only the nested one
                                        // is read. If only the top level has it, getString throws,
                                        // and the catch logs it after the amounts above were
                                        // already set.
                                        if (response.has("Message") || response.getJSONObject("paymentDetails").has("Message"))
                                            messageText.setText(response.getJSONObject("paymentDetails").getString("Message"));
                                    } catch (JSONException e) {
                                        new GPRSService().sendToServer(requestBuilder.buildErrorLogs("CheckPayment_Catch_" + e.getMessage()));
                                        requestBuilder.showToast(e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                showToast(error);
                            }
                        }).postJson("getTripPaymentDetails", getPaymentRequest);
                    } catch (Exception e) {
                        new GPRSService().sendToServer(requestBuilder.buildErrorLogs("CheckPayment_Catch2_" + e.getMessage()));
                        requestBuilder.showToast(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            // Runs after every view is bound and the database is open, because it writes to those
            // views.
            showTripDetails(tripStartResponse, tripEndResponse);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the confirmation flag on, the driver first answers Paid or NotPaid;
                    // otherwise the trip is finished without this step.
                    if (sessionPrefs.getBoolean("RACDRIVERPAYMENTCONFIRMATION", false)) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TripReceipt.this);
                        alertBuilder.setTitle("Payment Confirmation");

                        alertBuilder.setMessage("Are you sure the payment has been completed for this trip?");

                        alertBuilder.setPositiveButton("Paid", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Paid opens the finish dialog, where a cash or wallet code is
                                // chosen.
                                showFinishDialog();
                            }
                        });

                        alertBuilder.setNegativeButton("NotPaid", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // NotPaid routes like the plain path for job types 4 and 5; other
                                // types post job status with mode "0" instead of choosing a code.
                                dialog.cancel();
                                int tripType = sessionPrefs.getInt("JOBTYPEVAL", 0);
                                if (tripType == 4 || tripType == 5) {
                                    if (!sessionPrefs.getBoolean("MDTIntegration", false) || sessionPrefs.getBoolean("MDTIntegration", false) && sessionPrefs.getString("TRIPPACKET", "").contains("$SUNRACTRIP")) {
                                        showPaymentModeDialog();
                                    } else {
                                        updatePaymentStatus("Cash");
                                    }
                                } else {
                                    updateJobStatusWithMode("0");
                                }
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {
                        // Without confirmation, job types 4 and 5 go through the Wallet/Cash
                        // routing, and every other type posts the plain job status.
                        int tripType = sessionPrefs.getInt("JOBTYPEVAL", 0);
                        if (tripType == 4 || tripType == 5) {
                            if (!sessionPrefs.getBoolean("MDTIntegration", false) || sessionPrefs.getBoolean("MDTIntegration", false) && sessionPrefs.getString("TRIPPACKET", "").contains("$SUNRACTRIP")) {
                                showPaymentModeDialog();
                            } else {
                                updatePaymentStatus("Cash");
                            }
                        } else {
                            updateJobStatus();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the analytics event is logged even when the screen setup threw.
        logTripEndEvent();
    }


    @Override
    protected void onDestroy() {
        // Turns off Bluetooth, then unregisters both receivers, in a single try. A receiver never
        // registered (when no scan ran) makes unregisterReceiver throw IllegalArgumentException,
        // which the catch absorbs, skipping any later call in the block.
        super.onDestroy();

        try {
            disableBluetooth();
            unregisterReceiver(bondStateReceiver);
            unregisterReceiver(discoveryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initSession(PreferenceStore sessionManager) {
        // Saves this screen's class name under LASTACTIVITY.
        sessionManager.putString("LASTACTIVITY", TripReceipt.class.getName());
    }


    @Override
    protected void onResume() {
        super.onResume();
        new NetworkErrorDialog(this);
    }
}
