// Stand-in for Google maps' GoogleMap (com.google.android.gms.maps.GoogleMap): overlays and camera
// kept in memory, Web Mercator projection on the view's size, listeners called as the real map
// does. A finger is simulated with tap(LatLng), tapInfoWindow(Marker) and tapPoi(PointOfInterest).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import com.google.android.gms.maps.model.*;
import com.syvonix.stubs.location.DeviceLocation;
import com.syvonix.stubs.map.MapCore;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnPoiClickListener { void onPoiClick(PointOfInterest poi); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMyLocationClickListener { void onMyLocationClick(Location location); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final MapCore core;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, buildings = true, myLocationEnabled;
    private Location myLocation;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnPoiClickListener poiListener;
    private OnMarkerClickListener markerListener;
    private OnInfoWindowClickListener infoWindowListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnMyLocationClickListener myLocationClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        core = new MapCore(context, 0);
        core.minZoom = 2;
        core.maxZoom = 21;
        core.zoom = 2;
        core.onLoaded = () -> { if (loadedCallback != null) loadedCallback.onMapLoaded(); };
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(core.lat, core.lng), core.zoom, core.tilt, core.bearing);
    }

    public void moveCamera(CameraUpdate update) {
        update.op.apply(core);
        core.zoom = core.clampZoom(core.zoom);
        core.post(() -> {
            if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    /** The stand-in has no frames to animate: the camera lands at once, listeners follow. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public Projection getProjection() { return new Projection(core); }
    public UiSettings getUiSettings() { return uiSettings; }
    public float getMinZoomLevel() { return core.minZoom; }
    public float getMaxZoomLevel() { return core.maxZoom; }
    public void setMinZoomPreference(float z) { core.minZoom = z; core.zoom = core.clampZoom(core.zoom); }
    public void setMaxZoomPreference(float z) { core.maxZoom = z; core.zoom = core.clampZoom(core.zoom); }
    public int getMapType() { return mapType; }
    public void setMapType(int t) { mapType = t; }
    public boolean isTrafficEnabled() { return traffic; }
    public void setTrafficEnabled(boolean b) { traffic = b; }
    public boolean isBuildingsEnabled() { return buildings; }
    public void setBuildingsEnabled(boolean b) { buildings = b; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** Turning on locates from the device's last known fix and reports it. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        // One fix is taken when the layer is turned on and is never refreshed, unlike the real
        // layer, which keeps tracking the device.
        myLocation = enabled ? DeviceLocation.last(MapCore.appContext) : null;
        final Location fix = myLocation;
        if (fix != null) core.post(() -> { if (myLocationListener != null) myLocationListener.onMyLocationChange(fix); });
    }

    public Location getMyLocation() { return myLocation; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { loadedCallback = c; if (core.loadedNotified && c != null) core.post(c::onMapLoaded); }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStartedListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }
    public void setOnPoiClickListener(OnPoiClickListener l) { poiListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }
    public void setOnMyLocationClickListener(OnMyLocationClickListener l) { myLocationClickListener = l; }

    public Marker addMarker(MarkerOptions options) { Marker m = new Marker(this, options); markers.add(m); return m; }
    public Polyline addPolyline(PolylineOptions o) { Polyline p = new Polyline(this, o); overlays.add(p); return p; }
    public Circle addCircle(CircleOptions o) { Circle c = new Circle(this, o); overlays.add(c); return c; }
    public Polygon addPolygon(PolygonOptions o) { Polygon p = new Polygon(this, o); overlays.add(p); return p; }

    public void removeOverlay(Object o) { markers.remove(o); overlays.remove(o); }

    public void showInfoWindowOf(Marker m) {
        for (Marker other : markers) if (other != m) other.infoWindowShown = false;
        // Only getInfoWindow is consulted and a null view is kept as is, whereas the real map then
        // asks getInfoContents and falls back to its default window.
        m.infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(m) : null;
        m.infoWindowShown = true;
    }

    /** A finger tap at a point: the topmost marker under it gets the click, else the map does. */
    public void tap(LatLng at) {
        Point p = core.toScreen(at.latitude, at.longitude);
        Marker hit = null;
        for (Marker m : markers) {
            LatLng mp = m.getPosition();
            if (MapCore.hits(p, core.toScreen(mp.latitude, mp.longitude), m.iconWidth(), m.iconHeight(), m.getAnchorU(), m.getAnchorV())
                    && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            // When the listener is absent or returns false, only the info window opens; the real
            // map also moves the camera to the marker.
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
    public void tapPoi(PointOfInterest poi) {
        if (poiListener != null) poiListener.onPoiClick(poi);
    }

    /** A finger tap on the my-location dot, shown while the layer is on and has a fix. */
    public void tapMyLocation() {
        if (myLocation != null && myLocationClickListener != null) myLocationClickListener.onMyLocationClick(myLocation);
    }
}
