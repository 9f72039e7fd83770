// Stand-in for Baidu's location SDK (com.baidu.location.LocationClient): fixes from Android's
// LocationManager (see DeviceLocation), once or every scan span (at least 1000 ms, as Baidu's).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import com.syvonix.stubs.location.DeviceLocation;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final long TIMEOUT = 25000;
    private final Context context;
    private LocationClientOption option = new LocationClientOption();
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private DeviceLocation.Request request;

    public LocationClient(Context context) { this.context = context.getApplicationContext(); }

    public LocationClientOption getLocOption() { return option; }
    public void setLocOption(LocationClientOption option) { this.option = option; }
    public void registerLocationListener(BDAbstractLocationListener listener) { listeners.add(listener); }

    public void start() {
        stop();
        if (!DeviceLocation.permitted(context)) {
            report(new BDLocation(BDLocation.TypeCriteriaException));
            return;
        }
        final boolean once = option.isOnceLocation() || option.getScanSpan() < 1000;
        request = DeviceLocation.request(context, once, option.getScanSpan(), once ? TIMEOUT : 0,
                new DeviceLocation.Listener() {
                    @Override public void onFix(Location fix) {
                        report(fix == null ? new BDLocation(BDLocation.TypeCriteriaException)
                                : new BDLocation(fix, option.getCoorType(), option.isNeedAltitude()));
                    }
                });
    }

    private void report(BDLocation location) {
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
    }

    public void stop() {
        if (request != null) request.cancel();
        request = null;
    }
}
