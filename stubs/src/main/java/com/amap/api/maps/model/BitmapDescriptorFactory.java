// Stand-in for AMap's BitmapDescriptorFactory (com.amap.api.maps.model.BitmapDescriptorFactory).
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.syvonix.stubs.map.MapCore;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap b) { return b == null ? null : new BitmapDescriptor(b); }
    public static BitmapDescriptor fromResource(int id) { return fromBitmap(BitmapFactory.decodeResource(MapCore.appContext.getResources(), id)); }
    public static BitmapDescriptor fromPath(String path) { return fromBitmap(BitmapFactory.decodeFile(path)); }
}
