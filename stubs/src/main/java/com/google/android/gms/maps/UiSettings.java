// Stand-in for Google maps' UiSettings (com.google.android.gms.maps.UiSettings).
package com.google.android.gms.maps;

/**
 * Lacks the SDK's my-location button, map toolbar, indoor picker and all-gestures settings.
 */
public final class UiSettings {
    private boolean compass = true, tilt = true, zoom = true, zoomControls, scroll = true, rotate = true;

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean b) { compass = b; }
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
