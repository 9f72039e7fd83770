// Stand-in for Google maps' Projection (com.google.android.gms.maps.Projection): Web Mercator on the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.syvonix.stubs.map.MapCore;

public class Projection {
    private final MapCore core;

    Projection(MapCore core) { this.core = core; }

    public LatLng fromScreenLocation(Point p) {
        double[] ll = core.fromScreen(p.x, p.y);
        return new LatLng(ll[0], ll[1]);
    }

    public Point toScreenLocation(LatLng l) { return core.toScreen(l.latitude, l.longitude); }

    public VisibleRegion getVisibleRegion() {
        int w = core.width(), h = core.height();
        LatLng nl = fromScreenLocation(new Point(0, h)), nr = fromScreenLocation(new Point(w, h));
        LatLng fl = fromScreenLocation(new Point(0, 0)), fr = fromScreenLocation(new Point(w, 0));
        // The bounds come from nearLeft and farRight alone; the real map boxes all four corners.
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
    }
}
