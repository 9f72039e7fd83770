// Stand-in for AMap's MyLocationStyle (com.amap.api.maps.model.MyLocationStyle).
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5;
    private long interval = 1000;
    /**
     * These, like strokeWidth, are write-only here; AMap's class has getters for them.
     */
    private int type, strokeColor, radiusFillColor;
    private float strokeWidth;
    private BitmapDescriptor icon;

    public MyLocationStyle interval(long i) { interval = i; return this; }
    public long getInterval() { return interval; }
    public MyLocationStyle myLocationType(int t) { type = t; return this; }
    public MyLocationStyle strokeWidth(float w) { strokeWidth = w; return this; }
    public MyLocationStyle strokeColor(int c) { strokeColor = c; return this; }
    public MyLocationStyle radiusFillColor(int c) { radiusFillColor = c; return this; }
    public MyLocationStyle myLocationIcon(BitmapDescriptor d) { icon = d; return this; }
    public BitmapDescriptor getMyLocationIcon() { return icon; }
}
