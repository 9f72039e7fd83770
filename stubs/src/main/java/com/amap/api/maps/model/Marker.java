// Stand-in for AMap's Marker (com.amap.api.maps.model.Marker): a marker held by the stand-in map.
package com.amap.api.maps.model;

import android.view.View;
import com.amap.api.maps.AMap;
import java.util.ArrayList;

public class Marker {
    private final AMap map;
    private MarkerOptions options;
    private Object object;
    private boolean removed;
    /**
     * A public field absent from AMap's Marker, which offers isInfoWindowShown() only; in this
     * class only hideInfoWindow and remove write it, always to false.
     */
    public boolean infoWindowShown;
    /** The view the info window adapter gave when the window was last shown. */
    public View infoWindow;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { if (!removed) map.showInfoWindowOf(this); }
    public void hideInfoWindow() { infoWindowShown = false; }
    public ArrayList<BitmapDescriptor> getIcons() {
        ArrayList<BitmapDescriptor> l = new ArrayList<>();
        if (options.getIcon() != null) l.add(options.getIcon());
        return l;
    }
    public MarkerOptions getOptions() { return options; }
    public void setMarkerOptions(MarkerOptions o) { options = o; }
    public void remove() { removed = true; infoWindowShown = false; map.removeOverlay(this); }
    public boolean isRemoved() { return removed; }
    public boolean isVisible() { return !removed; }
    public void setObject(Object o) { object = o; }
    public Object getObject() { return object; }
    public void setIcon(BitmapDescriptor d) { options.icon(d); }
    public LatLng getPosition() { return options.getPosition(); }
    public void setPosition(LatLng p) { options.position(p); }
    public float getRotateAngle() { return options.getRotateAngle(); }
    public void setRotateAngle(float r) { options.rotateAngle(r); }
}
