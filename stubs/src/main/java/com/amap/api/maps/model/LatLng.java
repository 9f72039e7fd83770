// Stand-in for AMap's LatLng (com.amap.api.maps.model.LatLng).
package com.amap.api.maps.model;

import java.io.Serializable;

/**
 * Serializable here, not Parcelable as AMap's LatLng is.
 */
public class LatLng implements Serializable {
    public final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
