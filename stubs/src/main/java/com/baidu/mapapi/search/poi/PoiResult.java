// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi.PoiResult).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import java.util.List;

/**
 * Lacks the SDK's total, page and capacity counts.
 */
public class PoiResult extends SearchResult {
    private final List<PoiInfo> allPoi;

    PoiResult(List<PoiInfo> allPoi) {
        this.allPoi = allPoi.isEmpty() ? null : allPoi;
        if (allPoi.isEmpty()) error = ERRORNO.RESULT_NOT_FOUND;
    }

    public List<PoiInfo> getAllPoi() { return allPoi; }
}
