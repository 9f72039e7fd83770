// Stand-in for the Baidu map SDK's Projection (com.baidu.mapapi.map.Projection).
package com.baidu.mapapi.map;

import android.graphics.Point;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.map.MapCore;

public class Projection {
    private final MapCore core;

    Projection(MapCore core) { this.core = core; }

    public LatLng fromScreenLocation(Point p) {
        double[] ll = core.fromScreen(p.x, p.y);
        return new LatLng(ll[0], ll[1]);
    }

    public Point toScreenLocation(LatLng l) { return core.toScreen(l.latitude, l.longitude); }
}
