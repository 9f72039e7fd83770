// Stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map.MapStatus): a camera snapshot.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final LatLng target;
    public final float zoom, rotate, overlook;
    public final LatLngBounds bound;
    public final WinRound winRound;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound, WinRound winRound) {
        this.target = target; this.zoom = zoom; this.rotate = rotate; this.overlook = overlook;
        this.bound = bound; this.winRound = winRound;
    }

    public static class Builder {
        LatLng target;
        Float zoom, rotate, overlook;

        public Builder() { }
        public Builder(MapStatus s) { target = s.target; zoom = s.zoom; rotate = s.rotate; overlook = s.overlook; }
        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(float z) { zoom = z; return this; }
        public Builder rotate(float r) { rotate = r; return this; }
        public Builder overlook(float o) { overlook = o; return this; }
        public MapStatus build() {
            return new MapStatus(target, zoom == null ? 12 : zoom, rotate == null ? 0 : rotate, overlook == null ? 0 : overlook, null, null);
        }
    }
}
