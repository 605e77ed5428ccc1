/*
 * Stand-in for the Google Maps renderer that Google Play services runs on a device (play-services-maps 19.0.0 holds only the
 * client side): the creator that ShadowMapsCreator hands to MapsInitializer and SupportMapFragment, giving proxy factories to
 * CameraUpdateFactory / BitmapDescriptorFactory and, per map fragment, a plain view and a proxy IGoogleMapDelegate that keeps
 * what the code sets on the real com.google.android.gms.maps.GoogleMap, so that a run can read it back (MapStandIn.last()).
 * Markers and tile overlays get proxy delegates over their options.
 */
package stub;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzau;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class MapStandIn {
    static MapStandIn last;
    /** What the code set through GoogleMap, by setter name without "set": "MapType", "MinZoomPreference",
     *  "LatLngBoundsForCameraTarget", "Padding" (List of 4), "MyLocationEnabled", and the code's own listeners, e.g. "OnMapClickListener". */
    public final Map<String, Object> values = new HashMap<>();
    /** What the code set through UiSettings, by setter name without "set", e.g. "MapToolbarEnabled". */
    public final Map<String, Boolean> ui = new HashMap<>();
    /** Options of the markers on the map (a Marker's setters change them; remove() takes them off). */
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** Options of the tile overlays on the map: getTileProvider() is the code's provider. */
    public final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    /** Where the camera is, after the code's moves (target kept in the camera-target bounds, zoom in the zoom limits). */
    public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this::mapCall);
    private IUiSettingsDelegate uiSettings;
    private int ids;

    interface Call { Object call(Object self, String name, Object[] args) throws Exception; }

    /** The map of the SupportMapFragment made most recently (kept across tests of one run: read it after making the fragment). */
    public static MapStandIn last() { return last; }

    /** What a BitmapDescriptor was made from: the Bitmap, asset/file/path name, resource id, hue or "defaultMarker". */
    public static Object icon(BitmapDescriptor descriptor) { return ObjectWrapper.unwrap(descriptor.zza()); }

    /** The renderer's creator: MapsInitializer takes the factories from it, SupportMapFragment its fragment delegate. */
    static final zzf CREATOR = proxy(zzf.class, (self, name, a) -> {
        switch (name) {
            case "zzd": return 2; // renderer type: latest
            case "zze": return proxy(ICameraUpdateFactoryDelegate.class, (s, n, args) -> ObjectWrapper.wrap(cameraUpdate(n, args)));
            case "zzj": return proxy(zzi.class, (s, n, args) -> ObjectWrapper.wrap(args == null ? "defaultMarker" : args[0]));
            case "zzf": return new MapStandIn().fragmentDelegate();
            case "zzk": case "zzl": case "zzm": return null; // initialisation logging
            default: throw unsupported("renderer creator " + name);
        }
    });

    private MapStandIn() {
        last = this;
    }

    /** A SupportMapFragment's delegate: a plain view, and the map handed to getMapAsync's callback on the main looper. */
    private IMapFragmentDelegate fragmentDelegate() {
        return proxy(IMapFragmentDelegate.class, (self, name, a) -> {
            switch (name) {
                case "onCreateView":
                    // Only an empty FrameLayout is shown, unlike the real map fragment, which
                    // draws the map in its view.
                    return ObjectWrapper.wrap(new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext()));
                case "getMapAsync":
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            ((zzat) a[0]).zzb(delegate);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "getMap": return delegate;
                case "isReady": return true;
                default: return null; // lifecycle: nothing to render
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Call handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return null;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName() + " stand-in";
            }
            return handler.call(self, method.getName(), args);
        });
    }

    private static UnsupportedOperationException unsupported(String name) {
        return new UnsupportedOperationException(name + " is not in the map stand-in");
    }

    private static UnaryOperator<CameraPosition> cameraUpdate(String name, Object[] a) {
        switch (name) {
            case "newCameraPosition": return c -> (CameraPosition) a[0];
            case "newLatLng": return c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing);
            case "newLatLngZoom": return c -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing);
            case "zoomTo": return c -> new CameraPosition(c.target, (Float) a[0], c.tilt, c.bearing);
            case "zoomBy": return c -> new CameraPosition(c.target, c.zoom + (Float) a[0], c.tilt, c.bearing);
            case "zoomIn": return c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing);
            case "zoomOut": return c -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing);
            // Updates that the real CameraUpdateFactory also offers, such as newLatLngBounds or
            // scrollBy, throw here instead.
            default: throw unsupported("CameraUpdateFactory." + name);
        }
    }

    private float zoomLimit(String preference, float fallback) {
        return values.containsKey(preference) ? (Float) values.get(preference) : fallback;
    }

    /** The camera as the renderer keeps it: target inside the camera-target bounds, zoom inside the zoom limits. */
    private CameraPosition clamp(CameraPosition c) {
        LatLngBounds b = (LatLngBounds) values.get("LatLngBoundsForCameraTarget");
        LatLng t = b == null ? c.target : new LatLng(
                Math.min(Math.max(c.target.latitude, b.southwest.latitude), b.northeast.latitude),
                Math.min(Math.max(c.target.longitude, b.southwest.longitude), b.northeast.longitude));
        float zoom = Math.min(Math.max(c.zoom, zoomLimit("MinZoomPreference", 2f)), zoomLimit("MaxZoomPreference", 21f));
        return new CameraPosition(t, zoom, c.tilt, c.bearing);
    }

    /** The code's own listener inside GoogleMap's binder wrapper (its field of a GoogleMap/maps interface type). */
    private static Object unwrapListener(Object arg) throws IllegalAccessException {
        if (arg instanceof android.os.IInterface) {
            for (Field f : arg.getClass().getDeclaredFields()) {
                if (f.getType().getName().matches("com\\.google\\.android\\.gms\\.maps\\.[A-Z].*")) {
                    f.setAccessible(true);
                    return f.get(arg);
                }
            }
        }
        return arg;
    }

    @SuppressWarnings("unchecked")
    private Object mapCall(Object self, String name, Object[] a) throws Exception {
        switch (name) {
            case "addMarker": return marker((MarkerOptions) a[0]);
            case "addTileOverlay": return tileOverlay((TileOverlayOptions) a[0]);
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // Every animation ends at once with the camera already at its result, unlike a
                // real map, which moves there over time.
                camera = clamp(((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(camera));
                if (a[a.length - 1] instanceof zzd) ((zzd) a[a.length - 1]).zzc();
                return null;
            case "getCameraPosition": return camera;
            case "getMinZoomLevel": return zoomLimit("MinZoomPreference", 2f);
            case "getMaxZoomLevel": return zoomLimit("MaxZoomPreference", 21f);
            case "resetMinMaxZoomPreference":
                values.remove("MinZoomPreference");
                values.remove("MaxZoomPreference");
                return null;
            case "clear":
                markers.clear();
                tileOverlays.clear();
                return null;
            case "getUiSettings":
                if (uiSettings == null) uiSettings = proxy(IUiSettingsDelegate.class, this::uiCall);
                return uiSettings;
            case "getMapType": return values.getOrDefault("MapType", GoogleMap.MAP_TYPE_NORMAL);
            case "isBuildingsEnabled":
            case "isIndoorEnabled":
            case "isMyLocationEnabled":
            case "isTrafficEnabled":
                return values.getOrDefault(name.substring(2), name.equals("isBuildingsEnabled") || name.equals("isIndoorEnabled"));
            case "getMyLocation": return null;
        }
        if (!name.startsWith("set")) throw unsupported("GoogleMap delegate " + name);
        values.put(name.substring(3), a.length == 1 ? unwrapListener(a[0]) : Arrays.asList(a));
        camera = clamp(camera);
        // setMapStyle reports success without reading the style, unlike a real map, which returns
        // false for a style it cannot parse.
        return name.equals("setIndoorEnabled") || name.equals("setMapStyle") ? true : null;
    }

    private Object uiCall(Object self, String name, Object[] a) {
        if (name.equals("setAllGesturesEnabled")) {
            for (String g : new String[] {"Scroll", "Zoom", "Tilt", "Rotate"}) ui.put(g + "GesturesEnabled", (Boolean) a[0]);
        } else if (name.startsWith("set")) {
            ui.put(name.substring(3), (Boolean) a[0]);
        } else {
            String key = name.substring(2);
            return ui.getOrDefault(key, !key.equals("ZoomControlsEnabled"));
        }
        return null;
    }

    private zzah marker(MarkerOptions o) {
        markers.add(o);
        String id = "m" + ids++;
        Object[] tagAndShown = {null, false};
        return proxy(zzah.class, (self, name, a) -> {
            switch (name) {
                case "zzd": return o.getAlpha();
                case "zze": return o.getRotation();
                case "zzf": return o.getZIndex();
                case "zzg": return id.hashCode();
                case "zzi": return ObjectWrapper.wrap(tagAndShown[0]);
                case "zzj": return o.getPosition();
                case "zzk": return id;
                case "zzl": return o.getSnippet();
                case "zzm": return o.getTitle();
                case "zzn": tagAndShown[1] = false; return null;
                case "zzo": markers.remove(o); return null;
                case "zzp": o.alpha((Float) a[0]); return null;
                case "zzq": o.anchor((Float) a[0], (Float) a[1]); return null;
                case "zzr": o.draggable((Boolean) a[0]); return null;
                case "zzs": o.flat((Boolean) a[0]); return null;
                case "zzt": o.icon(a[0] == null ? null : new BitmapDescriptor((IObjectWrapper) a[0])); return null;
                case "zzv": o.infoWindowAnchor((Float) a[0], (Float) a[1]); return null;
                case "zzw": o.position((LatLng) a[0]); return null;
                case "zzx": o.rotation((Float) a[0]); return null;
                case "zzy": o.snippet((String) a[0]); return null;
                case "zzz": tagAndShown[0] = ObjectWrapper.unwrap((IObjectWrapper) a[0]); return null;
                case "zzA": o.title((String) a[0]); return null;
                case "zzB": o.visible((Boolean) a[0]); return null;
                case "zzC": o.zIndex((Float) a[0]); return null;
                case "zzD": tagAndShown[1] = true; return null;
                case "zzE": return self == a[0];
                case "zzF": return o.isDraggable();
                case "zzG": return o.isFlat();
                case "zzH": return tagAndShown[1];
                case "zzI": return o.isVisible();
                default: throw unsupported("Marker delegate " + name);
            }
        });
    }

    private zzau tileOverlay(TileOverlayOptions o) {
        tileOverlays.add(o);
        String id = "t" + ids++;
        return proxy(zzau.class, (self, name, a) -> {
            switch (name) {
                case "zzd": return o.getTransparency();
                case "zze": return o.getZIndex();
                case "zzf": return id.hashCode();
                case "zzg": return id;
                case "zzh": return null; // clearTileCache: the stand-in keeps no tiles
                case "zzi": tileOverlays.remove(o); return null;
                case "zzj": o.fadeIn((Boolean) a[0]); return null;
                case "zzk": o.transparency((Float) a[0]); return null;
                case "zzl": o.visible((Boolean) a[0]); return null;
                case "zzm": o.zIndex((Float) a[0]); return null;
                case "zzn": return self == a[0];
                case "zzo": return o.getFadeIn();
                case "zzp": return o.isVisible();
                default: throw unsupported("TileOverlay delegate " + name);
            }
        });
    }
}
