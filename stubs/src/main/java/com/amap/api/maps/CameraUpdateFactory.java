// Stand-in for AMap's CameraUpdateFactory (com.amap.api.maps.CameraUpdateFactory).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(c -> {
            c.lat = p.target.latitude; c.lng = p.target.longitude; c.zoom = p.zoom; c.tilt = p.tilt; c.bearing = p.bearing;
        });
    }

    public static CameraUpdate changeLatLng(LatLng l) {
        return new CameraUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; });
    }

    public static CameraUpdate newLatLng(LatLng l) { return changeLatLng(l); }

    public static CameraUpdate newLatLngZoom(LatLng l, float zoom) {
        return new CameraUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; c.zoom = zoom; });
    }

    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(c -> c.zoom = zoom); }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return newLatLngBoundsRect(b, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds b, int left, int right, int top, int bottom) {
        return new CameraUpdate(c -> c.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, left, top, right, bottom));
    }
}
