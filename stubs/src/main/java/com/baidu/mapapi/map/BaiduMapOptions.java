// Stand-in for the Baidu map SDK's BaiduMapOptions (com.baidu.mapapi.map.BaiduMapOptions).
package com.baidu.mapapi.map;

public class BaiduMapOptions {
    boolean zoomControls = true, rotate = true;

    public BaiduMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }
    public BaiduMapOptions rotateGesturesEnabled(boolean b) { rotate = b; return this; }
}
