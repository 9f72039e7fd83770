// Stand-in for the AMap 3D map SDK's AMap (com.amap.api.maps.AMap): overlays and camera kept in
// memory, Web Mercator projection on the view's size, listeners called as the real map does.
// A finger is simulated with tap(LatLng), tapInfoWindow(Marker) and tapPoi(Poi).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import com.amap.api.maps.model.*;
import com.syvonix.stubs.location.DeviceLocation;
import com.syvonix.stubs.map.MapCore;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnPOIClickListener { void onPOIClick(Poi poi); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final MapCore core;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Object> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, buildings = true, mapText = true, myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;
    private Marker myLocationMarker;
    private OnMapLoadedListener loadedListener;
    private OnMapClickListener clickListener;
    private OnCameraChangeListener cameraListener;
    private OnPOIClickListener poiListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnInfoWindowClickListener infoWindowListener;
    private OnMarkerClickListener markerListener;
    InfoWindowAdapter infoWindowAdapter;

    AMap(Context context, AMapOptions options) {
        core = new MapCore(context, 0);
        core.onLoaded = () -> { if (loadedListener != null) loadedListener.onMapLoaded(); };
        if (options != null) {
            if (options.camera != null) setCamera(options.camera);
            uiSettings.setTiltGesturesEnabled(options.tilt);
            uiSettings.setZoomGesturesEnabled(options.zoom);
            uiSettings.setZoomControlsEnabled(options.zoomControls);
            uiSettings.setScrollGesturesEnabled(options.scroll);
            uiSettings.setRotateGesturesEnabled(options.rotate);
        }
    }

    private void setCamera(CameraPosition p) {
        core.lat = p.target.latitude;
        core.lng = p.target.longitude;
        core.zoom = core.clampZoom(p.zoom);
        core.tilt = p.tilt;
        core.bearing = p.bearing;
    }

    public float getMinZoomLevel() { return core.minZoom; }
    public void setMinZoomLevel(float z) { core.minZoom = z; core.zoom = core.clampZoom(core.zoom); }
    public float getMaxZoomLevel() { return core.maxZoom; }
    public void setMaxZoomLevel(float z) { core.maxZoom = z; core.zoom = core.clampZoom(core.zoom); }
    /**
     * Traffic, buildings, map text and map type are only stored here and change no drawing, while
     * the SDK renders each of them on the map.
     */
    public boolean isTrafficEnabled() { return traffic; }
    public void setTrafficEnabled(boolean enabled) { traffic = enabled; }
    public void showBuildings(boolean show) { buildings = show; }
    public void showMapText(boolean show) { mapText = show; }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }

    public void setOnMapLoadedListener(OnMapLoadedListener l) { loadedListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnPOIClickListener(OnPOIClickListener l) { poiListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

    public Projection getProjection() { return new Projection(core); }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(core.lat, core.lng), core.zoom, core.tilt, core.bearing);
    }

    public void moveCamera(CameraUpdate update) {
        update.op.apply(core);
        core.zoom = core.clampZoom(core.zoom);
        final CameraPosition p = getCameraPosition();
        core.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(p);
                cameraListener.onCameraChangeFinish(p);
            }
        });
    }

    /** The stand-in has no frames to animate: the camera lands at once, listeners follow. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** The camera target is drawn at this screen point from now on. */
    public void setPointToCenter(int x, int y) {
        core.centerX = x;
        core.centerY = y;
    }

    /**
     * Does nothing here because nothing is drawn, whereas the SDK requests a redraw.
     */
    public void runOnDrawFrame() { }

    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (myLocationMarker != null && style != null && style.getMyLocationIcon() != null) myLocationMarker.setIcon(style.getMyLocationIcon());
    }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** Turning on locates from the device's last known fix, shows the dot and reports the fix. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (myLocationMarker != null) { myLocationMarker.remove(); myLocationMarker = null; }
        if (!enabled) { myLocation = null; return; }
        // Only this one fix is read, and no further updates arrive, whereas the SDK keeps locating
        // at the style's interval.
        myLocation = DeviceLocation.last(MapCore.appContext);
        if (myLocation == null) return;
        MarkerOptions o = new MarkerOptions().position(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())).anchor(0.5f, 0.5f);
        if (myLocationStyle != null && myLocationStyle.getMyLocationIcon() != null) o.icon(myLocationStyle.getMyLocationIcon());
        myLocationMarker = addMarker(o);
        final Location fix = myLocation;
        core.post(() -> { if (myLocationListener != null) myLocationListener.onMyLocationChange(fix); });
    }

    public Location getMyLocation() { return myLocation; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) { Polyline p = new Polyline(this, options); overlays.add(p); return p; }
    public Circle addCircle(CircleOptions options) { Circle c = new Circle(this, options); overlays.add(c); return c; }
    public Polygon addPolygon(PolygonOptions options) { Polygon p = new Polygon(this, options); overlays.add(p); return p; }

    public void removeOverlay(Object overlay) { markers.remove(overlay); overlays.remove(overlay); }

    public void showInfoWindowOf(Marker m) {
        for (Marker other : markers) if (other != m) other.infoWindowShown = false;
        // Only getInfoWindow is asked; the SDK falls back to getInfoContents and then its default
        // window when that returns null.
        m.infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(m) : null;
        m.infoWindowShown = true;
    }

    /** A finger tap at a point: the topmost marker under it gets the click, else the map does. */
    public void tap(LatLng at) {
        Point p = core.toScreen(at.latitude, at.longitude);
        Marker hit = null;
        for (Marker m : markers) {
            if (!m.isVisible()) continue;
            BitmapDescriptor icon = m.getOptions().getIcon();
            // A marker without an icon gets a one-pixel hit box here, while the SDK draws and
            // hit-tests its default pin.
            int w = icon == null ? 1 : icon.getWidth(), h = icon == null ? 1 : icon.getHeight();
            LatLng mp = m.getPosition();
            if (MapCore.hits(p, core.toScreen(mp.latitude, mp.longitude), w, h, m.getOptions().getAnchorU(), m.getOptions().getAnchorV())
                    && (hit == null || m.getOptions().getZIndex() >= hit.getOptions().getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerListener == null || !markerListener.onMarkerClick(hit)) hit.showInfoWindow();
        } else if (clickListener != null) {
            clickListener.onMapClick(at);
        }
    }

    /** A finger tap on the marker's shown info window. */
    public void tapInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && infoWindowListener != null) infoWindowListener.onInfoWindowClick(marker);
    }

    /** A finger tap on a labelled point of interest of the base map. */
    public void tapPoi(Poi poi) {
        if (poiListener != null) poiListener.onPOIClick(poi);
    }
}
