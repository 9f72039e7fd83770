// Stand-in for Google maps' PolylineOptions (com.google.android.gms.maps.model.PolylineOptions).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the SDK's add, getZIndex, geodesic, clickable, caps and joint type, so a set zIndex cannot
 * be read.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private final List<StyleSpan> spans = new ArrayList<>();
    private List<PatternItem> pattern;
    private int color = 0xFF000000;
    private float width = 10, zIndex;

    public PolylineOptions addAll(Iterable<LatLng> ps) { for (LatLng p : ps) points.add(p); return this; }
    public List<LatLng> getPoints() { return points; }
    public PolylineOptions color(int c) { color = c; return this; }
    public int getColor() { return color; }
    public PolylineOptions width(float w) { width = w; return this; }
    public float getWidth() { return width; }
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public PolylineOptions pattern(List<PatternItem> p) { pattern = p; return this; }
    public List<PatternItem> getPattern() { return pattern; }
    public PolylineOptions addAllSpans(Iterable<StyleSpan> ss) { for (StyleSpan s : ss) spans.add(s); return this; }
    public List<StyleSpan> getSpans() { return spans; }
}
