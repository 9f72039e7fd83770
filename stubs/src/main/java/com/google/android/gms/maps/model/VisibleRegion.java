// Stand-in for Google maps' VisibleRegion (com.google.android.gms.maps.model.VisibleRegion).
package com.google.android.gms.maps.model;

public class VisibleRegion {
    public final LatLng nearLeft, nearRight, farLeft, farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds bounds) {
        this.nearLeft = nearLeft; this.nearRight = nearRight; this.farLeft = farLeft; this.farRight = farRight;
        this.latLngBounds = bounds;
    }
}
