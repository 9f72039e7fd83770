// Stand-in for Google maps' CameraUpdateFactory (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Offers only position, centre, zoom and bounds updates; the SDK's zoomIn, zoomOut, zoomBy and
 * scrollBy are absent.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(c -> {
            c.lat = p.target.latitude; c.lng = p.target.longitude; c.zoom = p.zoom; c.tilt = p.tilt; c.bearing = p.bearing;
        });
    }

    public static CameraUpdate newLatLng(LatLng l) {
        return new CameraUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; });
    }

    public static CameraUpdate newLatLngZoom(LatLng l, float zoom) {
        return new CameraUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; c.zoom = zoom; });
    }

    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(c -> c.zoom = zoom); }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(c -> c.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, padding, padding, padding, padding));
    }
}
