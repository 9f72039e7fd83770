// Stand-in for the Baidu map SDK's BaiduMapOptions (com.baidu.mapapi.map.BaiduMapOptions).
package com.baidu.mapapi.map;

import android.os.Parcel;
import android.os.Parcelable;

public class BaiduMapOptions implements Parcelable {
    MapStatus mapStatus;
    boolean zoomControls = true, rotate = true, overlook = true, zoom = true, scroll = true, scaleControl = true, compass = true;

    public BaiduMapOptions mapStatus(MapStatus s) { mapStatus = s; return this; }
    public BaiduMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }
    public BaiduMapOptions rotateGesturesEnabled(boolean b) { rotate = b; return this; }
    public BaiduMapOptions overlookingGesturesEnabled(boolean b) { overlook = b; return this; }
    public BaiduMapOptions zoomGesturesEnabled(boolean b) { zoom = b; return this; }
    public BaiduMapOptions scrollGesturesEnabled(boolean b) { scroll = b; return this; }
    public BaiduMapOptions scaleControlEnabled(boolean b) { scaleControl = b; return this; }
    public BaiduMapOptions compassEnabled(boolean b) { compass = b; return this; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { }
    public static final Creator<BaiduMapOptions> CREATOR = new Creator<BaiduMapOptions>() {
        @Override public BaiduMapOptions createFromParcel(Parcel in) { return new BaiduMapOptions(); }
        @Override public BaiduMapOptions[] newArray(int size) { return new BaiduMapOptions[size]; }
    };
}
