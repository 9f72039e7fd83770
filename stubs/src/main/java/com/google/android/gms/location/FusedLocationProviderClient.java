// Stand-in for Google Play services location
// (com.google.android.gms.location.FusedLocationProviderClient): the last known fix and updates
// from Android's LocationManager (see DeviceLocation); without permission tasks fail.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.syvonix.stubs.location.DeviceLocation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, DeviceLocation.Request> requests = new HashMap<>();

    FusedLocationProviderClient(Context context) { this.context = context.getApplicationContext(); }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        if (DeviceLocation.permitted(context)) source.setResult(DeviceLocation.last(context));
        else source.setException(new SecurityException("no location permission"));
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!DeviceLocation.permitted(context)) {
            source.setException(new SecurityException("no location permission"));
            return source.getTask();
        }
        removeLocationUpdates(callback);
        // The looper argument is ignored and only the request's interval is passed on; Play
        // services delivers callbacks on the given looper's thread and honors the request's
        // priority.
        requests.put(callback, DeviceLocation.request(context, false, request.getInterval(), 0,
                new DeviceLocation.Listener() {
                    @Override public void onFix(Location fix) {
                        callback.onLocationResult(new LocationResult(Collections.singletonList(fix)));
                    }
                }));
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        DeviceLocation.Request r = requests.remove(callback);
        if (r != null) r.cancel();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
