// Stand-in for Google maps' PolygonOptions (com.google.android.gms.maps.model.PolygonOptions).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    /**
     * Stroke colour and width start at 0 here, but the real defaults are black and 10 pixels.
     */
    private int strokeColor, fillColor;
    private float strokeWidth, zIndex;

    public PolygonOptions addAll(Iterable<LatLng> ps) { for (LatLng p : ps) points.add(p); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public PolygonOptions zIndex(float z) { zIndex = z; return this; }
}
