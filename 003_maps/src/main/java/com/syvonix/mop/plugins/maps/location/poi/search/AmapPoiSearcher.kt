/*
 * Runs point-of-interest searches through the AMap search SDK and turns each hit into a Poi2. A
 * nearby search looks inside a 5000 m circle around the location, and its results go to
 * poiResultListener. A keyword search is biased toward the location, and its results go to
 * fallbackPoiResultListener. Each kind of search lazily creates its own PoiSearch subclass and
 * reuses it. Every call installs a fresh callback, which a cancel call flags so that a late result
 * is dropped. Cancelling detaches the listener but keeps the holder; only destroy discards both
 * holders.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.poi.Poi2

class AmapPoiSearcher(private val context: Context) : BasePoiSearcher() {

    /**
     * Created on the first searchNearby and reused afterwards; only destroy resets it to null.
     */
    private var locationSearch: AmapSearchHolder? = null
    private var keywordSearch: AmapSearchHolder? = null

    override fun searchNearby(location: LatLng, page: Int) {
        if (locationSearch == null) {
            locationSearch = AmapSearchHolder(context)
        }

        val locationSearchHolder = locationSearch
        // Replaces the holder's listener. The earlier callback is not flagged here; only release
        // flags it.
        locationSearchHolder!!.setCallback(object : AmapSearchCallback() {
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                // Set by release through cancel, so a response that arrives after
                // cancelLocationSearch is ignored.
                if (isCancelled()) return

                // 1000 is the AMap success code
                if (rCode == 1000) {
                    // If the result or its pois is null, onResults receives null rather than an
                    // empty list. The address joins province, city, district and snippet with no
                    // separator.
                    poiResultListener?.onResults(result?.pois?.map { item ->
                        val address = item.run { "$provinceName$cityName$adName$snippet" }
                        with(item.latLonPoint) {
                            Poi2(
                                item.title, address,
                                latitude, longitude, item.cityName
                            )
                        }
                    })
                } else {
                    // The failing code is passed on as text; for example, rCode 27 gives
                    // "amap:27".
                    poiResultListener?.onError("amap:$rCode")
                }
            }
        })
        // Uses an empty keyword and city, and filters by two categories joined by "|".
        locationSearchHolder.setQuery(PoiSearch.Query("", "商务住宅|生活服务", "").apply {
            pageSize = 20
            // The caller's page is passed through unchanged, unlike the Baidu searcher, which
            // subtracts one.
            pageNum = page
        })
        // A circular bound with a radius of 5000 around the requested point.
        locationSearchHolder.setBound(PoiSearch.SearchBound(LatLonPoint(location.latitude, location.longitude), 5000))
        locationSearchHolder.searchPOIAsyn()
    }

    override fun searchKeyword(keyword: String, location: LatLng, city: String?, page: Int) {
        if (keywordSearch == null) {
            keywordSearch = AmapSearchHolder(context)
        }

        val keywordSearchHolder = keywordSearch
        keywordSearchHolder!!.setCallback(object : AmapSearchCallback() {
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                if (isCancelled()) return

                // 1000 is the AMap success code
                if (rCode == 1000) {
                    // Keyword results are reported to the fallback listener, not to
                    // poiResultListener.
                    fallbackPoiResultListener?.onResults(result?.pois?.map { item ->
                        val address = item.run { "$provinceName$cityName$adName$snippet" }
                        with(item.latLonPoint) {
                            Poi2(
                                item.title, address,
                                latitude, longitude, item.cityName
                            )
                        }
                    })
                } else {
                    fallbackPoiResultListener?.onError("amap:$rCode")
                }
            }
        })

        // The city may be null; the location is attached to the query alongside the keyword.
        keywordSearchHolder.setQuery(PoiSearch.Query(keyword, "", city).apply {
            pageSize = 20
            pageNum = page
            setLocation(LatLonPoint(location.latitude, location.longitude))
        })
        keywordSearchHolder.searchPOIAsyn()
    }

    /**
     * The holder stays in place, and the next searchNearby reuses it with a new callback.
     */
    override fun cancelLocationSearch() {
        locationSearch?.release()
    }

    override fun cancelKeywordSearch() {
        keywordSearch?.release()
    }

    /**
     * super.destroy runs PoiSearcher's default, which releases both holders before they are
     * dropped, so later searches build new ones.
     */
    override fun destroy() {
        super.destroy()
        locationSearch = null
        keywordSearch = null
    }

    /**
     * The cancelled flag is one-way: once cancel is called, this instance ignores every later
     * result. Single-item results are ignored.
     */
    private abstract class AmapSearchCallback : PoiSearch.OnPoiSearchListener {
        private var cancelled = false

        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) = Unit

        fun isCancelled() = cancelled

        fun cancel() {
            cancelled = true
        }
    }

    /**
     * Built with a null query; the query is supplied later through setQuery. The holder remembers
     * its callback so that release can flag it.
     */
    private class AmapSearchHolder(context: Context) : PoiSearch(context, null) {
        private var callback: AmapSearchCallback? = null

        fun setCallback(callback: AmapSearchCallback?) {
            super.setOnPoiSearchListener(callback)
            this.callback = callback
        }

        fun release() {
            // Flags the callback before detaching it, so a result already in flight is also
            // dropped.
            callback?.cancel()
            super.setOnPoiSearchListener(null)
        }
    }
}
