/*
 * Runs a long-lived service that turns location broadcasts into a stored GPS odometer and
 * exchanges text commands with a server. Each location intent reaches LocationReceiver, which
 * passes the fix to onLocationUpdate. That method compares the fix with the last accepted one,
 * then raises the odometer through updateOdometer or reportDistance, and may raise an overspeed
 * alert or queue a log job. A single-thread scheduler ticks every 15 seconds, polling the server
 * and queuing poll messages at configured multiples of that tick. Poll replies and messages given
 * to serverMessageHandler go through processServerMessage, which acts on markers in the text or
 * passes the message to commandHandler; the static fields are shared with any instance made with
 * new.
 */
package com.ralvimex.drive.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.SplashScreen;
import com.ralvimex.drive.appcontroller.MyApplication;
import com.ralvimex.drive.network.ApiRequester;
import com.ralvimex.drive.network.LocationHelper;
import com.ralvimex.drive.network.SyncManager;
import com.ralvimex.drive.utilities.PreferenceStore;
import com.ralvimex.drive.workmanager.SendLogData;

import app.aldetec.DriveDatabase;
import app.aldetec.OneSignalRegistrar;
import app.aldetec.ServerMessageBuilder;
import app.listeners.MessageListener;
import core.base.app.network.NetworkMonitor;
import core.base.app.network.ResponseCallback;

import org.json.JSONObject;
import app.models.LocationHolder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background service that manages server communication, polling,
 * and alert dialog display.
 */

public class GPRSService extends Service {

