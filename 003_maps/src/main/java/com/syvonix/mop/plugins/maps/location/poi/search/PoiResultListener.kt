/*
 * Receives a search outcome: a list of Poi2, which may be null, or an error message.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.poi.Poi2

interface PoiResultListener {
    fun onResults(results: List<Poi2>?)
    fun onError(msg: String?)
}
