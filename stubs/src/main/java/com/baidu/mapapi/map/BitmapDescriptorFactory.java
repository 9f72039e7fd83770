// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map.BitmapDescriptorFactory).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import com.syvonix.stubs.map.MapCore;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap b) { return b == null ? null : new BitmapDescriptor(b); }

    public static BitmapDescriptor fromResource(int id) {
        return fromBitmap(BitmapFactory.decodeResource(MapCore.appContext.getResources(), id));
    }

    /** Draws the view, measured to its wrapped size, into a bitmap. */
    public static BitmapDescriptor fromView(View v) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(spec, spec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return new BitmapDescriptor(b);
    }
}
