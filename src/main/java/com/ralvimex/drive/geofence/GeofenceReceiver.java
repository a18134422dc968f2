/*
 * Start-only service that turns one geofencing event into GeofenceNotifier calls: one call for
 * each triggering geofence, all sharing the event's location, transition and a single time stamp.
 * It handles each start command on its own and then stops that start.
 */
package com.ralvimex.drive.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the trip's geofence transitions (the PendingIntent GeolocationService registers) and
 * hands each triggering geofence to GeofenceNotifier, which alerts the server.
 */
public class GeofenceReceiver extends Service {

    /**
     * A started-only service, so binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an event with an error or no triggering geofences skips the notifier and
        // only stops.
        GeofencingEvent event = intent == null ? null : GeofencingEvent.fromIntent(intent);
        if (event != null && !event.hasError() && event.getTriggeringGeofences() != null) {
            Location at = event.getTriggeringLocation();
            // Without a triggering location both coordinates are sent as "0".
            String latitude = at == null ? "0" : String.valueOf(at.getLatitude());
            String longitude = at == null ? "0" : String.valueOf(at.getLongitude());
            String timeline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            GeofenceNotifier notifier = new GeofenceNotifier(this);
            for (Geofence geofence : event.getTriggeringGeofences()) {
                notifier.onGeofenceEvent(new GeofenceData(geofence.getRequestId(), latitude, longitude, "0"),
                        event.getGeofenceTransition(), timeline);
            }
        }
        // Stops only if this is the most recent start, so a later event still being handled keeps
        // the service alive.
        stopSelf(startId);
        // Not restarted after the system kills it.
        return START_NOT_STICKY;
    }
}
