// Stand-in for Google maps' Circle (com.google.android.gms.maps.model.Circle).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Has getOptions, not the SDK's getters and setters.
 */
public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) { this.map = map; this.options = options; }

    public CircleOptions getOptions() { return options; }
    public void remove() { map.removeOverlay(this); }
}
