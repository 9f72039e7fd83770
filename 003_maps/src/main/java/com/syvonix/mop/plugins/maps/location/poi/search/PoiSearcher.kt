/*
 * Defines a POI search backend whose nearby and keyword searches report asynchronously to two
 * separate listeners and can be cancelled independently.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.map.model.LatLng

interface PoiSearcher {

    var poiResultListener: PoiResultListener?

    var fallbackPoiResultListener: PoiResultListener?

    fun searchNearby(location: LatLng, page: Int)

    fun searchKeyword(keyword: String, location: LatLng, city: String?, page: Int)

    fun cancelLocationSearch()

    fun cancelKeywordSearch()

    /**
     * This default teardown cancels both kinds of search; implementations reach it through
     * super.destroy().
     */
    fun destroy() {
        cancelLocationSearch()
        cancelKeywordSearch()
    }
}
