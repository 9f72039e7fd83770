// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import java.util.List;

/**
 * Holds only POIs, not the SDK's address or location.
 */
public class ReverseGeoCodeResult extends SearchResult {
    private final List<PoiInfo> poiList;

    ReverseGeoCodeResult(List<PoiInfo> poiList) {
        this.poiList = poiList;
        if (poiList.isEmpty()) error = ERRORNO.RESULT_NOT_FOUND;
    }

    public List<PoiInfo> getPoiList() { return poiList; }
}
