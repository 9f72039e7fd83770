// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi.PoiSearch): a keyword search of
// the POI file (PoiStore) around a point, 0-based pages.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.syvonix.stubs.poi.BaiduSearch;
import com.syvonix.stubs.poi.PoiStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the local PoiStore file, not the online service the SDK queries.
 */
public class PoiSearch extends BaiduSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() { }

    public static PoiSearch newInstance() { return new PoiSearch(); }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) { this.listener = listener; }

    public boolean searchNearby(final PoiNearbySearchOption o) {
        if (o.keyword == null || o.keyword.isEmpty() || o.location == null) return false;
        return answer(() -> {
            List<PoiInfo> found = new ArrayList<>();
            for (PoiStore.Entry e : PoiStore.page(PoiStore.search(o.keyword, null, null, false,
                    o.location.latitude, o.location.longitude, o.radius), o.pageNum, o.pageCapacity)) {
                found.add(new PoiInfo(e));
            }
            if (listener != null) listener.onGetPoiResult(new PoiResult(found));
        });
    }
}
