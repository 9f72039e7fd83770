// Stand-in for AMap's CameraUpdate (com.amap.api.maps.CameraUpdate): a change applied to the camera.
package com.amap.api.maps;

import com.syvonix.stubs.map.MapCore;

public class CameraUpdate {
    interface Op { void apply(MapCore core); }

    final Op op;

    CameraUpdate(Op op) { this.op = op; }
}