    // Poll cycle counter shared across service instances
    private static int pollCounter = 0;
    /**
     * Handles incoming messages sent from the server
     */
    public Handler serverMessageHandler = new Handler(Looper.getMainLooper()) {
        // Holds the text of the most recent message, replaced on each delivery before it is
        // dispatched.
        String lastMessage = "";

        @Override
        public void handleMessage(Message msg) {
            try {
                // A message without the ServerMsg key gives null here; processServerMessage then
                // fails on startsWith and catches and prints that failure itself.
                lastMessage = msg.getData().getString("ServerMsg");
                // A handler of an instance made with new passes the command to the running service.
                (running != null ? running : GPRSService.this).processServerMessage(lastMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Builds outgoing packets and reads the stored odometer and device id; it is set in
     * initServices, so every method that uses it depends on onCreate having got that far.
     */
    private ServerMessageBuilder appConfig;
    private NetworkMonitor networkMonitor;
    /**
     * Minutes without a fix after which a jump of more than 200 m is measured through
     * reportDistance instead of straight-line distance; read from MINGPSFAILURE, default 3.
     */
    private int gpsFailureLimit;
    /**
     * Set to this service in initServices and used as the context for dialogs, helpers and toasts.
     */
    private Context context;
    /**
     * Number of 15-second ticks between server polls; startPolling replaces this starting value
     * with JOBCHECKCOUNTER, default 6, which gives one poll every 90 seconds.
     */
    private int jobCheckCount = 22;
    private PreferenceStore settings;
    private LocationReceiver locationReceiver;
    private ScheduledExecutorService scheduler;
    /**
     * Odometer in kilometres, reloaded from appConfig at the start of each location update and
     * each distance callback.
     */
    float odometer;
    /**
     * Time of the last accepted fix, in epoch milliseconds.
     */
    long lastFixTime;
    /**
     * Ticks between queued poll messages, from POLLINGINTERVAL with a default of 12, which gives
     * one every 180 seconds; it is used as a modulus, so it must not be zero.
     */
    int pollingInterval = 0;
    /**
     * Static, so the client started in onCreate is the same one sendToServer uses from any
     * instance; sendToServer creates one when it is null.
     */
    static SyncManager serverClient;
    /** The service the system started, while it runs. */
    static GPRSService running;
    /**
     * Receives every accepted command that has no branch of its own in processServerMessage; while
     * it is null, pollServer hands replies to SplashScreen instead.
     */
    public static MessageListener commandHandler;
    /**
     * Last accepted fix, shared by all instances; it is restored from stored coordinates on the
     * first GPS or fused fix after the process starts.
     */
    public static Location lastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            // Set first so that handlers of instances made with new route messages to this service
            // from here on.
            running = this;
            locationReceiver = new LocationReceiver();
            settings = new PreferenceStore(this);

            new DriveDatabase(this);

            // Connect to the server
            serverClient = new SyncManager(this);
            // The client is started before polling begins, since each scheduler tick can queue an
            // upload on it.
            serverClient.startMonitoring();

            // Initialize network monitor
            networkMonitor = new NetworkMonitor(getApplicationContext(), null);
            networkMonitor.isConnected();

            // Register for location updates
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.ralvimex.drive.services.FusedLocationService.broadcast"));


            // Must run before startPolling: it sets context, settings and appConfig, which the
            // polling tick reads.
            initServices();
            startPolling();

        } catch (Exception e) {
            // A failure at any step is only printed, so the service stays alive with whatever
            // fields were set before it.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it; the intent, which
        // may then be null, is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that serverMessageHandler falls back to its own instance once this service is
        // gone.
        running = null;

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);

            if (serverClient != null) {
                // The static client keeps its reference after this call.
                serverClient.stopMonitoring();
            }

            if (!scheduler.isShutdown()) {
                // Stops further polling ticks; a tick that is already running finishes.
                scheduler.shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reports the distance traveled since the last location fix.
     * Calls the distance API if available, otherwise uses calculated distance.
     */
    private synchronized void reportDistance(final Location currentLocation, final float distanceMeters) {

        try {
            // The helper is asked for the distance between the previous fix and the new one; its
            // callback adds the result to the odometer later.
            final LocationHelper distanceHelper = new LocationHelper(context, false, new LocationHelper.DistanceCallback() {
                @Override
                public void onDistanceResult(boolean status, float distanceKm, float pathDuration) {
                    // Re-read inside the callback, since other fixes may have moved the odometer
                    // between the request and the result.
                    odometer = Float.parseFloat(appConfig.getGpsOdometer());
                    // An API result is used only when it succeeded and is positive; otherwise the
                    // straight-line meters passed in are used.
                    if (status && distanceKm > 0) {
                        updateOdometer(odometer + distanceKm);
                    } else {
                        // For example, 1250 m becomes 1.25 km, which is added to the stored value.
                        float kmDistance = distanceMeters / 1000;
                        updateOdometer(odometer + kmDistance);
                    }
                }
            });
            // Coordinates are sent as "lat,lon" text. lastLocation is read here before the caller
            // replaces it through saveLastLocation, so the request still covers the old-to-new
            // span.
            distanceHelper.fetchDistance(lastLocation.getLatitude() + "," + lastLocation.getLongitude(), currentLocation.getLatitude() + "," + currentLocation.getLongitude());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes services and loads configuration
     */
    private void initServices() {
        try {
            // The service itself is the context for everything built after this.
            context = GPRSService.this;
            settings = new PreferenceStore(context);
            appConfig = new ServerMessageBuilder(context);
            // appConfig is already set when this parse runs, so a non-numeric value only leaves
            // gpsFailureLimit at 0, which lets the minutes check pass at once.
            gpsFailureLimit = Integer.parseInt(settings.getStoredString("MINGPSFAILURE", "3"));
            // This is the last step, so a failure here leaves all earlier fields set.
            Long.parseLong(settings.getStoredString("LOCATIONREQUEST", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the app is running in the background
     */
    private boolean isAppInBackground(Context context) {
        // Defaults to background, so any failure below reports the app as in the background.
        boolean isInBackground = true;

        try {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // On releases above KITKAT_WATCH, it looks for a foreground process whose package list
            // holds this app's package.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                if (am != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (final String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                }
            } else {
                // On older releases, only the package of the top activity of the most recent task
                // is compared.
                final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                final ComponentName topActivity = taskInfo.get(0).topActivity;
                if (topActivity.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInBackground;
    }

    public void sendToServer(final String message) {
        try {
            // The client is created and started on demand if it is missing, on the application's
            // context, since an instance made with new has none of its own.
            if (serverClient == null) {
                // The client is built on the application's context, since an instance made with
                // new has no context of its own.
                serverClient = new SyncManager(MyApplication.getInstance());
                serverClient.startMonitoring();
            }
            serverClient.startUpload(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes location updates received from the location service.
     * GPS and fused fixes update the GPS odometer, may raise an overspeed alert
     * and log large jumps between fixes.
     */
    private synchronized void onLocationUpdate(final Location liveLocation) {

        try {
            final float distanceBetweenPoints;
            // Every fix is recorded here whatever its provider, before the provider filter below.
            LocationHolder.update(liveLocation, "A");

            // When no fix time is stored yet, the default is now, so the first jump is measured
            // with zero elapsed minutes and never goes to the distance API.
            lastFixTime = Long.parseLong(settings.getValue("GPSLASTFIX", System.currentTimeMillis() + ""));
            odometer = Float.parseFloat(appConfig.getGpsOdometer());
            final String tripId = settings.getString("TRIPID", "N/A");


            // Fixes from any other provider stop here, without moving the odometer or replacing
            // lastLocation.
            if (liveLocation.getProvider().equals("gps") || liveLocation.getProvider().equals("fused")) {// only GPS and fused fixes are used

                try {
                    // After a process restart, the previous fix is rebuilt from stored values;
                    // each default is the live fix, so with nothing stored the first distance is
                    // 0.
                    if (lastLocation == null) {
                        lastLocation = new Location("");
                        lastLocation.setLatitude(Double.parseDouble(settings.getValue("LOCATION_LAT", String.valueOf(liveLocation.getLatitude()))));
                        lastLocation.setLongitude(Double.parseDouble(settings.getValue("LOCATION_LON", String.valueOf(liveLocation.getLongitude()))));
                        lastLocation.setProvider(settings.getValue("LOCATION_PROVIDER", String.valueOf(liveLocation.getProvider())));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Reaches null only when the restore above threw; the fix is then kept in
                    // memory without adding any distance.
                    if (lastLocation == null) {
                        saveLastLocation(liveLocation, false);
                    } else {
                        // Distance in meters.
                        distanceBetweenPoints = lastLocation.distanceTo(liveLocation);     //get the distance of the current-location from the previous-location
                        final float bearing = lastLocation.bearingTo(liveLocation);

                        // For example, an odometer of 12.5 km and a 350 m jump give 12.85 km.
                        float odoValue = odometer + (distanceBetweenPoints / 1000);

                        //check distance between lastgotlocation and new location greater than 20meter then move otherwise just save the new location
                        if (distanceBetweenPoints > 20) {
                            //if the configured number of minutes passed and distance between points is more than 200m, calculate distance with api
                            final long diffMinutes = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastFixTime) / 60;
                            // Minutes are whole numbers: 250 s gives 4. With a limit of 3, a 350 m
                            // jump after that gap goes to the distance API and returns early,
                            // skipping the overspeed check and the 5 km log.
                            if (diffMinutes >= gpsFailureLimit && distanceBetweenPoints > 200) {
                                reportDistance(liveLocation, distanceBetweenPoints);
                                saveLastLocation(liveLocation, true);
                                return;
                            }

                            //calculate distance with latlon
                            updateOdometer(odoValue);

                            //check speed of moving object over speed  then raise alert , for resume purpose we assume speed value taken in kmph here
                            final int speedLimit = Integer.parseInt(settings.getStoredString("OVERSPEEDLIMIT", "80"));
                            // Speed is in m/s, so it is multiplied by 3.6 to give km/h: 25 m/s is
                            // 90 km/h, which passes the default limit of 80. The jump must also
                            // exceed 200 m, and a driver mobile must be set.
                            if ((liveLocation.getSpeed() * 3.6 > speedLimit) && !appConfig.getDriverMobile().equals("N/A") && distanceBetweenPoints > 200) {
                                // Built in the pipe layout that showOverspeedDialog reads: field 1
                                // is the id, 2 the title, 3 the text, 4 four button labels, 5 is
                                // false so no buttons show, and 6 gives 5 seconds before it
                                // closes.
                                String overspeedMessage = "$SUNOVERSPEED|123456|OVER SPEED|Slow Down.Your are crossing the speed limit.|OK,NA,NA,NA|false|5|" + "Unitno" + "|#";

                                // Sent through the normal dispatcher, which routes it by its
                                // $SUNOVERSPEED marker to the overspeed dialog.
                                processServerMessage(overspeedMessage);

                                sendToServer(new ServerMessageBuilder(context).buildAlertMessage("3", "3"));

                                Toast.makeText(context, "Slow Down.Your are crossing the speed limit.", Toast.LENGTH_LONG).show();
                            }

                            //save latlon data
                            final Location previousLocation = lastLocation;
                            // previousLocation was captured first because this call overwrites
                            // lastLocation, and the log below needs both ends of the jump.
                            saveLastLocation(liveLocation, true);

                            //if difference between lastgotlocation and new location is more than 5KM then alert message should be sent to server
                            if (distanceBetweenPoints > 5000) {
                                // A jump of over 5 km is reported as a log packet, sent by
                                // SendLogData once the network is connected.
                                try {

                                    Constraints.Builder builder = new Constraints.Builder();
                                    builder.setRequiredNetworkType(NetworkType.CONNECTED);
                                    Constraints constraints = builder.build();

                                    // odometer here holds the value left by updateOdometer above,
                                    // not the value read at the start.
                                    String data = "GpsFixIssue-PreviousLocation:" + previousLocation.getLatitude() + "," + previousLocation.getLongitude() +
                                            "" +
                                            "CurrentLocation:" + liveLocation.getLatitude() + "," + liveLocation.getLongitude() +
                                            "" +
                                            "DistanceBetween:" + distanceBetweenPoints + "LastGpsFixtime:" + lastFixTime +
                                            "" +
                                            "gpsodometer" + odometer;

                                    Data.Builder dataBuilder = new Data.Builder();
                                    dataBuilder.putString("Packet", appConfig.buildNetworkMessage("SUNMOBILELOGS", data));
                                    dataBuilder.putString("ShiftId", settings.getString("SHIFTID", "0"));
                                    Data inputData = dataBuilder.build();

                                    WorkManager workManager = WorkManager.getInstance();
                                    OneTimeWorkRequest.Builder logWorkBuilder = new OneTimeWorkRequest.Builder(SendLogData.class);
                                    logWorkBuilder.setInputData(inputData);
                                    logWorkBuilder.setConstraints(constraints);
                                    workManager.enqueue(logWorkBuilder.build());

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // If building the log fails, a smaller packet with the
                                    // exception message is queued instead; a failure here reaches
                                    // the outer catch.
                                    Constraints.Builder workerBuilder = new Constraints.Builder();
                                    workerBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                                    Constraints constraints = workerBuilder.build();

                                    Data.Builder dataBuilder = new Data.Builder();
                                    dataBuilder.putString("Packet", appConfig.buildNetworkMessage("SUNMOBILELOGS", "catchissue :" + e.getMessage()));
                                    dataBuilder.putString("ShiftId", settings.getString("SHIFTID", "0"));
                                    Data inputData = dataBuilder.build();

                                    WorkManager workManager = WorkManager.getInstance();
                                    OneTimeWorkRequest.Builder logWorkBuilder = new OneTimeWorkRequest.Builder(SendLogData.class);
                                    logWorkBuilder.setInputData(inputData);
                                    logWorkBuilder.setConstraints(constraints);
                                    workManager.enqueue(logWorkBuilder.build());
                                }
                            }
                        } else {
                            // Moves under 20 m replace the position without adding distance, so a
                            // chain of 15 m steps adds nothing to the odometer.
                            saveLastLocation(liveLocation, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // On any earlier failure, the fix is still kept in memory, but not stored.
            if (liveLocation != null) {
                saveLastLocation(liveLocation, false);
            }
        }
    }

    /**
     * Polls the server for new commands and messages
     */
    private void pollServer() {
        try {
            // Polls only when connected; otherwise this tick does nothing.
            if (networkMonitor.isConnected()) {
                final JSONObject jsonObject = new JSONObject();
                // The request body carries a single key whose value is the command packet from
                // appConfig.
                jsonObject.put("SUNEMSSERVERCMD", appConfig.buildServerCommand());

                final ApiRequester requester = new ApiRequester(context, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Only a reply whose Status is true carries a command, in Response.
                            if (response.getBoolean("Status")) {
                                final String message = response.getString("Response");
                                // When the app is in the background or no handler is registered,
                                // the command is passed to SplashScreen as an extra. With no
                                // handler it stops there; with a handler it is also processed
                                // below.
                                if (isAppInBackground(getApplicationContext()) || commandHandler == null) {
                                    final Intent newIntent = new Intent(getApplicationContext(), SplashScreen.class);
                                    // NEW_TASK is needed to start an activity from the application
                                    // context, which has no task of its own.
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    newIntent.setAction(Intent.ACTION_MAIN);
                                    newIntent.addCategory(Intent.CATEGORY_LAUNCHER);//for splash

                                    newIntent.putExtra("ONESIGNALMSG", message);

                                    getApplicationContext().startActivity(newIntent);

                                    if (commandHandler == null) {
                                        return;
                                    }
                                }

                                processServerMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                    }
                });

                requester.postJson("DriverAppMobileJobSender", jsonObject);
            }
        } catch (Exception e) {
            // Index 0 of a fresh stack trace is this method, so the log names pollServer.
            System.out.println("Exception in " + new Exception().getStackTrace()[0].getMethodName() + " --> " + e.toString());
        }
    }

    /**
     * Sets the callback command listener
     */
    public static void setCommandHandler(MessageListener listener) {
        commandHandler = listener;
    }

    /**
     * Processes and executes server commands
     */
    private void processServerMessage(String message) {
        try {
            Log.e("processServerMessage","123456--->"+message);

            // Only $-prefixed messages without clearDataPACKET are handled. The checks run in
            // order and use contains, so a message that matches several markers takes the first
            // branch.
            if (message.startsWith("$") && !message.contains("clearDataPACKET")) {

                if (message.contains("SETGPSODO"))
                {   String gpsOdo=message.split("\\|")[1];

                    // The server value is applied only if it is higher: with 120.5 stored, a
                    // server value of 118 is ignored.
                    float OdoValueInPref=Float.parseFloat(appConfig.getGpsOdometer());
                    float OdoValueFromServer=Float.parseFloat(gpsOdo);

                    if(OdoValueFromServer>OdoValueInPref) {
                        // Both stores are written, as in updateOdometer, so they agree.
                        settings.putValue("GpsOdometer", Float.toString(OdoValueFromServer));
                        settings.putStartupString("GpsOdometer", Float.toString(OdoValueFromServer));
                    }
                }
                else if (message.contains("SUNREGONESIGNAL")) {
                    // Registration is triggered by the marker alone; the rest of the message is
                    // not read.
                    new OneSignalRegistrar(context).register();
                } else if (message.contains("SUNBASEURL")) {
                    final PreferenceStore ps = new PreferenceStore(MyApplication.getInstance());
                    // Stores the text after the first tilde.
                    ps.putString("SECONDARYDOMAIN", message.split("~")[1]);
                } else if (message.contains("$SUNTEXTMSG")) {
                    showTextDialog(message.split("\\|"));
                    // After the dialog is shown, an acknowledgement is sent built from the text
                    // after the first caret; if the dialog throws, no acknowledgement is sent.
                    sendToServer(appConfig.buildServerResponse(message.split("\\^")[1]));
                } else if (message.contains("$SUNSTARTPOLL")) {
                    try {
                        // Monitoring is stopped and started again on the same static client.
                        serverClient.stopMonitoring();
                        serverClient.startMonitoring();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("$SUNOVERSPEED")) {
                    showOverspeedDialog(message.split("\\|"));
                } else {
                    // With no handler registered, this throws and the catch below prints the
                    // failure along with the message.
                    commandHandler.onMessage(message);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception in " + new Exception().getStackTrace()[0].getMethodName() + " --> " + e.toString() + "\n" + message);
        }
    }

    /**
     * Rounds a value to three decimals, returning it unchanged if formatting fails
     */
    private float roundToThreeDecimals(float value) {
        try {
            // Locale.ENGLISH gives a dot as the decimal sign, which parseFloat needs: 12.34567
            // gives "12.346", then 12.346f. If formatting fails, the value is returned as given.
            value = Float.parseFloat(String.format(Locale.ENGLISH, "%.3f", Float.valueOf(value)));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Updates odometer
     */
    private synchronized void updateOdometer(final float value) {
        try {
            // The odometer only goes up: with 100.0 stored and 99.9 given, the field is set back
            // to 100.0 and nothing is written.
            final float previousOdometer = Float.parseFloat(appConfig.getGpsOdometer());
            if (value > previousOdometer) {
                odometer = roundToThreeDecimals(value);
                // Both stores receive the rounded value.
                settings.putValue("GpsOdometer", String.valueOf(odometer));
                settings.putStartupString("GpsOdometer", String.valueOf(odometer));
            } else {
                odometer = previousOdometer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the received location's details
     */
    private synchronized void saveLastLocation(Location lastGoodLocation, boolean updateTime) {
        try {
            if (lastGoodLocation != null) {
                // The fix and time are always kept in memory; with updateTime false they are not
                // stored, and onLocationUpdate reloads the stored time on the next fix.
                lastLocation = lastGoodLocation;
                lastFixTime = System.currentTimeMillis();

                if (updateTime) {
                    settings.putValue("GPSLASTFIX", String.valueOf(lastFixTime));
                    settings.putValue("LOCATION_LAT", String.valueOf(lastLocation.getLatitude()));
                    settings.putValue("LOCATION_LON", String.valueOf(lastLocation.getLongitude()));
                    settings.putValue("LOCATION_PROVIDER", lastLocation.getProvider());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a reply to a received message
     */
    private void sendReply(final String messageId, final String btnVal) {
        try {
            // The acknowledgement is pipe-separated: message id, the chosen button's label, the
            // device id, and a closing #.
            String response = "$SUNTEXTMSGACK|" + messageId + "|" + btnVal + "|" + appConfig.getDeviceId() + "|#";
            sendToServer(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields come from a pipe split: 1 is the message id, 2 the title, 3 the body, 4 a comma list
     * of four button labels, 5 whether buttons show, and 6 the seconds before it closes. Fewer
     * fields throw, and processServerMessage catches the failure.
     */
    private void showTextDialog(final String[] textMsg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_msg);
        // It cannot be cancelled, so it closes only by a reply button or by the timeout.
        dialog.setCancelable(false);

        //Grab the window of the dialog, and change the width
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        //for animation
        window.getAttributes().windowAnimations = R.style.CustomDialogAnimation;

        final TextView title_txt = (TextView) dialog.findViewById(R.id.title);
        final TextView txtmsg = (TextView) dialog.findViewById(R.id.message);
        final Button reply1 = (Button) dialog.findViewById(R.id.btn_reply1);
        final Button reply2 = (Button) dialog.findViewById(R.id.btn_reply2);
        final Button reply3 = (Button) dialog.findViewById(R.id.btn_reply3);
        final Button reply4 = (Button) dialog.findViewById(R.id.btn_reply4);

        // The service has no activity window, so the dialog needs a system window type. These
        // checks run in order: M to N use TYPE_TOAST, O and later end on TYPE_APPLICATION_OVERLAY,
        // and older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        title_txt.setText(textMsg[2]);
        txtmsg.setText(textMsg[3]);

        // When field 5 is true, each of the four buttons is filled from field 4; field 4 must then
        // hold four comma-separated parts.
        if (Boolean.parseBoolean(textMsg[5])) {
            // A button shows only when its label is neither NA nor blank; clicking it sends its
            // label back with the message id and closes the dialog.
            if (!textMsg[4].split("\\,")[0].equals("NA") && textMsg[4].split("\\,")[0].trim().length() != 0) {
                reply1.setText(textMsg[4].split("\\,")[0]);
                reply1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply1.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply1.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[1].equals("NA") && textMsg[4].split("\\,")[1].trim().length() != 0) {
                reply2.setText(textMsg[4].split("\\,")[1]);
                reply2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply2.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply2.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[2].equals("NA") && textMsg[4].split("\\,")[2].trim().length() != 0) {
                reply3.setText(textMsg[4].split("\\,")[2]);
                reply3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply3.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply3.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[3].equals("NA") && textMsg[4].split("\\,")[3].trim().length() != 0) {
                reply4.setText(textMsg[4].split("\\,")[3]);
                reply4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply4.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply4.setVisibility(View.GONE);
            }

        } else {
            // Without replies, all four buttons are hidden and the dialog closes itself after a
            // delay.
            reply1.setVisibility(View.GONE);
            reply2.setVisibility(View.GONE);
            reply3.setVisibility(View.GONE);
            reply4.setVisibility(View.GONE);

            // Bound to the looper of the thread that builds the dialog.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Removes the pending timeout once the dialog is dismissed, so the runnable
                    // does not stay queued.
                    handler.removeCallbacks(runnable);
                }
            });

            // For example, "5" in field 6 gives 5000 ms.
            handler.postDelayed(runnable, Integer.parseInt(textMsg[6]) * 1000);
        }

        dialog.show();

        if (dialog.isShowing()) {
            try {
                // The sound is found by name in raw resources; if it is missing, creating the
                // player fails and the catch below prints the error.
                int resourceId = getResources().getIdentifier("notification", "raw", getPackageName());
                final MediaPlayer myPlayer = MediaPlayer.create(context, resourceId);
                myPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows an overspeed alert dialog
     */
    private void showOverspeedDialog(final String[] textMsg) {
        // Builds the same dialog as showTextDialog from the same field layout, so replies are
        // acknowledged the same way; the built-in overspeed string sets field 5 to false, so it
        // shows no buttons.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_msg);
        dialog.setCancelable(false);

        //Grab the window of the dialog, and change the width
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        //for animation
        window.getAttributes().windowAnimations = R.style.CustomDialogAnimation;

        final TextView title_txt = (TextView) dialog.findViewById(R.id.title);
        final TextView txtmsg = (TextView) dialog.findViewById(R.id.message);
        final Button reply1 = (Button) dialog.findViewById(R.id.btn_reply1);
        final Button reply2 = (Button) dialog.findViewById(R.id.btn_reply2);
        final Button reply3 = (Button) dialog.findViewById(R.id.btn_reply3);
        final Button reply4 = (Button) dialog.findViewById(R.id.btn_reply4);

        // Window types are chosen by release in the same order as in showTextDialog, with the last
        // matching check applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        title_txt.setText(textMsg[2]);
        txtmsg.setText(textMsg[3]);

        // Field 5 decides between reply buttons and a timed close, as in showTextDialog.
        if (Boolean.parseBoolean(textMsg[5])) {
            if (!textMsg[4].split("\\,")[0].equals("NA") && textMsg[4].split("\\,")[0].trim().length() != 0) {
                reply1.setText(textMsg[4].split("\\,")[0]);
                reply1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply1.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply1.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[1].equals("NA") && textMsg[4].split("\\,")[1].trim().length() != 0) {
                reply2.setText(textMsg[4].split("\\,")[1]);
                reply2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply2.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply2.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[2].equals("NA") && textMsg[4].split("\\,")[2].trim().length() != 0) {
                reply3.setText(textMsg[4].split("\\,")[2]);
                reply3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply3.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply3.setVisibility(View.GONE);
            }

            if (!textMsg[4].split("\\,")[3].equals("NA") && textMsg[4].split("\\,")[3].trim().length() != 0) {
                reply4.setText(textMsg[4].split("\\,")[3]);
                reply4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        sendReply(textMsg[1], reply4.getText().toString());
                        dialog.dismiss();
                    }
                });
            } else {
                reply4.setVisibility(View.GONE);
            }

        } else {
            reply1.setVisibility(View.GONE);
            reply2.setVisibility(View.GONE);
            reply3.setVisibility(View.GONE);
            reply4.setVisibility(View.GONE);

            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(runnable);
                }
            });

            // The timeout in field 6 is in seconds; the built-in overspeed message gives 5.
            handler.postDelayed(runnable, Integer.parseInt(textMsg[6]) * 1000);
        }

        dialog.show();

        // The notification sound plays only if the dialog actually appeared.
        if (dialog.isShowing()) {
            try {
                int resourceId = getResources().getIdentifier("notification", "raw", getPackageName());
                final MediaPlayer myPlayer = MediaPlayer.create(context, resourceId);
                myPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the polling timer and runs the tasks at specified intervals.
     * Also queues a poll message at regular intervals.
     */
    private void startPolling() {
        try {
            // Both counts are in 15-second ticks; a non-numeric value throws before the scheduler
            // is created, and no polling starts.
            jobCheckCount = Integer.parseInt(settings.getStoredString("JOBCHECKCOUNTER", "6"));
            pollingInterval = Integer.parseInt(settings.getStoredString("POLLINGINTERVAL", "12"));

            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Ticks every 15 seconds with no initial delay, on one background thread, so ticks
            // never overlap.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The counter is static, so it keeps counting across service re-creation in
                    // the same process; the first tick sees 1.
                    GPRSService.pollCounter++;
                    if (GPRSService.pollCounter % jobCheckCount == 0) {
                        // With the default of 6, pollServer runs on ticks 6, 12, 18 and so on,
                        // every 90 seconds.
                        pollServer();
                    }

                    if (GPRSService.pollCounter % pollingInterval == 0) {
                        // With the default of 12, a poll message is queued every 180 seconds; on
                        // tick 12 both actions run.
                        serverClient.queueUpload(appConfig.buildPollMessage());
                    }
                }
            }, 0, 15, TimeUnit.SECONDS);

        } catch (Exception e) {
            e.printStackTrace();

            // A failure in setting up polling is reported as a log packet, sent once a network is
            // connected.
            WorkManager workManager = WorkManager.getInstance();
            //Saving log of timer issue-------------------------------

            OneTimeWorkRequest.Builder logWorkBuilder = new OneTimeWorkRequest.Builder(SendLogData.class);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("Packet", appConfig.buildNetworkMessage("SUNMOBILELOGS", "TimerIssue_" + e.getMessage()));
            dataBuilder.putString("ShiftId", settings.getString("SHIFTID", "0"));
            logWorkBuilder.setInputData(dataBuilder.build());

            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints myConstraints = builder.build();
            logWorkBuilder.setConstraints(myConstraints);
            workManager.enqueue(logWorkBuilder.build());

        }

    }

    /**
     * Broadcast receiver to manage location update events
     */
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reads the fix from the intent's extra; intents without one are ignored.
                Location location = intent.getParcelableExtra("com.ralvimex.drive.services.FusedLocationService.location");
                if (location != null) {
                    // Runs on the thread that delivers the broadcast; the synchronized methods
                    // keep it from interleaving with updateOdometer and saveLastLocation calls
                    // from other threads.
                    onLocationUpdate(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
