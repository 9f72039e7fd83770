// Stand-in for AMap's Polyline (com.amap.api.maps.model.Polyline).
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polyline {
    private final AMap map;
    private PolylineOptions options;

    public Polyline(AMap map, PolylineOptions options) { this.map = map; this.options = options; }

    public void setOptions(PolylineOptions o) { options = o; }
    public PolylineOptions getOptions() { return options; }
    public void remove() { map.removeOverlay(this); }
}
