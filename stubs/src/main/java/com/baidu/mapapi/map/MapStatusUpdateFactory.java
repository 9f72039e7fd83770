// Stand-in for the Baidu map SDK's MapStatusUpdateFactory (com.baidu.mapapi.map.MapStatusUpdateFactory).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newLatLng(LatLng l) {
        return new MapStatusUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; });
    }

    public static MapStatusUpdate newLatLngZoom(LatLng l, float zoom) {
        return new MapStatusUpdate(c -> { c.lat = l.latitude; c.lng = l.longitude; c.zoom = zoom; });
    }

    public static MapStatusUpdate zoomTo(float zoom) { return new MapStatusUpdate(c -> c.zoom = zoom); }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate(c -> {
            if (s.target != null) { c.lat = s.target.latitude; c.lng = s.target.longitude; }
            c.zoom = s.zoom; c.bearing = s.rotate; c.tilt = s.overlook;
        });
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b) { return newLatLngBounds(b, 0, 0, 0, 0); }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return new MapStatusUpdate(c -> c.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude, left, top, right, bottom));
    }
}
