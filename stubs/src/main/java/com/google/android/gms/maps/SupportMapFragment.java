// Stand-in for Google maps' SupportMapFragment (com.google.android.gms.maps.SupportMapFragment):
// a support Fragment whose view is the map, handed out through getMapAsync once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public SupportMapFragment() { }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) map.core.post(() -> callback.onMapReady(map));
        else pending.add(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        View v = map.core.createView(inflater.getContext());
        for (OnMapReadyCallback c : pending) map.core.post(() -> c.onMapReady(map));
        pending.clear();
        return v;
    }
}
