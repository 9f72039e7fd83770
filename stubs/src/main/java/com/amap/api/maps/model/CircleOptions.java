// Stand-in for AMap's CircleOptions (com.amap.api.maps.model.CircleOptions).
package com.amap.api.maps.model;

public class CircleOptions {
    private LatLng center;
    private int strokeColor, fillColor;
    private double radius;
    private float strokeWidth, zIndex;

    public CircleOptions center(LatLng c) { center = c; return this; }
    public LatLng getCenter() { return center; }
    public CircleOptions strokeColor(int c) { strokeColor = c; return this; }
    public int getStrokeColor() { return strokeColor; }
    public CircleOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public CircleOptions radius(double r) { radius = r; return this; }
    public double getRadius() { return radius; }
    public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public float getStrokeWidth() { return strokeWidth; }
    public CircleOptions zIndex(float z) { zIndex = z; return this; }
    public float getZIndex() { return zIndex; }
}
