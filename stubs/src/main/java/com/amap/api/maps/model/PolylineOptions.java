// Stand-in for AMap's PolylineOptions (com.amap.api.maps.model.PolylineOptions).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }
    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }

    private List<LatLng> points = new ArrayList<>();
    private LineJoinType joinType;
    private LineCapType capType;
    private int color = 0xFF000000, footPrintGap;
    private float width = 10, zIndex;
    private boolean dotted;
    private List<Integer> colorValues;
    private BitmapDescriptor footPrintTexture;

    public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); }
    public List<LatLng> getPoints() { return points; }
    public PolylineOptions lineJoinType(LineJoinType t) { joinType = t; return this; }
    public PolylineOptions lineCapType(LineCapType t) { capType = t; return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public int getColor() { return color; }
    public PolylineOptions width(float w) { width = w; return this; }
    public float getWidth() { return width; }
    public PolylineOptions setDottedLine(boolean d) { dotted = d; return this; }
    public boolean isDottedLine() { return dotted; }
    public PolylineOptions colorValues(List<Integer> c) { colorValues = c; return this; }
    public List<Integer> getColorValues() { return colorValues; }
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public float getZIndex() { return zIndex; }
    public PolylineOptions setFootPrintGap(int gap) { footPrintGap = gap; return this; }
    public PolylineOptions setFootPrintTexture(BitmapDescriptor d) { footPrintTexture = d; return this; }
}
