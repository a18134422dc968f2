/*
 * Keeps a local queue of outbound packet strings in DriveDatabase and drains it to the server one
 * record at a time through ApiRequester. Each drain step reads one pending record, maps the action
 * in its first '|' field to an endpoint and JSON key, and posts it; an acknowledged Status deletes
 * the record and reads the next, while a failure posts a read 30 seconds later that runs only when
 * online. NetworkMonitor callbacks keep the online flag current, restart the drain on reconnect
 * and queue a network-change packet on each transition. A partial wake lock is taken around each
 * asynchronous step.
 */
package com.ralvimex.drive.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.DriveDatabase;
import app.aldetec.ServerMessageBuilder;
import core.base.app.network.NetworkMonitor;
import core.base.app.network.ResponseCallback;
import app.models.RawDataRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class SyncManager implements NetworkMonitor.NetworkStateListener {


    private Context context;
    private DriveDatabase dataStore;
    /**
     * Last known connectivity; read when a retry fires and after each insert, and updated only at
     * the end of onNetworkStateChanged.
     */
    private boolean online;
    private Handler handler;
    private PreferenceStore prefs;
    /**
     * True only after a read found the queue empty; storeAndUpload uses it to decide whether a new
     * record must start a drain.
     */
    private boolean retryPending;
    private NetworkMonitor networkMonitor;
    private PowerManager.WakeLock wakeLock;
    Button cardButton, sanitisationButton, faceMaskButton,infographicButton;
    /**
     * cardType is set by the five-argument constructor and actionType by the four-argument one;
     * the other stays empty, and sendUpload and resolveService branch on them.
     */
    String cardType = "";
    ImageView cardImage, sanitisationImage,faceMaskImage,infographicImage;
    String actionType = "";
    /**
     * This holds the last payload given to startUpload.
     */
    String lastPayload;
    /**
     * Both flags are set together when a SanitisationKit_true upload is acknowledged.
     */
    boolean sanitisationSent, sanitisationDone;


    private void logEvent(String type, String message) {
    }

    /**
     * The two-minute timeout lets the lock lapse even when a matching release is never reached,
     * for example when a callback never arrives.
     */
    private void acquireWakeLock() {
        try {
            wakeLock.acquire(2 * 60 * 1000L);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * isHeld prevents releasing a lock that already timed out or was never acquired, which would
     * otherwise throw.
     */
    private void releaseWakeLock() {
        if (wakeLock != null&&wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Deleting is the last step of an acknowledged upload: on success the next pending record is
     * read, continuing the drain, and on failure the read is retried in 30 seconds.
     */
    private void deleteRecord(final String recordId) {
        try {
            logEvent("delete", recordId);
            acquireWakeLock();
            dataStore.deleteRawDataAsync(recordId, new DriveDatabase.ResultCallback<Void>() {
                @Override
                public void onResult(boolean success, Void result) {
                    if (success) {
                        fetchPendingUploads();
                    } else {
                        scheduleRetry();
                    }
                    releaseWakeLock();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Example: a record "$SUNPOLL|..." resolves to "PollingProcess|PollingCMD", so the body is
     * {"PollingCMD": record} posted to endpoint PollingProcess. GeneralService and
     * DriverappSendAlerts have no '|' part; they send the record as Packet with the stored
     * SHIFTID, default "0", and the whole name is the endpoint.
     */
    private void sendUpload(final String request, final String recordId) {
        try {
            // The action is the first '|' field of the queued record.
            final String action = request.trim().split("\\|")[0];
            String method = resolveService(action);
            JSONObject jsonObject = new JSONObject();

            try {

                if (method.equals("GeneralService") || method.equals("DriverappSendAlerts")) {
                    jsonObject.put("Packet", request);
                    jsonObject.put("ShiftID", prefs.getString("SHIFTID", "0"));
                } else if (method.contains("DriverAppUploadImages")) {
                    jsonObject.put(method.split("\\|")[1], request);
                } else if (method.contains("DriverAppUploadImagesV2")) {
                    jsonObject.put(method.split("\\|")[1], request);
                } else {
                    jsonObject.put(method.split("\\|")[1], request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            acquireWakeLock();
            // This requester has no dialog, and the reply arrives only through these callbacks,
            // each of which releases the wake lock taken above.
            new ApiRequester(context, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Comparing optString with "true" matches a boolean true or the string
                        // "true" alike; the view updates below depend on which views the chosen
                        // constructor filled.
                        if (jsonObject.optString("Status").equalsIgnoreCase("true") && cardType.equalsIgnoreCase("InfographicCard")) {
                            if (cardType.equalsIgnoreCase("InfographicCard")) {
                                cardButton.setVisibility(View.GONE);
                                cardImage.setVisibility(View.VISIBLE);
                                // Acknowledging the infographic card ends monitoring for this
                                // instance through stopMonitoring, which also unregisters the
                                // location receiver.
                                stopMonitoring();

                            }
                        }



                        if (jsonObject.optString("Status").equalsIgnoreCase("true") && actionType.equalsIgnoreCase("SanitisationKit")) {

                            sanitisationButton.setVisibility(View.GONE);
                            sanitisationImage.setVisibility(View.VISIBLE);
                            PreferenceStore preferenceStore = new PreferenceStore(context);
                            // Records when the sanitisation kit was acknowledged, in epoch
                            // milliseconds, under camera_click_time.
                            preferenceStore.putLong("camera_click_time", Calendar.getInstance().getTimeInMillis());


                        }
                        if (jsonObject.optString("Status").equalsIgnoreCase("true") && actionType.equalsIgnoreCase("SanitisationKit_true")) {
                            sanitisationDone = true;
                            sanitisationSent = true;
                            sanitisationButton.setVisibility(View.GONE);
                            sanitisationImage.setVisibility(View.VISIBLE);
                            infographicButton.setVisibility(View.GONE);
                            infographicImage.setVisibility(View.VISIBLE);
                        }

                        if (jsonObject.optString("Status").equalsIgnoreCase("true") && (actionType.equalsIgnoreCase("FaceMask")|| actionType.equalsIgnoreCase("facemask_Extras"))) {

                            faceMaskButton.setVisibility(View.GONE);
                            faceMaskImage.setVisibility(View.VISIBLE);

                        }



                        // getBoolean accepts a boolean or the strings "true" and "false" in any
                        // case, and throws when Status is missing or holds anything else, which
                        // sends control to the catch below.
                        if (jsonObject.getBoolean("Status")) {
                            deleteRecord(recordId);
                        } else {
                            scheduleRetry();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A reply without Status is retried; an acknowledged record whose view
                        // update threw is still deleted, so the queue keeps draining.
                        if (jsonObject.optBoolean("Status")) {
                            deleteRecord(recordId);
                        } else {
                            scheduleRetry();
                        }
                    }
                    releaseWakeLock();
                }


                @Override
                public void onFailure(String message) {
                    // Transport errors and empty or non-JSON replies leave the record queued and
                    // retry the read in 30 seconds.
                    scheduleRetry();
                    releaseWakeLock();
                }
            }).postJson(method.split("\\|")[0], jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One step of the drain; the chain runs through sendUpload and deleteRecord back to here until
     * a read finds no record.
     */
    private void fetchPendingUploads() {
        try {
            acquireWakeLock();
            // Reads one pending record. Status "0" is sent and any other status is deleted unsent.
            // An empty result sets retryPending so the next insert restarts the drain; a drain under
            // way clears it, so an insert meanwhile starts no second drain.
            retryPending = false;
            dataStore.getRawDataAsync(new DriveDatabase.ResultCallback<RawDataRecord>() {
                @Override
                public void onResult(boolean success, RawDataRecord entry) {
                    if (success) {
                        if (entry != null) {
                            if (entry.getStatus().equals("0")) {
                                try {
                                    sendUpload(entry.getPayload(), entry.getId());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // A record whose status is not "0" is removed without sending, and
                                // its deletion continues the drain just like an acknowledged
                                // upload.
                                deleteRecord(entry.getId());
                            }
                        } else {
                            retryPending = true;
                        }
                    } else {
                        scheduleRetry();
                    }
                    releaseWakeLock();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Builds the collaborators every path needs; online starts from NetworkMonitor's current
     * state, so startMonitoring can drain at once. new Handler() binds to the calling thread's
     * Looper, so the constructor must run on a thread that has one, and delayed retries run on
     * that thread.
     */
    public SyncManager(Context context) {
        try {
            this.context = context;
            new ServerMessageBuilder(context);
            handler = new Handler();
            prefs = new PreferenceStore(context);
            networkMonitor = new NetworkMonitor(context, this);
            online = networkMonitor.isConnected();
            dataStore = new DriveDatabase(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same setup as the one-argument constructor, plus the card button and image used by the
     * cardType branch in sendUpload; actionType stays empty.
     */
    public SyncManager(Context context, Button button_, ImageView imageView, String type, int index) {
        try {
            this.context = context;
            cardType = type;
            cardButton = button_;
            cardImage = imageView;
            Log.e("values--->" + cardType, "values---->" + type);
            handler = new Handler();
            new ServerMessageBuilder(context);
            prefs = new PreferenceStore(context);
            networkMonitor = new NetworkMonitor(context, this);
            online = networkMonitor.isConnected();
            dataStore = new DriveDatabase(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The views are filled only for the listed actionType values; context is kept for every value.
     */
    public SyncManager(Context context, Button button_, ImageView imageView, String actionType) {
        try {
            this.context = context;
            this.actionType = actionType;
            if (actionType.equalsIgnoreCase("SanitisationKit")) {
                this.context = context;
                sanitisationImage = imageView;
                sanitisationButton = button_;
            }
            // The four face-mask spellings all fill the same face-mask views; sendUpload switches
            // them only for FaceMask and facemask_Extras, while resolveService also reads the
            // Pickupfacemask values.
            if (actionType.equalsIgnoreCase("Pickupfacemask")) {

                this.context = context;

                faceMaskButton = button_;
                faceMaskImage = imageView;
            }
            if (actionType.equalsIgnoreCase("Pickupfacemask_Extras")) {

                this.context = context;

                faceMaskButton = button_;
                faceMaskImage = imageView;
            }
            if (actionType.equalsIgnoreCase("facemask_Extras")) {

                this.context = context;

                faceMaskButton = button_;
                faceMaskImage = imageView;
            }


            if (actionType.equalsIgnoreCase("FaceMask")) {

                this.context = context;

                faceMaskButton = button_;
                faceMaskImage = imageView;
            }



            Log.e("values--->" + this.actionType, "values---->" + actionType);
            handler = new Handler();
            new ServerMessageBuilder(context);
            prefs = new PreferenceStore(context);
            networkMonitor = new NetworkMonitor(context, this);
            online = networkMonitor.isConnected();
            dataStore = new DriveDatabase(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which
     * the catch absorbs after networkMonitor.stop has run.
     */
    public void stopMonitoring() {
        try {
            networkMonitor.stop();
            if (locationReceiver != null) {
                context.unregisterReceiver(locationReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drains first only when already online; otherwise the drain waits for the offline-to-online
     * change that the started NetworkMonitor reports.
     */
    public void startMonitoring() {
        try {
            if (online) {
                fetchPendingUploads();
            }
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("BROADCAST_LOCATION");
                context.registerReceiver(locationReceiver, intentFilter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            networkMonitor.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call posts its own runnable, so several failures can leave several pending reads;
     * online is checked when the runnable fires, not when it is posted.
     */
    private void scheduleRetry() {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (online) {
                        fetchPendingUploads();
                    }
                }
            }, 30000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNetworkStateChanged(boolean online) {
        try {

            String message = "";
            if (!this.online && online) {
                fetchPendingUploads();
                message = new ServerMessageBuilder(context).buildNetworkMessageWithType("SUNDRIVENETCHG", 1);
                startUpload(message);
            } else if (this.online && !online) {
                message = new ServerMessageBuilder(context).buildNetworkMessageWithType("SUNDRIVENETCHG", 0);
                startUpload(message);
            }
            this.online = online;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty requests are ignored. Records are stored with priority "2", while startUpload uses "1".
     */
    public void queueUpload(String request) {
        try {
            // This lock is released as soon as the insert starts; storeAndUpload holds its own
            // until the insert callback.
            acquireWakeLock();
            if (request.length() > 0) {
                storeAndUpload(request, "2");
            }
            releaseWakeLock();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike queueUpload there is no length check, so an empty request is stored as well.
     */
    public void startUpload(String request) {
        try {

            lastPayload = request;
            storeAndUpload(request, "1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only a successful insert while online can start a drain, and only when retryPending shows no
     * drain is running. Example: the last read found the queue empty, so retryPending is true and
     * this insert starts fetchPendingUploads; with a drain under way the flag is false and the
     * record waits for that chain's next read.
     */
    private void storeAndUpload(String request, String priority) {
        try {
            acquireWakeLock();
            dataStore.insertRawDataAsync(request, priority, new DriveDatabase.ResultCallback<Void>() {
                @Override
                public void onResult(boolean success, Void result) {
                    if (success && online) {
                        if (retryPending) {
                            fetchPendingUploads();
                            retryPending = false;
                        }
                    }
                    releaseWakeLock();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Maps the action prefix to "Endpoint|JsonKey", the form sendUpload splits; unknown actions go
     * to GeneralService.
     */
    private String resolveService(String request) {
        String method;

        switch (request) {
            case "$SUNFCMREG":
                method = "FireBaseAppRegistration|RegCMD";
                break;

            case "$SUNPOLL":
                method = "PollingProcess|PollingCMD";
                break;

            case "$SUNSERVERRES":
                method = "UpdateMobileJobDispatcherStatus|UpdateJobRecStatusCMD";
                break;


            case "$SUNEXTRASIMGULOAD":
            case "$SUNGOSAFEIMGUPLOAD":


                try {
                    // Each negated test holds whenever the equality beside it does, so V2 is
                    // chosen exactly when actionType is Pickupfacemask_Extras or facemask_Extras,
                    // matched case-sensitively; every other value, such as FaceMask, gets the
                    // plain image service.
                    if (actionType.equals("Pickupfacemask_Extras") && !actionType.equals("Pickupfacemask")||
                            actionType.equals("facemask_Extras") && !actionType.equals("FaceMask")) {
                        method = "DriverAppUploadImagesV2|PODImageUploadCMD";
                        break;

                    }else {
                        if (actionType.equals("Pickupfacemask_Extras") && actionType.equals("Pickupfacemask") &&
                                actionType.equals("facemask_Extras") && actionType.equals("FaceMask")) {
                            method = "DriverAppUploadImages|PODImageUploadCMD";
                            break;

                        }else {
                            method = "DriverAppUploadImages|PODImageUploadCMD";
                            break;
                        }

                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // on error, falls through to the plain image upload service

            case "$SUNDRIVERIMGULOAD":
            case "$SUNDSIMGUPLOAD":
            case "$SUNTAXIDSIMGUPLOAD":
            case "$SUNGOUTODMTRIMGULOAD":
            case "$SUNPICKODMTRIMGULOAD":
            case "$SUNFUELIMGULOAD":
                method = "DriverAppUploadImages|PODImageUploadCMD";
                break;

            case "$SUNDISCOUNTLOGS":
                method = "DiscountingLogs|Packet";
                break;

            case "$SUNEMPSTATUS":
            case "$SUNEMPLOGIN":
            case "$SUNEMPLOGOUT":
                method = "UpdateEmployeeStatus|EmpStatusCMD";
                break;

            case "$SUNGEOFENCEALERT":
                method = "DriverappSendAlerts";
                break;

            case "$SUNBIDRES":
                method = "UpdateBidResponse|BiddingCMD";
                break;


            default:
                method = "GeneralService";
                break;
        }
        return method;
    }

}
