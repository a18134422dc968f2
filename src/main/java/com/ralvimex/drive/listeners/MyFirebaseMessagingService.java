/*
 * Receives Firebase Cloud Messaging pushes and routes them. Data payloads whose "message" starts
 * with "$" are commands matched by keyword, and any other push is shown as a notification built
 * from its body. A command may store a setting, queue SendLogData work through WorkManager, start
 * TrackingService, or post chat notifications. It may instead hand the raw text to SplashScreen
 * when the app is in the background or GPRSService.commandHandler is null, or otherwise to
 * GPRSService's server message handler. onNewToken stores each new token in PreferenceStore and
 * registers it with the server. Message handling catches its exceptions, so a malformed push is
 * printed and dropped.
 */
package com.ralvimex.drive.listeners;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvimex.drive.R;
import com.ralvimex.drive.activity.DriverToRiderChatPage;
import com.ralvimex.drive.activity.SplashScreen;
import com.ralvimex.drive.appcontroller.MyApplication;
import com.ralvimex.drive.services.GPRSService;
import com.ralvimex.drive.services.TrackingService;
import com.ralvimex.drive.utilities.PreferenceStore;
import com.ralvimex.drive.workmanager.SendLogData;

import java.util.List;

import app.aldetec.ServerMessageBuilder;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
            // message becomes the text of the SplashScreen notification at the end; only
            // SUNSTARTSERVICE and the plain-notification cases reach that call, every other branch
            // returns first.
            String message = "";
            // Check if message contains a data payload.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                // A data payload without a "message" entry gives null here, and startsWith then
                // throws into the outer catch, so nothing is shown.
                String msgData = remoteMessage.getData().get("message");

                // Keywords are tested with contains in a fixed order: SUNBASEURL, then
                // GETMEMORYDETAILS, then SUNSTARTSERVICE, then everything else. A text holding
                // more than one keyword is handled by the first match.
                if (msgData.startsWith("$")) {
                    if (msgData.contains("SUNBASEURL")) {
                        // The value is the second "~"-separated field, e.g. "$SUNBASEURL~host2"
                        // stores "host2"; with no "~" the index throws, the outer catch drops the
                        // push and SECONDARYDOMAIN keeps its old value.
                        String baseurlString = msgData.split("~")[1];
                        new PreferenceStore(MyApplication.getInstance()).putString("SECONDARYDOMAIN", baseurlString);
                        return;
                    } else if (msgData.contains("GETMEMORYDETAILS")) {
                        try {
                            // The queued work runs later under WorkManager, so returning at once
                            // does not wait for it.
                            enqueueLogWork();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (msgData.contains("SUNSTARTSERVICE")) {
                        // From Android 8 a service started while the app may be in the background
                        // has to be started as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(getApplicationContext(), TrackingService.class));
                        } else {
                            startService(new Intent(getApplicationContext(), TrackingService.class));
                        }
                        WorkManager manager = WorkManager.getInstance();
                        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SendLogData.class);
                        Data.Builder data = new Data.Builder();
                        // The packet wraps the whole command text with the "SUNMOBILELOGS_"
                        // marker, and ShiftId falls back to "0" when no shift is stored.
                        data.putString("Packet", new ServerMessageBuilder(getApplicationContext())
                                .buildNetworkMessage("SUNMOBILELOGS_", msgData));
                        data.putString("ShiftId", new PreferenceStore(getApplicationContext())
                                .getString("SHIFTID", "0"));
                        builder.setInputData(data.build());
                        // Build Work Constraints
                        Constraints.Builder constraintBuilder = new Constraints.Builder();
                        // The work is held until some network connection is available before
                        // SendLogData runs.
                        constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                        builder.setConstraints(constraintBuilder.build());
                        // Enqueue our simple task
                        OneTimeWorkRequest workRequest = builder.build();
                        manager.enqueue(workRequest);
                        // The notification text is the second "|"-separated field, e.g.
                        // "$SUNSTARTSERVICE|Tracking on" shows "Tracking on". Without a "|" the
                        // index throws and no notification appears, although the service and the
                        // work are already started.
                        message = msgData.split("\\|")[1];
                    } else {
                        // isAppInBackground starts at true and keeps that on any error, so when
                        // the process list cannot be read the command goes to SplashScreen instead
                        // of being processed here.
                        if (isAppInBackground(getApplicationContext()) || GPRSService.commandHandler == null) {

                            Intent intent = new Intent(getApplicationContext(),
                                    SplashScreen.class);
                            // NEW_TASK is needed to start an activity from a service context;
                            // REORDER_TO_FRONT brings an existing SplashScreen forward instead of
                            // stacking another.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // The raw command travels as the ONESIGNALMSG extra for SplashScreen
                            // to act on.
                            intent.putExtra("ONESIGNALMSG", msgData);
                            getApplicationContext().startActivity(intent);

                            return;
                        }
                        if (msgData.contains("CUSTOMERCHAT")) {
                            try {
                                // Fields are "|"-separated: index 2 is the chat URL and index 5
                                // the chat text, so six fields are needed. Fewer throw into the
                                // catch below, possibly after the URL has already been stored.
                                String[] msgCustomerChat = msgData.split("\\|");
                                // Stored before any notification is built, because
                                // showChatNotification reads FCM_CHATURL back for its tap intent.
                                new PreferenceStore(getApplicationContext())
                                        .putString("FCM_CHATURL", msgCustomerChat[2]);
                                String chattext;
                                // Several chat lines may arrive joined by "~": "hi~there" gives
                                // two notifications, while "hi~" splits to just ["hi"], since
                                // split drops trailing empty strings, and is shown once.
                                if (msgCustomerChat[5].contains("~")) {
                                    String[] tmpchartext = msgCustomerChat[5].split("~");
                                    if (tmpchartext.length > 1) {
                                        for (int i = 0; i < tmpchartext.length; i++) {
                                            // Each notification is posted under id 0, so only the
                                            // last text stays on screen.
                                            showChatNotification(tmpchartext[i]);
                                        }
                                        return;
                                    } else
                                        chattext = tmpchartext[0];
                                } else
                                    chattext = msgCustomerChat[5];
                                showChatNotification(chattext);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return;
                        }
                        Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
                        // Any other command is passed to GPRSService for processing while the app
                        // is in the foreground.
                        sendToService(msgData);
                        return;
                    }
                } else {
                    // A data message not starting with "$" falls back to the notification body;
                    // with no body, or an empty one, the push is dropped.
                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getBody().length() > 0)
                        message = remoteMessage.getNotification().getBody();
                    else return;
                }
            } else {
                // Notification-only pushes show their body; a missing or empty body shows nothing.
                if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getBody().length() > 0)
                    message = remoteMessage.getNotification().getBody();
                else return;
            }
            showSplashNotification(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the new registration token and sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", "---> token received");
        // The token is stored before the server call, so it is kept even if sending fails;
        // FCMTOKEN and FCMTOKENID receive the same value.
        new PreferenceStore(getApplicationContext()).putString("FCMTOKEN", token);
        new PreferenceStore(getApplicationContext()).putBoolean("ISFCMREGISTERED", true);
        new PreferenceStore(getApplicationContext()).putString("FCMTOKENID", token);
        try {
            // A new GPRSService object is used just to call sendToServer; a failure is printed and
            // the stored token is not resent here.
            new GPRSService().sendToServer(new ServerMessageBuilder(getApplicationContext()).buildFcmRegistration(token));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a one-time SendLogData job to run once a network is connected. Its Packet is
     * ServerMessageBuilder's low-memory message and its ShiftId is the stored shift, or "0" when
     * none is stored.
     */
    private void enqueueLogWork() {
        getMemoryInfo();
        // Get WorkManager instance
        try {
            WorkManager manager = WorkManager.getInstance();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SendLogData.class);
            Data.Builder data = new Data.Builder();
            data.putString("Packet", new ServerMessageBuilder(getApplicationContext())
                    .buildLowMemoryMessage(""));
            data.putString("ShiftId", new PreferenceStore(getApplicationContext())
                    .getString("SHIFTID", "0"));
            builder.setInputData(data.build());
            // Build Work Constraints
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            builder.setConstraints(constraintBuilder.build());
            // Enqueue our simple task
            OneTimeWorkRequest workRequest = builder.build();
            manager.enqueue(workRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Fills an ActivityManager.MemoryInfo snapshot of system memory from the activity service.
     */
    private ActivityManager.MemoryInfo getMemoryInfo(){

        // initializing object
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // getting the memory info
        activityManager.getMemoryInfo(mi);

        return mi;
    }

    /**
     * Reports whether no foreground process lists this package; the result starts at true, so any
     * exception while querying returns true.
     */
    private boolean isAppInBackground(Context applicationContext) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Above API 20 the running process list is searched for a foreground process
            // containing this package; older versions compare the package of the top activity in
            // the most recent task.
            if (android.os.Build.VERSION.SDK_INT > 20) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                // getRunningAppProcesses can return null, which throws here and leaves the result
                // true.
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(applicationContext.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(applicationContext.getPackageName())) {
                    isInBackground = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInBackground;
    }


    /**
     * Wraps the text in a Message whose data Bundle holds it under "ServerMsg" and posts it to the
     * serverMessageHandler of a new GPRSService object.
     */
    private void sendToService(String text) {

        Message msg = new Message();
        Bundle bdl = new Bundle();
        bdl.putString("ServerMsg", text);
        msg.setData(bdl);
        new GPRSService().serverMessageHandler.sendMessage(msg);
    }

    /**
     * Posts a notification with the given text that opens SplashScreen when tapped; it uses id 0,
     * so it replaces any earlier notification from this service.
     */
    private void showSplashNotification(String messageBody) {
        try {

            Intent intent = new Intent(this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("STPL Drive")
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does nothing, so this can run before
                // every notification.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "STPL Drive",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showSplashNotification, but a tap opens DriverToRiderChatPage with the stored
     * chat URL as the chatUrl extra, or "NA" when none is stored.
     */
    private void showChatNotification(String messageBody) {
        try {

            Intent intent = new Intent(this, DriverToRiderChatPage.class);
            intent.putExtra("chatUrl", new PreferenceStore(this).getString("FCM_CHATURL", "NA"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("STPL Drive")
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "STPL Drive",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
