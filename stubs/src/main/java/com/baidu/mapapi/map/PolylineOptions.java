// Stand-in for the Baidu map SDK's PolylineOptions (com.baidu.mapapi.map.PolylineOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000, width = 5, zIndex;
    boolean dotted;
    List<Integer> colors;
    BitmapDescriptor texture;

    public PolylineOptions points(List<LatLng> p) { points = new ArrayList<>(p); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolylineOptions color(int c) { color = c; return this; }
    public int getColor() { return color; }
    public PolylineOptions width(int w) { width = w; return this; }
    public int getWidth() { return width; }
    public PolylineOptions dottedLine(boolean d) { dotted = d; return this; }
    public boolean isDottedLine() { return dotted; }
    public PolylineOptions colorsValues(List<Integer> c) { colors = c; return this; }
    public List<Integer> getColorValues() { return colors; }
    public PolylineOptions customTexture(BitmapDescriptor d) { texture = d; return this; }
    public PolylineOptions zIndex(int z) { zIndex = z; return this; }

    @Override Overlay create() { Polyline p = new Polyline(this); p.zIndex = zIndex; return p; }
}
