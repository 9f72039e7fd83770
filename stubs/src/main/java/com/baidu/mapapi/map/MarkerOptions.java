// Stand-in for the Baidu map SDK's MarkerOptions (com.baidu.mapapi.map.MarkerOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    LatLng position;
    float alpha = 1, rotate, anchorX = 0.5f, anchorY = 1f;
    int zIndex;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public LatLng getPosition() { return position; }
    public MarkerOptions alpha(float a) { alpha = a; return this; }
    public MarkerOptions rotate(float r) { rotate = r; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public BitmapDescriptor getIcon() { return icon; }
    public MarkerOptions zIndex(int z) { zIndex = z; return this; }
    public int getZIndex() { return zIndex; }
    public MarkerOptions anchor(float x, float y) { anchorX = x; anchorY = y; return this; }

    @Override Overlay create() {
        Marker m = new Marker();
        m.position = position; m.alpha = alpha; m.rotate = rotate; m.anchorX = anchorX; m.anchorY = anchorY;
        m.icon = icon; m.zIndex = zIndex;
        return m;
    }
}
