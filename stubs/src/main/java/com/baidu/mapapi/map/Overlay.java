// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map.Overlay): anything added to the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    int zIndex;
    Bundle extraInfo;
    boolean removed;

    public void remove() { removed = true; map.remove(this); }
    public boolean isRemoved() { return removed; }
    public int getZIndex() { return zIndex; }
    public Bundle getExtraInfo() { return extraInfo; }
    public void setExtraInfo(Bundle b) { extraInfo = b; }
}
