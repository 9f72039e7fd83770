// Stand-in for Google maps' MarkerOptions (com.google.android.gms.maps.model.MarkerOptions).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float alpha = 1, rotation, zIndex, anchorU = 0.5f, anchorV = 1f, infoU = 0.5f, infoV = 0f;
    BitmapDescriptor icon;
    /**
     * Title and alpha have no getters here, unlike the real MarkerOptions, which has getTitle and
     * getAlpha.
     */
    String title;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public LatLng getPosition() { return position; }
    public MarkerOptions alpha(float a) { alpha = a; return this; }
    public MarkerOptions rotation(float r) { rotation = r; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public BitmapDescriptor getIcon() { return icon; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public float getZIndex() { return zIndex; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions infoWindowAnchor(float u, float v) { infoU = u; infoV = v; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
}
