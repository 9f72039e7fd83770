// Stand-in for Google maps' PointOfInterest (com.google.android.gms.maps.model.PointOfInterest).
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId, name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng; this.placeId = placeId; this.name = name;
    }
}
