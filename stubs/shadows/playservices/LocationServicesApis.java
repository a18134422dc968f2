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
    private static final Map<LocationListener, android.location.LocationListener> fused = new HashMap<>();
    private static final Map<PendingIntent, List<Fence>> fences = new LinkedHashMap<>();
    private static android.location.LocationListener fenceWatch;

    private LocationServicesApis() {
    }

    /** The device's location manager; what was kept for an earlier run's device is dropped. */
    private static LocationManager device() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            fused.clear();
            fences.clear();
            fenceWatch = null;
        }
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** As GoogleApiClient's execute, which these calls go through, refuses a client not connected. */
    private static PendingResult<Status> done(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi {

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener fixes = listener::onLocationChanged;
            fused.put(listener, fixes);
            device().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes, Looper.getMainLooper());
            return done(client);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            PendingResult<Status> result = done(client);
            android.location.LocationListener fixes = fused.remove(listener);
            if (fixes != null) {
                device().removeUpdates(fixes);
            }
            return result;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class ShadowGeofencingApi {

        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            PendingResult<Status> result = done(client);
            LocationManager device = device();
            List<Fence> kept = fences.computeIfAbsent(intent, key -> new ArrayList<>());
            for (Geofence geofence : request.getGeofences()) {
                kept.removeIf(fence -> fence.geofence.getRequestId().equals(geofence.getRequestId()));
                kept.add(new Fence(geofence));
            }
            if (fenceWatch == null) {
                fenceWatch = LocationServicesApis::crossings;
                device.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fenceWatch, Looper.getMainLooper());
            }
            return result;
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            PendingResult<Status> result = done(client);
            device();
            fences.remove(intent);
            return result;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzbk")
    public static class ShadowSettingsApi {

        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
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
