// Stand-in for AMap's SupportMapFragment (com.amap.api.maps.SupportMapFragment): a support
// Fragment whose view is the map; getMap() is ready from the start.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private AMap map;

    public static SupportMapFragment newInstance(AMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        Bundle b = new Bundle();
        b.putParcelable("MapOptions", options);
        f.setArguments(b);
        return f;
    }

    public AMap getMap() {
        if (map == null) {
            Bundle args = getArguments();
            map = new AMap(getContext() != null ? getContext() : com.syvonix.stubs.map.MapCore.appContext,
                    args == null ? null : (AMapOptions) args.getParcelable("MapOptions"));
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap().core.createView(inflater.getContext());
    }
}
