// Stand-in for the Baidu map SDK's Polyline (com.baidu.mapapi.map.Polyline).
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
    private final PolylineOptions options;

    Polyline(PolylineOptions options) { this.options = options; }

    public PolylineOptions getOptions() { return options; }
}
