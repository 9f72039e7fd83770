// Stand-in for Google maps' CameraUpdate (com.google.android.gms.maps.CameraUpdate): a change applied to the camera.
package com.google.android.gms.maps;

import com.syvonix.stubs.map.MapCore;

public class CameraUpdate {
    interface Op { void apply(MapCore core); }

    final Op op;

    CameraUpdate(Op op) { this.op = op; }
}
