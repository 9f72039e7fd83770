/*
 * Gives concrete searchers plain mutable storage for both result listeners, and each starts as
 * null.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

abstract class BasePoiSearcher : PoiSearcher {
    override var poiResultListener: PoiResultListener? = null
    override var fallbackPoiResultListener: PoiResultListener? = null
}
