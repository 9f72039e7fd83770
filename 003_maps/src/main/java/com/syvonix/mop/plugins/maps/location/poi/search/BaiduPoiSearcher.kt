/*
 * Implements the same searcher contract on the Baidu map SDK. A nearby search is a reverse geocode
 * within 5000 of the location, and its POIs go to poiResultListener. A keyword search is a Baidu
 * nearby POI search with an unlimited radius, and its results go to fallbackPoiResultListener.
 * Each SDK object sits in a lazily created holder that receives a fresh callback per call. A
 * cancel call flags that callback, destroys the SDK object and drops the holder. Both paths treat
 * RESULT_NOT_FOUND as success, convert the caller's page to zero-based, and normalise addresses so
 * that each starts with province, city and area.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.poi.Poi2
import com.baidu.mapapi.model.LatLng as BaiduLatLng

class BaiduPoiSearcher : BasePoiSearcher() {

    /**
     * Created on the first searchKeyword and set to null again by cancelKeywordSearch.
     */
    private var poiSearchHolder: PoiSearchHolder? = null
    private var geoCoderHolder: GeoCoderHolder? = null

    override fun searchNearby(location: LatLng, page: Int) {
        if (geoCoderHolder == null) {
            geoCoderHolder = GeoCoderHolder()
        }

        // This local copy shadows the field for the rest of the method.
        val geoCoderHolder = geoCoderHolder
        geoCoderHolder!!.setCallback(object : GeoCodeCallback() {
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                if (isCancelled()) return

                // Either match implies the result is non-null, which lets the next line read
                // poiList without a safe call.
                if (result?.error == SearchResult.ERRORNO.NO_ERROR ||
                    result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND
                ) {
                    // If poiList is null, onResults receives null rather than an empty list.
                    poiResultListener?.onResults(result.poiList?.map { item ->
                        // 去掉地址中与省市区重复的前缀
                        val province = item.province ?: ""
                        // Missing parts become empty, so the prefix checks below still work.
                        val city = item.city ?: ""
                        val area = item.area ?: ""
                        // The steps run from the longest region combination to single parts, and
                        // each strips only what the remaining text starts with. For example, with
                        // province P, city C and area A, the address "CARoad" passes the first
                        // four steps and then loses "CA", giving "Road". When all three parts are
                        // empty, the address is unchanged.
                        val address = (item.address ?: "")
                            .removePrefix("$province$city$area")
                            .removePrefix("$province$city")
                            .removePrefix("$province$area")
                            .removePrefix(province)
                            .removePrefix("$city$area")
                            .removePrefix(city)
                            .removePrefix(area)
                        // Re-adds the full region prefix, so "Road" above becomes "PCARoad".
                        Poi2(item.name, "$province$city$area$address", item.location.latitude, item.location.longitude, item.city)
                    })
                } else {
                    // A null result gives "baidu:null"; otherwise the text comes from the error
                    // enum's toString.
                    poiResultListener?.onError("baidu:${result?.error?.toString()}")
                }
            }
        })

        geoCoderHolder.reverseGeocode(
            ReverseGeoCodeOption()
                .pageSize(20)
                .pageNum(page - 1)
                .location(BaiduLatLng(location.latitude, location.longitude))
                .radius(5000)
                .extensionsRoad(true)
                .newVersion(1)
        )
    }

    override fun searchKeyword(keyword: String, location: LatLng, city: String?, page: Int) {
        if (poiSearchHolder == null) {
            poiSearchHolder = PoiSearchHolder()
        }

        val poiSearchHolder = poiSearchHolder
        poiSearchHolder!!.setCallback(object : PoiSearchCallback() {
            override fun onGetPoiResult(result: PoiResult?) {
                if (isCancelled()) return

                if (result?.error == SearchResult.ERRORNO.NO_ERROR ||
                    result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND
                ) {
                    // Keyword results go to the fallback listener and use allPoi instead of
                    // poiList.
                    fallbackPoiResultListener?.onResults(result.allPoi?.map { item ->
                        // 去掉地址中与省市区重复的前缀
                        val province = item.province ?: ""
                        val city = item.city ?: ""
                        val area = item.area ?: ""
                        val address = (item.address ?: "")
                            .removePrefix("$province$city$area")
                            .removePrefix("$province$city")
                            .removePrefix("$province$area")
                            .removePrefix(province)
                            .removePrefix("$city$area")
                            .removePrefix(city)
                            .removePrefix(area)
                        Poi2(item.name, "$province$city$area$address", item.location.latitude, item.location.longitude, item.city)
                    })
                } else {
                    fallbackPoiResultListener?.onError("baidu:${result?.error?.toString()}")
                }
            }
        })

        poiSearchHolder.searchNearby(
            PoiNearbySearchOption()
                .pageCapacity(20)
                .pageNum(page - 1)
                .location(BaiduLatLng(location.latitude, location.longitude))
                .radius(Int.MAX_VALUE)
                .keyword(keyword)
        )
    }

    override fun cancelLocationSearch() {
        // Unlike the AMap searcher, this destroys the GeoCoder and drops the holder, so the next
        // searchNearby creates a new one.
        geoCoderHolder?.release()
        geoCoderHolder = null
    }

    override fun cancelKeywordSearch() {
        poiSearchHolder?.release()
        poiSearchHolder = null
    }

    /**
     * super.destroy already runs both cancel methods, which null the holders; these assignments
     * repeat that.
     */
    override fun destroy() {
        super.destroy()
        poiSearchHolder = null
        geoCoderHolder = null
    }

    /**
     * Both detail-result overloads and indoor results are ignored. Only onGetPoiResult, supplied
     * per call, does any work.
     */
    private abstract class PoiSearchCallback : OnGetPoiSearchResultListener {
        private var cancelled = false

        fun isCancelled() = cancelled

        fun cancel() {
            cancelled = true
        }

        override fun onGetPoiDetailResult(result: PoiDetailResult?) = Unit

        override fun onGetPoiDetailResult(result: PoiDetailSearchResult?) = Unit

        override fun onGetPoiIndoorResult(result: PoiIndoorResult?) = Unit
    }

    /**
     * Wraps one PoiSearch for its whole life. Once release destroys it, the holder cannot be
     * reused, which is why cancelKeywordSearch discards it.
     */
    private class PoiSearchHolder {
        private val poiSearch: PoiSearch = PoiSearch.newInstance()
        private var callback: PoiSearchCallback? = null

        fun setCallback(listener: PoiSearchCallback) {
            poiSearch.setOnGetPoiSearchResultListener(listener)
            this.callback = listener
        }

        fun searchNearby(nearbySearchOption: PoiNearbySearchOption) {
            poiSearch.searchNearby(nearbySearchOption)
        }

        fun release() {
            // Flags the callback first, so nothing reported around destruction reaches a listener.
            callback?.cancel()
            poiSearch.destroy()
        }
    }

    /**
     * Forward-geocode results are ignored; only reverse geocoding is used.
     */
    private abstract class GeoCodeCallback : OnGetGeoCoderResultListener {
        private var cancelled = false

        override fun onGetGeoCodeResult(result: GeoCodeResult?) = Unit

        fun isCancelled() = cancelled

        fun cancel() {
            cancelled = true
        }
    }

    /**
     * Wraps one GeoCoder; after release it is destroyed, and cancelLocationSearch discards the
     * holder.
     */
    private class GeoCoderHolder {
        private val geoCoder = GeoCoder.newInstance()
        private var callback: GeoCodeCallback? = null

        fun setCallback(listener: GeoCodeCallback) {
            geoCoder.setOnGetGeoCodeResultListener(listener)
            this.callback = listener
        }

        fun reverseGeocode(reverseGeoCodeOption: ReverseGeoCodeOption) {
            geoCoder.reverseGeoCode(reverseGeoCodeOption)
        }

        fun release() {
            callback?.cancel()
            geoCoder.destroy()
        }
    }

}
