package playservices;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services app's map, which Robolectric's device lacks: MapView's and
 * MapFragment's getMapAsync hand the callback a GoogleMap over this map, and CameraUpdateFactory
 * and BitmapDescriptorFactory are set up with stand-in factories, as MapsInitializer does. The map
 * draws nothing. It keeps the camera (moveCamera and animateCamera set it) and reports each move to
 * the camera-idle listener, as a map that settles does; the projection's visible region is centred
 * on the camera; markers, UI settings and the other calls are taken; with my-location on, the
 * device's GPS fixes go to the my-location listener. The maps handed out in a run are kept in
 * {@link #maps()}, so that a run can move one as a driver's drag does.
 */
public final class StandInMap implements InvocationHandler {

    private static Application owner;
    private static final List<GoogleMap> MAPS = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    /** Each listener by the name of its setter, with the interface type of the setter's parameter. */
    private final Map<String, Object[]> listeners = new HashMap<>();

    private StandInMap() {
    }

    /** The maps handed out in this run, the latest last. */
    public static List<GoogleMap> maps() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            MAPS.clear();
        }
        return MAPS;
    }

    /** Hands the callback the view's map, made (with the factories, as MapsInitializer sets them up) on its first call, once the map is ready. */
    static GoogleMap handOut(GoogleMap map, OnMapReadyCallback callback) {
        if (map == null) {
            CameraUpdateFactory.zza(taken(ICameraUpdateFactoryDelegate.class, (proxy, method, args) -> {
                if (!method.getName().equals("newCameraPosition")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                return ObjectWrapper.wrap(args[0]);
            }));
            BitmapDescriptorFactory.zza(taken(zze.class, (proxy, method, args) -> ObjectWrapper.wrap(args == null ? null : args[0])));
            map = new GoogleMap(taken(IGoogleMapDelegate.class, new StandInMap()));
            maps().add(map);
        }
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
        return map;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        switch (name) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
                // Animations end at once, and an animateCamera callback is never told finish or
                // cancel, unlike the real map.
                camera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                // Only camera idle is reported; the move-started and move listeners a real map
                // calls are not.
                new Handler(Looper.getMainLooper()).post(() -> report("setOnCameraIdleListener"));
                return null;
            case "getProjection":
                return taken(IProjectionDelegate.class, (p, m, a) -> m.getName().equals("getVisibleRegion") ? visibleRegion() : TAKEN.invoke(p, m, a));
            case "setMyLocationEnabled":
                showMyLocation((Boolean) args[0]);
                return null;
            default:
                if (name.startsWith("setOn") && name.endsWith("Listener")) {
                    listeners.put(name, new Object[]{method.getParameterTypes()[0], args[0]});
                    return null;
                }
                // Other calls do nothing, and a getter answers null, zero, false or a proxy of its
                // own, so a marker reads back none of what was set.
                return TAKEN.invoke(proxy, method, args);
        }
    }

    /** Calls the listener set through the setter, if any, through its interface. */
    private void report(String setter, Object... args) {
        Object[] listener = listeners.get(setter);
        if (listener != null) {
            try {
                ((Class<?>) listener[0]).getDeclaredMethods()[0].invoke(listener[1], args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A region about the size a phone's screen shows at the camera's zoom, centred on its target. */
    private VisibleRegion visibleRegion() {
        double half = 90 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        LatLng southWest = new LatLng(target.latitude - half, target.longitude - half);
        LatLng northEast = new LatLng(target.latitude + half, target.longitude + half);
        return new VisibleRegion(southWest, new LatLng(southWest.latitude, northEast.longitude),
                new LatLng(northEast.latitude, southWest.longitude), northEast, new LatLngBounds(southWest, northEast));
    }

    private void showMyLocation(boolean on) {
        if (on) {
            LocationServicesApis.followFixes(this, fix -> report("setOnMyLocationChangeListener", ObjectWrapper.wrap(fix)), Looper.getMainLooper());
        } else {
            LocationServicesApis.stopFixes(this);
        }
    }

    /** Takes any call: an interface-typed answer is a taken object of its own, others the type's default. */
    private static final InvocationHandler TAKEN = (proxy, method, args) -> {
        Class<?> type = method.getReturnType();
        if (type.isInterface()) {
            return taken(type, StandInMap.TAKEN);
        }
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    };

    private static <T> T taken(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** MapView's map: the stand-in map. */
    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        private GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            map = handOut(map, callback);
        }
    }

    /** MapFragment's map: the stand-in map. */
    @Implements(MapFragment.class)
    public static class ShadowMapFragment {
        private GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            map = handOut(map, callback);
        }
    }
}
