// Stand-in for the Baidu map SDK's SupportMapFragment (com.baidu.mapapi.map.SupportMapFragment):
// a support Fragment whose view is the map, configured by its options (field "b").
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.syvonix.stubs.map.MapCore;

public class SupportMapFragment extends Fragment {
    private BaiduMapOptions b;
    private BaiduMap map;
    private final MapView mapView = new MapView();

    public SupportMapFragment() { }

    public static SupportMapFragment newInstance(BaiduMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        f.b = options;
        return f;
    }

    public BaiduMap getBaiduMap() {
        if (map == null) map = new BaiduMap(getContext() != null ? getContext() : MapCore.appContext, b);
        return map;
    }

    public MapView getMapView() { return mapView; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getBaiduMap().core.createView(inflater.getContext());
    }
}
