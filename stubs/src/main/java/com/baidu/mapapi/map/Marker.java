// Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map.Marker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng position;
    float alpha, rotate, anchorX, anchorY;
    BitmapDescriptor icon;
    InfoWindow infoWindow;

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public float getRotate() { return rotate; }
    public void setRotate(float r) { rotate = r; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor d) { icon = d; }
    public float getAnchorY() { return anchorY; }
    public float getAlpha() { return alpha; }
    public void showInfoWindow(InfoWindow w) { if (!removed) { map.hideOtherInfoWindows(this); infoWindow = w; } }
    public void hideInfoWindow() { infoWindow = null; }
    public boolean isInfoWindowEnabled() { return infoWindow != null; }
    public InfoWindow getInfoWindow() { return infoWindow; }
}
