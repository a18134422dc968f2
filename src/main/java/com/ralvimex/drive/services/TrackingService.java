/*
 * Foreground service that keeps the tracking services alive. onCreate posts an ongoing
 * notification and starts GPRSService and FusedLocationService when the ActivityManager does not
 * list them; onDestroy stops them again. When the system restarts it with a null intent, onStart
 * starts them again, using startForegroundService on Android O and later. Removing the app task
 * sets an alarm that opens SplashScreen 100 ms later.
 */
package com.ralvimex.drive.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.SplashScreen;

public class TrackingService extends Service {


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private final static String logTag = TrackingService.class.getSimpleName();

    /**
     * Builds the ongoing notification on channel "10001"; on Android O and later the channel is
     * created here, since notifications on an unknown channel are not shown there.
     */
    public Notification createForegroundNotification(Context context) {
        NotificationCompat.Builder builder = null;

        try {

            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(TrackingService.this,"10001");
            builder.setContentTitle("DRIVE");
            builder.setContentText("Tracking Started");
            builder.setOngoing(true);
            // Priority applies before Android O; from O on, the channel's IMPORTANCE_HIGH decides
            // instead.
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentIntent(contentIntent);
            builder.setWhen(System.currentTimeMillis());



            NotificationManager mNotificationManager =
                    (NotificationManager) TrackingService.this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel("10001", "TRACK DRIVER", NotificationManager.IMPORTANCE_HIGH);

                mChannel.enableLights(true);

                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);

                // Durations in ms that alternate off and on, starting with a 100 ms wait.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                builder.setChannelId("10001");
                mNotificationManager.createNotificationChannel(mChannel);

            }


        }catch (Exception ex){ex.printStackTrace();}

        return builder.build();
    }

    /**
     * Matches the class name against every running service; any exception counts as not running.
     */
    protected boolean isServiceRunning(Class<?> serviceClass, Context appContext) {
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    public void onCreate() {

        Log.i(logTag, "service create");
        try {
            Notification notification = createForegroundNotification(this);
            // Moves into the foreground with notification id 1, which a service started by
            // startForegroundService must do soon after starting.
            startForeground(1, notification);

            // The checks avoid extra start commands to services that are already running.
            if (!isServiceRunning(GPRSService.class, getApplicationContext())) {
                startService(new Intent(this, GPRSService.class));
            }

            if (!isServiceRunning(FusedLocationService.class, getApplicationContext())) {
                startService(new Intent(this, FusedLocationService.class));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public void onDestroy() {
        Log.i(logTag, "service destroy");
        try {
            // true also removes the ongoing notification.
            stopForeground(true);

            if (isServiceRunning(GPRSService.class, getApplicationContext())) {
                stopService(new Intent(this, GPRSService.class));
            }

            if (isServiceRunning(FusedLocationService.class, getApplicationContext())) {
                stopService(new Intent(this, FusedLocationService.class));
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public void onStart(Intent intent, int startId) {
        try {
            // A null intent is what the system passes when it restarts a sticky service, so only
            // that path restarts the two services.
            if (intent == null) {
                Log.i(logTag, "onStart intent null");

                Log.i(logTag, "GPRSService.class" + isServiceRunning(GPRSService.class, getApplicationContext()));
                Log.i(logTag, "FusedLocationService.class" + isServiceRunning(FusedLocationService.class, getApplicationContext()));

                // On Android O and later a background app must use startForegroundService, and the
                // started service must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (!isServiceRunning(GPRSService.class, getApplicationContext())) {
                        startForegroundService(new Intent(this, GPRSService.class));
                    }
                } else {
                    if (!isServiceRunning(GPRSService.class, getApplicationContext())) {
                        startService(new Intent(this, GPRSService.class));
                    }
                }



                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (!isServiceRunning(FusedLocationService.class, getApplicationContext())) {
                        startForegroundService(new Intent(this, FusedLocationService.class));
                    }
                } else {
                    if (!isServiceRunning(FusedLocationService.class, getApplicationContext())) {
                        startService(new Intent(this, FusedLocationService.class));
                    }
                }
            }
            if (intent != null) {
                Log.i(logTag, "onStart intent not null");
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes every start through onStart and asks to be recreated after being killed.
        onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceTask = new Intent(getApplicationContext(),SplashScreen.class);
        PendingIntent restartPendingIntent =PendingIntent.getActivity(getApplicationContext(), 171132,
                restartServiceTask, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the activity opens when the
        // device is next awake.
        myAlarmService.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 100,
                restartPendingIntent);

        // Calls the base implementation after the alarm has been set.
        super.onTaskRemoved(rootIntent);
    }

}
