/*
 * Turns a geofence transition into a server alert and a log line. onGeofenceEvent hands each event
 * to sendNotification. That method cuts the geofence id down to its part before the first '|',
 * formats a localized message from it and sends an alert, coded by transition type, through a new
 * GPRSService. One ServerMessageBuilder is made per notifier and reused for every alert.
 */
package com.ralvimex.drive.geofence;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.ralvimex.drive.R;
import com.ralvimex.drive.services.GPRSService;

import app.aldetec.ServerMessageBuilder;

public class GeofenceNotifier {

    static String logTag = "GeofenceNotification";

    protected Context context;
    private ServerMessageBuilder messageFormatter;

    GeofenceNotifier(Context context) {
        this.context = context;
        this.messageFormatter = new ServerMessageBuilder(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void sendNotification(GeofenceData geofence, int transitionType, String timeline) {

        try {
            String message = "";
            // Example: the id "17|Depot" splits to ["17", "Depot"], so geoid is "17". An id with
            // no '|' is used whole.
            String geofenceID[] = geofence.getId().split("\\|");
            String geoid = geofenceID[0];
            // Alert codes are 1 for enter, 2 for exit and 0 for dwell. Any other type leaves
            // message empty and sends nothing, but the empty message is still logged.
            switch (transitionType) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    message = String.format(this.context.getString(R.string.geofence_enter), geoid);
                    new GPRSService().sendToServer(messageFormatter.buildGeofenceAlert("1", String.valueOf(geoid), timeline));
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    message = String.format(this.context.getString(R.string.geofence_exit), geoid);
                    new GPRSService().sendToServer(messageFormatter.buildGeofenceAlert("2", String.valueOf(geoid), timeline));
                    break;
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    message = String.format(this.context.getString(R.string.geofence_dwell), geoid);
                    new GPRSService().sendToServer(messageFormatter.buildGeofenceAlert("0", String.valueOf(geoid), timeline));
                    break;
            }
            Log.d(logTag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onGeofenceEvent(GeofenceData geofenceData, int transitionType, String timeline) {
        sendNotification(geofenceData, transitionType, timeline);
    }
}
