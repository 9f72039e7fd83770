// Stand-in support shared by the location SDK stand-ins (AMap location, Baidu location, Google
// fused location): fixes come from Android's LocationManager, last known first, then updates.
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
