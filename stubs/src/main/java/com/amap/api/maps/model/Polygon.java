// Stand-in for AMap's Polygon (com.amap.api.maps.model.Polygon).
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polygon {
    private final AMap map;
    private final PolygonOptions options;

    public Polygon(AMap map, PolygonOptions options) { this.map = map; this.options = options; }

    public PolygonOptions getOptions() { return options; }
    public void remove() { map.removeOverlay(this); }
}
