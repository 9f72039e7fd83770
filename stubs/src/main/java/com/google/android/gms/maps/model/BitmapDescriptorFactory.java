// Stand-in for Google maps' BitmapDescriptorFactory (com.google.android.gms.maps.model.BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.syvonix.stubs.map.MapCore;

/**
 * Lacks the SDK's defaultMarker, fromAsset and fromFile.
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap b) { return new BitmapDescriptor(b); }
    public static BitmapDescriptor fromResource(int id) { return fromBitmap(BitmapFactory.decodeResource(MapCore.appContext.getResources(), id)); }
}
