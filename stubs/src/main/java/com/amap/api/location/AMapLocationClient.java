// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClient): fixes from
// Android's LocationManager (see DeviceLocation), reported on GCJ-02.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import com.syvonix.stubs.location.DeviceLocation;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private DeviceLocation.Request request;

    /**
     * The constructor declares Exception but never throws here, unlike the SDK, which throws when
     * privacy consent has not been set first.
     */
    public AMapLocationClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }
    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void startLocation() {
        stopLocation();
        if (!DeviceLocation.permitted(context)) {
            report(new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission"));
            return;
        }
        // Fixes come only from the device's own providers, with no network positioning; continuous
        // mode passes a zero timeout, and one-shot mode reuses httpTimeOut.
        request = DeviceLocation.request(context, option.isOnceLocation(), option.getInterval(),
                option.isOnceLocation() ? option.getHttpTimeOut() : 0, new DeviceLocation.Listener() {
                    @Override public void onFix(Location fix) {
                        report(fix != null ? new AMapLocation(fix)
                                : new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION, "location timeout"));
                    }
                });
    }

    private void report(AMapLocation location) {
        if (listener != null) listener.onLocationChanged(location);
    }

    public void stopLocation() {
        if (request != null) request.cancel();
        request = null;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
