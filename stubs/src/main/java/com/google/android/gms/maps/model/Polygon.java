// Stand-in for Google maps' Polygon (com.google.android.gms.maps.model.Polygon).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;

    public Polygon(GoogleMap map, PolygonOptions options) { this.map = map; this.options = options; }

    /**
     * The real Polygon has no getOptions. It offers getPoints and getFillColor instead.
     */
    public PolygonOptions getOptions() { return options; }
    public void remove() { map.removeOverlay(this); }
}
