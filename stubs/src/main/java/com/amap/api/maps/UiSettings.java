// Stand-in for AMap's UiSettings (com.amap.api.maps.UiSettings): the switches kept in memory.
package com.amap.api.maps;

public class UiSettings {
    private int logoPosition;
    private boolean compass, scale, tilt, zoom = true, zoomControls = true, scroll = true, rotate = true;

    public int getLogoPosition() { return logoPosition; }
    public void setLogoPosition(int p) { logoPosition = p; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public boolean isScaleControlsEnabled() { return scale; }
    public void setScaleControlsEnabled(boolean b) { scale = b; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean b) { tilt = b; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean b) { zoom = b; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean b) { rotate = b; }
}
