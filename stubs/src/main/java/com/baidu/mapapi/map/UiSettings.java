// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map.UiSettings).
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean compass, zoom = true, scroll = true, rotate = true, overlook = true;

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean b) { zoom = b; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean b) { rotate = b; }
    public boolean isOverlookingGesturesEnabled() { return overlook; }
    public void setOverlookingGesturesEnabled(boolean b) { overlook = b; }
}
