// Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map.BaiduMap): overlays and map
// status kept in memory, Web Mercator projection on the view's size (Baidu levels one above the
// others), listeners called as the real map does. A finger is simulated with tap(LatLng),
// tapInfoWindow(Marker) and tapPoi(MapPoi).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.syvonix.stubs.map.MapCore;
import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
        void onMapPoiClick(MapPoi poi);
    }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMyLocationClickListener { boolean onMyLocationClick(); }
    public interface OnMapStatusChangeListener {
        int REASON_DEVELOPER_ANIMATION = 3;
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChangeStart(MapStatus status, int reason);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    final MapCore core;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, buildings = true, poi = true, myLocationEnabled;
    private MyLocationConfiguration locationConfiguration;
    private MyLocationData locationData;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerListener;
    private OnMapStatusChangeListener statusListener;
    private OnMyLocationClickListener myLocationClickListener;

    BaiduMap(Context context, BaiduMapOptions options) {
        core = new MapCore(context, 1);
        core.minZoom = 4;
        core.maxZoom = 21;
        core.zoom = 12;
        core.onLoaded = () -> { if (loadedCallback != null) loadedCallback.onMapLoaded(); };
        if (options != null) uiSettings.setRotateGesturesEnabled(options.rotate);
    }

    public Projection getProjection() { return new Projection(core); }

    public MapStatus getMapStatus() {
        double[] v = core.visible();
        WinRound r = new WinRound();
        r.right = core.width();
        r.bottom = core.height();
        return new MapStatus(new LatLng(core.lat, core.lng), core.zoom, core.bearing, core.tilt,
                new LatLngBounds(new LatLng(v[0], v[1]), new LatLng(v[2], v[3])), r);
    }

    public void setMapStatus(MapStatusUpdate update) {
        update.op.apply(core);
        core.zoom = core.clampZoom(core.zoom);
        final MapStatus s = getMapStatus();
        core.post(() -> {
            if (statusListener != null) {
                statusListener.onMapStatusChangeStart(s);
                statusListener.onMapStatusChangeStart(s, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
                statusListener.onMapStatusChange(s);
                statusListener.onMapStatusChangeFinish(s);
            }
        });
    }

    /** The stand-in has no frames to animate: the status changes at once, listeners follow. */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }
    /**
     * The durationMs argument is ignored here, while Baidu's map animates the change over that
     * time.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) { setMapStatus(update); }

    public float getMaxZoomLevel() { return core.maxZoom; }
    public float getMinZoomLevel() { return core.minZoom; }
    public void setMaxAndMinZoomLevel(float max, float min) {
        core.maxZoom = max;
        core.minZoom = min;
        core.zoom = core.clampZoom(core.zoom);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    /**
     * The map type, traffic, buildings and POI flags are only stored in this stub and change
     * nothing on screen, while Baidu's map redraws its layers for each of them.
     */
    public void setMapType(int t) { mapType = t; }
    public boolean isTrafficEnabled() { return traffic; }
    public void setTrafficEnabled(boolean b) { traffic = b; }
    public boolean isBuildingsEnabled() { return buildings; }
    public void setBuildingsEnabled(boolean b) { buildings = b; }
    public void showMapPoi(boolean b) { poi = b; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean b) { myLocationEnabled = b; }
    public void setMyLocationConfiguration(MyLocationConfiguration c) { locationConfiguration = c; }
    public MyLocationConfiguration getMyLocationConfiguration() { return locationConfiguration; }
    /**
     * Here the data is only read by tapMyLocation and no dot is drawn, while Baidu's map draws the
     * my-location dot from it.
     */
    public void setMyLocationData(MyLocationData d) { locationData = d; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { loadedCallback = c; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { statusListener = l; }
    public void setOnMyLocationClickListener(OnMyLocationClickListener l) { myLocationClickListener = l; }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        return o;
    }

    void remove(Overlay o) { overlays.remove(o); if (o instanceof Marker) ((Marker) o).infoWindow = null; }

    void hideOtherInfoWindows(Marker shown) {
        for (Overlay o : overlays) if (o != shown && o instanceof Marker) ((Marker) o).infoWindow = null;
    }

    public void clear() { for (Overlay o : new ArrayList<>(overlays)) o.remove(); }

    /** A finger tap at a point: the topmost marker under it gets the click, else the map does. */
    public void tap(LatLng at) {
        Point p = core.toScreen(at.latitude, at.longitude);
        Marker hit = null;
        for (Overlay o : overlays) {
            if (!(o instanceof Marker)) continue;
            Marker m = (Marker) o;
            int w = m.icon == null ? 1 : m.icon.getBitmap().getWidth(), h = m.icon == null ? 1 : m.icon.getBitmap().getHeight();
            if (MapCore.hits(p, core.toScreen(m.position.latitude, m.position.longitude), w, h, m.anchorX, m.anchorY)
                    && (hit == null || m.zIndex >= hit.zIndex)) hit = m;
        }
        if (hit != null) {
            if (markerListener != null) markerListener.onMarkerClick(hit);
        } else if (clickListener != null) {
            clickListener.onMapClick(at);
        }
    }

    /** A finger tap on the info window the marker shows. */
    public void tapInfoWindow(Marker marker) {
        InfoWindow w = marker.infoWindow;
        if (w != null && w.listener != null) w.listener.onInfoWindowClick();
    }

    /** A finger tap on a labelled point of interest of the base map. */
    public void tapPoi(MapPoi poi) {
        if (clickListener != null) clickListener.onMapPoiClick(poi);
    }

    /** A finger tap on the my-location dot, shown while the layer is on and has data. */
    public void tapMyLocation() {
        if (myLocationEnabled && locationData != null && myLocationClickListener != null) myLocationClickListener.onMyLocationClick();
    }
}
