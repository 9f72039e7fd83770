// Stand-in for Google maps' Marker (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model;

import android.view.View;
import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    final MarkerOptions o;
    private Object tag;
    private boolean removed;
    public boolean infoWindowShown;
    /** The view the info window adapter gave when the window was last shown. */
    public View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.o = options;
    }

    public void remove() { removed = true; infoWindowShown = false; map.removeOverlay(this); }
    public boolean isRemoved() { return removed; }
    public void setIcon(BitmapDescriptor d) { o.icon = d; }
    public BitmapDescriptor getIcon() { return o.icon; }
    public void setInfoWindowAnchor(float u, float v) { o.infoU = u; o.infoV = v; }
    public Object getTag() { return tag; }
    public void setTag(Object t) { tag = t; }
    public LatLng getPosition() { return o.position; }
    public void setPosition(LatLng p) { o.position = p; }
    public float getRotation() { return o.rotation; }
    public void setRotation(float r) { o.rotation = r; }
    public float getZIndex() { return o.zIndex; }
    public float getAnchorU() { return o.anchorU; }
    public float getAnchorV() { return o.anchorV; }
    /**
     * With no icon or no bitmap, the size here reads as 1 by 1. The real Marker has no such size
     * getters.
     */
    public int iconWidth() { return o.icon == null || o.icon.bitmap == null ? 1 : o.icon.bitmap.getWidth(); }
    public int iconHeight() { return o.icon == null || o.icon.bitmap == null ? 1 : o.icon.bitmap.getHeight(); }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { if (!removed) map.showInfoWindowOf(this); }
    public void hideInfoWindow() { infoWindowShown = false; }
}
