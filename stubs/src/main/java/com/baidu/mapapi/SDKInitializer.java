// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer): keeps the application context
// and the coordinate type the SDK's results use.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context context) { SDKInitializer.context = context.getApplicationContext(); }
    public static boolean isInitialized() { return context != null; }
    public static void setCoordType(CoordType type) { coordType = type; }
    public static CoordType getCoordType() { return coordType; }
}
