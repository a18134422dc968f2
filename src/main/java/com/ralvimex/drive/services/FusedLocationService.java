/*
 * Runs as a sticky background service that picks a location source from the stored TRIPAVAILABLE
 * flag and passes each fix to the rest of the app as a local broadcast. onCreate must build the
 * preference store, message builder and uploader before loadSettings reads them. It then starts
 * either a LocationProviderTracker (trip available) or a LocationFallbackTracker (no trip), and
 * begins a repeating poll upload. Both trackers report back through this class: fixes go to
 * broadcastLocation, and a missing fix stores an empty location with status "V" in LocationHolder.
 * Each start method stops the other kind of tracker first, and onDestroy stops both trackers and
 * cancels the timer.
 */
package com.ralvimex.drive.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvimex.drive.network.SyncManager;
import com.ralvimex.drive.utilities.PreferenceStore;

import app.aldetec.ServerMessageBuilder;
import app.models.LocationHolder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * **********************************************************************************************************
 * THIS SERVICE COTROLS THE OPERATION OF THE GPS APPLICATION COMMUNICATION WITH THE SERVER
 * **********************************************************************************************************
 */
public class FusedLocationService extends Service implements LocationProviderTracker.LocationTrackerListener, PreferenceStore.PreferenceListener {
    /**
     * Update interval in milliseconds handed to both trackers. It is static, so every instance
     * shares it; the fallback tracker polls every 10000 + 1000 = 11000 ms.
     */
    public static int updateInterval = 10000;
    ServerMessageBuilder deviceInfo;

    protected long locationRequestInterval;

    /**
     * Created with the instance; once onDestroy cancels it, the timer can accept no more tasks.
     */
    Timer timer = new Timer();

    private Context appContext;
    private LocationProviderTracker locationTracker;
    private LocationFallbackTracker fallbackTracker;

    private PreferenceStore preferences;

    SyncManager uploader;


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void loadSettings() {
        preferences.getString("DEVICEIMEI", deviceInfo.getDeviceId());

        // LOCATIONREQUEST must already be stored as a decimal long: parseLong throws on null or
        // non-numeric text, and nothing in loadSettings catches it.
        String lReq = preferences.getStoredString("LOCATIONREQUEST", null);
        locationRequestInterval = Long.parseLong(lReq);


        preferences.getString("ShiftId", "0");

        appContext = getApplicationContext();

    }

