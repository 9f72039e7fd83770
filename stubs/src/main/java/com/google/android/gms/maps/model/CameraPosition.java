// Stand-in for Google maps' CameraPosition (com.google.android.gms.maps.model.CameraPosition).
package com.google.android.gms.maps.model;

import java.io.Serializable;

public class CameraPosition implements Serializable {
    public final LatLng target;
    public final float zoom, tilt, bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // Values are unchecked here; the real one rejects a tilt outside 0 to 90 and wraps bearing
        // into 0 to 360.
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom = 10, tilt, bearing;

        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(float z) { zoom = z; return this; }
        public Builder tilt(float t) { tilt = t; return this; }
        public Builder bearing(float b) { bearing = b; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
