// Stand-in support shared by the map SDK stand-ins (AMap, Baidu map, Google maps): the camera,
// Web Mercator projection on the map view's size, marker hit tests and posting of listener calls.
package com.syvonix.stubs.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class MapCore {
    /** Context of the last map created; bitmap factories read resources through it. */
    public static Context appContext;

    public double lat, lng;
    public float zoom = 10, bearing, tilt;
    public float minZoom = 3, maxZoom = 20;
    /** Screen point the camera target is drawn at; negative means the view's centre. */
    public int centerX = -1, centerY = -1;
    /** Baidu levels sit one above the others: its level z draws as level z - 1 elsewhere. */
    private final float zoomOffset;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public View view;
    public boolean loaded;
    /** Whether the map-loaded listener has been called (the load is over). */
    public boolean loadedNotified;
    public Runnable onLoaded;

    public MapCore(Context context, float zoomOffset) {
        this.context = context;
        this.zoomOffset = zoomOffset;
        appContext = context.getApplicationContext();
    }

    /** The map's view: once laid out with a size, the map counts as loaded. */
    public View createView(Context ctx) {
        view = new FrameLayout(ctx) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (!loaded && r > l && b > t) {
                    loaded = true;
                    post(() -> {
                        loadedNotified = true;
                        if (onLoaded != null) onLoaded.run();
                    });
                }
            }
        };
        return view;
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
    }

    public int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    private double cx() {
        return centerX >= 0 ? centerX : width() / 2.0;
    }

    private double cy() {
        return centerY >= 0 ? centerY : height() / 2.0;
    }

    private double world(float z) {
        return 256 * context.getResources().getDisplayMetrics().density * Math.pow(2, z - zoomOffset);
    }

    static double mx(double lng) {
        return (lng + 180) / 360;
    }

    static double my(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public float clampZoom(float z) {
        return Math.max(minZoom, Math.min(maxZoom, z));
    }

    public Point toScreen(double la, double ln) {
        double w = world(zoom);
        return new Point((int) Math.round((mx(ln) - mx(lng)) * w + cx()),
                (int) Math.round((my(la) - my(lat)) * w + cy()));
    }

    /** {latitude, longitude} under the screen point. */
    public double[] fromScreen(double x, double y) {
        double w = world(zoom);
        double px = mx(lng) + (x - cx()) / w;
        double py = my(lat) + (y - cy()) / w;
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py)))), px * 360 - 180};
    }

    /** {swLat, swLng, neLat, neLng} of the visible region. */
    public double[] visible() {
        double[] sw = fromScreen(0, height());
        double[] ne = fromScreen(width(), 0);
        return new double[]{sw[0], sw[1], ne[0], ne[1]};
    }

    /** Centres and zooms the camera so that the bounds fit inside the view less the padding. */
    public void fit(double swLat, double swLng, double neLat, double neLng, int left, int top, int right, int bottom) {
        double dx = mx(neLng) - mx(swLng), dy = my(swLat) - my(neLat);
        double aw = Math.max(1, width() - left - right), ah = Math.max(1, height() - top - bottom);
        double unit = world(zoomOffset);
        float z = maxZoom;
        if (dx > 0 || dy > 0) {
            double scale = Math.min(dx > 0 ? aw / (dx * unit) : Double.MAX_VALUE, dy > 0 ? ah / (dy * unit) : Double.MAX_VALUE);
            z = (float) (Math.log(scale) / Math.log(2)) + zoomOffset;
        }
        zoom = clampZoom(z);
        double w = world(zoom);
        // the padded area's middle shows the bounds' middle; the target sits at (cx, cy)
        double cx = (mx(swLng) + mx(neLng)) / 2 + (cx() - left - aw / 2) / w;
        double cy = (my(swLat) + my(neLat)) / 2 + (cy() - top - ah / 2) / w;
        lng = cx * 360 - 180;
        lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy))));
    }

    /** Whether a finger at p touches an icon of w x h px anchored at (u, v) on the point at. */
    public static boolean hits(Point p, Point at, int w, int h, float u, float v) {
        int l = at.x - Math.round(u * w), t = at.y - Math.round(v * h);
        return p.x >= l - 1 && p.x <= l + w + 1 && p.y >= t - 1 && p.y <= t + h + 1;
    }
}
