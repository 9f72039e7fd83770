// Stand-in for AMap's PolygonOptions (com.amap.api.maps.model.PolygonOptions).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private AMapPara.LineJoinType joinType;
    private float strokeWidth, zIndex;
    private int strokeColor, fillColor;

    public PolygonOptions addAll(Iterable<LatLng> ps) { for (LatLng p : ps) points.add(p); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolygonOptions lineJoinType(AMapPara.LineJoinType t) { joinType = t; return this; }
    public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public float getStrokeWidth() { return strokeWidth; }
    public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }
    public int getStrokeColor() { return strokeColor; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public PolygonOptions zIndex(float z) { zIndex = z; return this; }
    public float getZIndex() { return zIndex; }
}
