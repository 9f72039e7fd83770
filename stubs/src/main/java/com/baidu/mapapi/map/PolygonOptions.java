// Stand-in for the Baidu map SDK's PolygonOptions (com.baidu.mapapi.map.PolygonOptions).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    int fillColor, zIndex;
    Stroke stroke;

    public PolygonOptions points(List<LatLng> p) { points = new ArrayList<>(p); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public int getFillColor() { return fillColor; }
    public PolygonOptions stroke(Stroke s) { stroke = s; return this; }
    public Stroke getStroke() { return stroke; }
    public PolygonOptions zIndex(int z) { zIndex = z; return this; }

    @Override Overlay create() { Polygon p = new Polygon(this); p.zIndex = zIndex; return p; }
}
