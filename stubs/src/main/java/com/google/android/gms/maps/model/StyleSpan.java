// Stand-in for Google maps' StyleSpan (com.google.android.gms.maps.model.StyleSpan): a polyline
// span of one segment drawn in one colour.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    public final int color;

    public StyleSpan(int color) { this.color = color; }
}
