// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map.MapView): the map view's
// controls; the scale control is shown until switched off, as Baidu's is.
package com.baidu.mapapi.map;

public class MapView {
    private boolean scaleControl = true;

    public void showScaleControl(boolean show) { scaleControl = show; }
}
