// Stand-in for Google maps' Polyline (com.google.android.gms.maps.model.Polyline).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) { this.map = map; this.options = options; }

    /**
     * The real Polyline has no getOptions. It offers getPoints, getColor and getWidth instead.
     */
    public PolylineOptions getOptions() { return options; }
    public void remove() { map.removeOverlay(this); }
}