    /**
     * Matches the class name against every running service the ActivityManager lists; any
     * exception is printed and counts as not running.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();

        // Order matters: loadSettings dereferences preferences and deviceInfo, which initServices
        // creates.
        initServices();
        loadSettings();
        ensureServiceRunning();
        startTracking();

        //register listener
        final Context context = getApplicationContext();

        // Registers this service as the preference listener, which is how onTripStatusChanged gets
        // called.
        new PreferenceStore(context, this);

        scheduleUploads();


    }

    /**
     * Sends a poll message first after 100 ms, then every 60000 ms, until onDestroy cancels the
     * timer.
     */
    private void scheduleUploads() {
        // The task runs on the Timer's own thread, so building and queueing the poll message never
        // blocks the main thread.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               String arguments = deviceInfo.buildPollMessage();
                               uploader.queueUpload(arguments);

                           }
                       },
                100,
                60000);
    }


    /**
     * Any exception is printed and swallowed, so the fields after the failing step stay null; for
     * example, a failing SyncManager constructor leaves uploader null for the poll task.
     */
    public void initServices() {
        try {
            appContext = getApplicationContext();

            preferences = new PreferenceStore(appContext);
            // A non-numeric MINGPSFAILURE throws here and skips the rest of the try, leaving
            // deviceInfo and uploader unset.
            Integer.parseInt(preferences.getString("MINGPSFAILURE", "3"));
            deviceInfo = new ServerMessageBuilder(this);

            uploader = new SyncManager(appContext);
            uploader.startMonitoring();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startTracking() {
        // Also guards calls that arrive through restartTracking or onTripStatusChanged before
        // initServices has set preferences.
        if (this.preferences == null) {  //Load preferences if necessary
            preferences = new PreferenceStore(appContext);
        }

        String locationProvider = preferences.getString("LOCATIONPROVIDER", "mixed");

        if (preferences.getBoolean("TRIPAVAILABLE", false)) {
            // Stamps the current wall-clock time as the last GPS fix before provider tracking
            // begins.
            preferences.putString("GPSLASTFIX", String.valueOf(System.currentTimeMillis()));
            startLocationTracking();
        } else {
            // The stored provider string is passed through unchanged; the default "mixed" makes
            // the fallback tracker use both GPS and network.
            startFallbackTracking(locationProvider);
        }
    }

    private void startLocationTracking() {
        if (fallbackTracker != null) {
            fallbackTracker.stop();
        }
        // Requests fixes every updateInterval (10000 ms), but accepts them as often as every 5000
        // ms; results come back through onLocationReceived and logLocation.
        locationTracker = new LocationProviderTracker(appContext, true, false, updateInterval, true);
        locationTracker.setFastestInterval(5000);

        locationTracker.setListener(this);

        locationTracker.startUpdates();
    }

    /**
     * Callback for the fallback tracker: fresh fixes are broadcast, and a poll with no new fix
     * records an empty location with status "V".
     */
    private final LocationFallbackTracker.LocationCallback fallbackListener = new LocationFallbackTracker.LocationCallback() {
        @Override
        public void onLocationUpdate(Location location) {
            broadcastLocation(location);
        }

        @Override
        public void onLocationUnavailable() {
            Location temp = new Location("");
            LocationHolder.update(temp, "V");
        }
    };

    private void startFallbackTracking(String locationProvider) {
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }

        fallbackTracker = new LocationFallbackTracker(appContext, locationProvider, updateInterval, 10, fallbackListener);
        fallbackTracker.start();
    }

    /**
     * Wraps the fix as a Parcelable extra on an app-local broadcast. Synchronized, so callers on
     * different threads send one at a time; failures are printed, not thrown.
     */
    private synchronized void broadcastLocation(Location location) {
        try {
            Intent intent = new Intent("com.ralvimex.drive.services.FusedLocationService.broadcast");
            intent.putExtra("com.ralvimex.drive.services.FusedLocationService.location", location);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationReceived(Location location) {
        broadcastLocation(location);

    }

    @Override
    public void logLocation(Location location) {
        // The passed location is ignored; an empty location with status "V" is recorded instead,
        // as in the fallback tracker's unavailable case.
        Location temp = new Location("");

        LocationHolder.update(temp, "V");
    }

    /**
     * Starts this same service when the ActivityManager does not list it; a call to startService
     * on a running service only delivers another start command.
     */
    protected void ensureServiceRunning() {
        try {
            if (!isServiceRunning(FusedLocationService.class, appContext)) {
                startService(new Intent(this, FusedLocationService.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops both trackers, then restarts after 100 ms. new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one.
     */
    public void restartTracking(Context appContext) {
        this.appContext = appContext;

        if (fallbackTracker != null) {
            fallbackTracker.stop();
        }
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTracking();
            }
        }, 100);
    }


    public void onDestroy() {
        super.onDestroy();
        // Stops the repeating poll upload before the location sources are released.
        timer.cancel();

        if (locationTracker != null)
            locationTracker.stopUpdates();

        if (fallbackTracker != null) {
            fallbackTracker.stop();
        }
    }

    public void onStart(Intent intent, int startId) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts tracking.
        return START_STICKY;
    }


    /**
     * Creates and starts the uploader if initServices failed to, then sends the message through
     * startUpload rather than the queue used by the poll timer.
     */
    public void reportStatus(String argumentString) {
        try {
            if (uploader == null) {
                uploader = new SyncManager(this);
                uploader.startMonitoring();
            }

            uploader.startUpload(argumentString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Update location tracking preference after being notified of a change
    @Override
    public void onTripStatusChanged(String status) {
        // Only a TRIPAVAILABLE change matters: both trackers stop and startTracking picks the
        // source again from the new flag, with no delay.
        if (status.equals("TRIPAVAILABLE")) {
            if (fallbackTracker != null) {
                fallbackTracker.stop();
            }
            if (locationTracker != null) {
                locationTracker.stopUpdates();
            }
            startTracking();
        }
    }

}
