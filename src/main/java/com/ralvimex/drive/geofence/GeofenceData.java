/*
 * Holds one circular geofence, parsed from string coordinates and radius, and turns it into a Play
 * Services Geofence through toGeofence. That Geofence uses the id as its request id and adds fixed
 * timing: a six-hour expiration and a 30-second responsiveness and dwell delay.
 */
package com.ralvimex.drive.geofence;

import com.google.android.gms.location.Geofence;

public class GeofenceData {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private long expirationDuration;
    private int transitionTypes;

    /**
     * Milliseconds: 30*1000 = 30,000 ms, or 30 s. toGeofence uses it both as the notification
     * responsiveness and as the loitering delay.
     */
    private int notificationResponsiveness = 30*1000;

    public GeofenceData(String ID, String LATITUDE, String LONGITUDE, String RADIUS) {

        this.id = ID;
        // Parsing throws NumberFormatException on non-numeric text and NullPointerException on
        // null, so no object is built from a bad value.
        this.latitude = Double.parseDouble(LATITUDE);
        this.longitude = Double.parseDouble(LONGITUDE);
        this.radius = Float.parseFloat(RADIUS);
        // 6 * (60 * 60 * 1000) = 21,600,000 ms, so each geofence lapses six hours after it is
        // added.
        this.expirationDuration = 6 * (60 * 60 * 1000);
        // Dwell is included, so Geofence.Builder.build() expects a loitering delay: toGeofence
        // sets one of the same 30 s as the responsiveness.
        this.transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
    }

    public String getId(){
        return id;
    }
    public double getLatitude(){
        return latitude;
    }
    public double getLongitude(){
        return longitude;
    }
    public float getRadius(){
        return radius;
    }
    public Geofence toGeofence(){

        Geofence.Builder geofenceBuilder = new Geofence.Builder();
        // The request id is the whole id string, so geofencing events can be matched back to this
        // geofence by its id.
        geofenceBuilder.setRequestId(this.getId());
        geofenceBuilder.setTransitionTypes(this.transitionTypes);
        geofenceBuilder.setCircularRegion(this.getLatitude(), this.getLongitude(), this.getRadius());
        geofenceBuilder.setExpirationDuration(this.expirationDuration);
        geofenceBuilder.setNotificationResponsiveness(this.notificationResponsiveness);
        geofenceBuilder.setLoiteringDelay(this.notificationResponsiveness);
        return geofenceBuilder.build();
    }
}
