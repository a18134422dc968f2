package playservices;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services app's location services behind GoogleApiClient, which
 * Robolectric's device lacks: LocationServices' FusedLocationApi, GeofencingApi and SettingsApi
 * (in play-services-location 17.0.0 their implementations are internal.location's zzq, zzaf and
 * zzbk). Fused updates hand on the device's GPS fixes. Geofences are kept with their PendingIntent,
 * and each GPS fix that crosses a kept fence's edge sends that PendingIntent the transition (enter,
 * exit; dwell once a fix finds it inside for its loitering delay), the fence and the fix, as
 * GeofencingEvent reads them. The settings check answers SUCCESS while the device's GPS provider is
 * on, and RESOLUTION_REQUIRED with the location settings screen as its resolution while it is off.
 */
public final class LocationServicesApis {

    private static Application owner;
    private static final Map<Object, android.location.LocationListener> followers = new HashMap<>();
    private static final Map<PendingIntent, List<Fence>> fences = new LinkedHashMap<>();

    private LocationServicesApis() {
    }

    /** The device's location manager; what was kept for an earlier run's device is dropped. */
    static LocationManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            followers.clear();
            fences.clear();
        }
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands the device's GPS fixes, as they come, to the listener kept under the key (replacing its earlier one). */
    static void followFixes(Object key, android.location.LocationListener fixes, Looper looper) {
        stopFixes(key);
        followers.put(key, fixes);
        device().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes, looper);
    }

    static void stopFixes(Object key) {
        LocationManager device = device();
        android.location.LocationListener fixes = followers.remove(key);
        if (fixes != null) {
            device.removeUpdates(fixes);
        }
    }

    /** As GoogleApiClient's execute, which these calls go through, refuses a client not connected. */
    private static PendingResult<Status> done(GoogleApiClient client) {
        device();
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi {

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            PendingResult<Status> result = done(client);
            // The request's interval and priority are ignored: every GPS fix is passed on, where
            // the fused provider paces updates by the request.
            followFixes(listener, listener::onLocationChanged, Looper.getMainLooper());
            return result;
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            PendingResult<Status> result = done(client);
            stopFixes(listener);
            return result;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class ShadowGeofencingApi {

        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            PendingResult<Status> result = done(client);
            if (fences.isEmpty()) {
                followFixes(fences, LocationServicesApis::crossings, Looper.getMainLooper());
            }
            List<Fence> kept = fences.computeIfAbsent(intent, key -> new ArrayList<>());
            for (Geofence geofence : request.getGeofences()) {
                kept.removeIf(fence -> fence.geofence.getRequestId().equals(geofence.getRequestId()));
                // The request's initial trigger and the fence's expiration are ignored here: a
                // fence's first fix inside it always brings enter, and a fence lasts until it is
                // removed.
                kept.add(new Fence(geofence));
            }
            return result;
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            PendingResult<Status> result = done(client);
            fences.remove(intent);
            if (fences.isEmpty()) {
                stopFixes(fences);
            }
            return result;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzbk")
    public static class ShadowSettingsApi {

        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // Only the GPS provider is checked here; the requests inside the settings request play
            // no part.
            if (device().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return PendingResults.immediatePendingResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
            }
            PendingIntent settings = PendingIntent.getActivity(owner, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return PendingResults.immediatePendingResult(new LocationSettingsResult(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)));
        }
    }

    /** Sends each fence's PendingIntent the transition this fix brings it. */
    private static void crossings(Location fix) {
        for (Map.Entry<PendingIntent, List<Fence>> entry : new ArrayList<>(fences.entrySet())) {
            for (Fence fence : entry.getValue()) {
                int transition = fence.transition(fix);
                if (transition != 0) {
                    ArrayList<byte[]> geofences = new ArrayList<>();
                    geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence.geofence));
                    Intent event = new Intent()
                            .putExtra("com.google.android.location.intent.extra.transition", transition)
                            .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                            .putExtra("com.google.android.location.intent.extra.triggering_location", fix);
                    try {
                        entry.getKey().send(owner, 0, event);
                    } catch (PendingIntent.CanceledException e) {
                        fences.remove(entry.getKey());
                    }
                }
            }
        }
    }

    /** A kept circular fence and whether the last fix found the device inside it. */
    private static final class Fence {
        final Geofence geofence;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;
        final int loiteringDelay;
        boolean inside;
        long since;
        boolean dwelt;

        /** The built geofence (internal.location.zzbh) keeps its region in these fields. */
        Fence(Geofence geofence) {
            this.geofence = geofence;
            latitude = (Double) field(geofence, "zzah");
            longitude = (Double) field(geofence, "zzai");
            radius = (Float) field(geofence, "zzaj");
            transitionTypes = (Integer) field(geofence, "zzae");
            loiteringDelay = (Integer) field(geofence, "zzal");
        }

        /** The transition this fix brings, if the fence asks for it; 0 for none. */
        int transition(Location fix) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, fix.getLatitude(), fix.getLongitude(), metres);
            boolean now = metres[0] <= radius;
            long time = SystemClock.elapsedRealtime();
            int transition = 0;
            if (now != inside) {
                inside = now;
                since = time;
                dwelt = false;
                transition = now ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            } else if (now && !dwelt && time - since >= loiteringDelay) {
                dwelt = true;
                transition = Geofence.GEOFENCE_TRANSITION_DWELL;
            }
            return (transitionTypes & transition) != 0 ? transition : 0;
        }

        private static Object field(Object geofence, String name) {
            try {
                java.lang.reflect.Field field = geofence.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(geofence);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
