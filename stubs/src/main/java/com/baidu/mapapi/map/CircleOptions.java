// Stand-in for the Baidu map SDK's CircleOptions (com.baidu.mapapi.map.CircleOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    LatLng center;
    int radius, fillColor, zIndex;
    Stroke stroke;

    public CircleOptions center(LatLng c) { center = c; return this; }
    public LatLng getCenter() { return center; }
    public CircleOptions radius(int r) { radius = r; return this; }
    public int getRadius() { return radius; }
    public CircleOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public CircleOptions stroke(Stroke s) { stroke = s; return this; }
    public Stroke getStroke() { return stroke; }
    public CircleOptions zIndex(int z) { zIndex = z; return this; }

    @Override Overlay create() { Circle c = new Circle(this); c.zIndex = zIndex; return c; }
}
