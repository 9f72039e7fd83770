// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.GeoCoder): reverse geocoding
// gives the POI-file places within the radius of a point, nearest first, 0-based pages.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.syvonix.stubs.poi.BaiduSearch;
import com.syvonix.stubs.poi.PoiStore;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder extends BaiduSearch {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() { }

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

    public boolean reverseGeoCode(final ReverseGeoCodeOption o) {
        if (o.location == null) return false;
        // The answer comes from the local POI file through PoiStore, unlike Baidu's GeoCoder,
        // which asks Baidu's online service.
        return answer(() -> {
            List<PoiInfo> found = new ArrayList<>();
            for (PoiStore.Entry e : PoiStore.page(PoiStore.search(null, null, null, false,
                    o.location.latitude, o.location.longitude, o.radius), o.pageNum, o.pageSize)) {
                found.add(new PoiInfo(e));
            }
            if (listener != null) listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(found));
        });
    }
}
