// Stand-in for AMap's MarkerOptions (com.amap.api.maps.model.MarkerOptions).
package com.amap.api.maps.model;

public class MarkerOptions {
    private LatLng position;
    private float alpha = 1, rotateAngle, zIndex, anchorU = 0.5f, anchorV = 1f;
    private BitmapDescriptor icon;
    private int infoWindowOffsetX, infoWindowOffsetY;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public LatLng getPosition() { return position; }
    public MarkerOptions alpha(float a) { alpha = a; return this; }
    public float getAlpha() { return alpha; }
    public MarkerOptions rotateAngle(float r) { rotateAngle = r; return this; }
    public float getRotateAngle() { return rotateAngle; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public BitmapDescriptor getIcon() { return icon; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public float getZIndex() { return zIndex; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    /**
     * Kept in private fields that no method reads, unlike AMap, which shifts the info window by
     * this offset.
     */
    public MarkerOptions setInfoWindowOffset(int x, int y) { infoWindowOffsetX = x; infoWindowOffsetY = y; return this; }
}
