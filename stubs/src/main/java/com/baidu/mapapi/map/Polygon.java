// Stand-in for the Baidu map SDK's Polygon (com.baidu.mapapi.map.Polygon).
package com.baidu.mapapi.map;

public class Polygon extends Overlay {
    private final PolygonOptions options;

    Polygon(PolygonOptions options) { this.options = options; }

    public PolygonOptions getOptions() { return options; }
}
