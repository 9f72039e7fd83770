// Stand-in support shared by the location SDK stand-ins (AMap location, Baidu location, Google
// fused location): fixes come from Android's LocationManager, last known first, then updates; the
// AMap and Baidu ones shift a fix to GCJ-02 as their SDKs do.
package com.syvonix.stubs.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public final class DeviceLocation {
    /** Gets each fix; null when no fix came within the timeout. */
    public interface Listener { void onFix(Location fix); }

    private DeviceLocation() { }

    public static boolean permitted(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest last known fix over all providers, or null. */
    public static Location last(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String p : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not usable
            }
        }
        return best;
    }

    /**
     * {latitude, longitude} of a WGS-84 point on GCJ-02, China's offset datum (the public offset
     * formula on the Krasovsky ellipsoid); a point outside China's bounding box is kept as it is.
     */
    public static double[] gcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lng};
        double x = lng - 105, y = lat - 35, pi = Math.PI;
        // the wave in x that both offsets share, then each offset's own polynomial and waves
        double shared = 0.1 * x * y + (20 * Math.sin(6 * x * pi) + 20 * Math.sin(2 * x * pi)) * 2 / 3;
        double north = shared - 100 + 2 * x + 3 * y + 0.2 * y * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20 * Math.sin(y * pi) + 40 * Math.sin(y / 3 * pi)) * 2 / 3
                + (160 * Math.sin(y / 12 * pi) + 320 * Math.sin(y / 30 * pi)) * 2 / 3;
        double east = shared + 300 + x + 2 * y + 0.1 * x * x + 0.1 * Math.sqrt(Math.abs(x))
                + (20 * Math.sin(x * pi) + 40 * Math.sin(x / 3 * pi)) * 2 / 3
                + (150 * Math.sin(x / 12 * pi) + 300 * Math.sin(x / 30 * pi)) * 2 / 3;
        // metres to degrees: meridian and parallel radii of curvature at this latitude
        double a = 6378245, ee = 0.00669342162296594323, rad = Math.toRadians(lat);
        double w = 1 - ee * Math.sin(rad) * Math.sin(rad);
        double meridian = a * (1 - ee) / (w * Math.sqrt(w)), parallel = a / Math.sqrt(w) * Math.cos(rad);
        return new double[]{lat + Math.toDegrees(north / meridian), lng + Math.toDegrees(east / parallel)};
    }

    /** A running request; cancel() ends it. */
    public static final class Request implements LocationListener {
        private final LocationManager lm;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final boolean once;
        private final Listener listener;
        private boolean done;
        private final Runnable timeout = new Runnable() {
            @Override public void run() { deliver(null); }
        };

        Request(Context c, boolean once, long intervalMs, long timeoutMs, Listener listener) {
            this.lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            this.once = once;
            this.listener = listener;
            final Location cached = last(c);
            if (cached != null) handler.post(new Runnable() {
                @Override public void run() { deliver(cached); }
            });
            if (cached != null && once) return;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (lm.getAllProviders().contains(p) && lm.isProviderEnabled(p)) {
                        lm.requestLocationUpdates(p, Math.max(intervalMs, 0), 0f, this, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider not usable
                }
            }
            if (timeoutMs > 0 && cached == null) handler.postDelayed(timeout, timeoutMs);
        }

        private void deliver(Location fix) {
            if (done) return;
            handler.removeCallbacks(timeout);
            if (once || fix == null) cancel();
            listener.onFix(fix);
        }

        public void cancel() {
            done = true;
            handler.removeCallbacksAndMessages(null);
            lm.removeUpdates(this);
        }

        @Override public void onLocationChanged(Location location) { deliver(location); }
    }

    /**
     * Reports the cached fix at once, then updates every intervalMs; once stops after the first
     * fix. A timeout above 0 reports null when no fix came in time.
     */
    public static Request request(Context c, boolean once, long intervalMs, long timeoutMs, Listener listener) {
        return new Request(c, once, intervalMs, timeoutMs, listener);
    }
}
