// Stand-in for Google maps' CircleOptions (com.google.android.gms.maps.model.CircleOptions).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    /**
     * Stroke color and width start at 0, unlike the real black, 10-pixel default.
     */
    private int strokeColor, fillColor;
    private float strokeWidth, zIndex;

    public CircleOptions center(LatLng c) { center = c; return this; }
    public LatLng getCenter() { return center; }
    public CircleOptions radius(double r) { radius = r; return this; }
    public double getRadius() { return radius; }
    public CircleOptions strokeColor(int c) { strokeColor = c; return this; }
    public CircleOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public CircleOptions zIndex(float z) { zIndex = z; return this; }
}
