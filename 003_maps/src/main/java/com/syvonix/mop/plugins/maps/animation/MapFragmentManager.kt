/*
 * Keeps a process-wide registry of map fragments keyed by mapId and creates them for the requested
 * map SDK. createMapFragment rejects duplicate ids, picks the SDK from params.map and registers
 * the new fragment. findMapFragment, updateMapFragment and removeMapFragment then look it up by
 * mapId. Results come back as a Pair of fragment and error message, with exactly one side
 * non-null. Apart from getInstance, nothing here is synchronized.
 */
package com.syvonix.mop.plugins.maps.animation

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.Toast
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.map.model.MapParams

class MapFragmentManager private constructor() {
    /**
     * Kept in insertion order; createMapFragment keeps mapIds unique within it.
     */
    private val mapFragments by lazy { mutableListOf<MapFragment>() }
    /**
     * Starts at 0, so the first toast always shows.
     */
    private var lastToastTime = 0L

    /** 两次提示间隔不足2秒时不再提示 */
    fun showToast(context: Context, msg: String, duration: Int) {
        val curTime = System.currentTimeMillis()
        // Example: a toast shown at 10000 ms blocks one at 11500 (gap 1500), while one at 12001
        // shows. Skipped toasts do not reset the timer.
        if (curTime - lastToastTime > 2000) {
            Toast.makeText(context, msg, duration).show()
            lastToastTime = curTime
        }
    }

    fun createMapFragment(context: Context, params: MapParams): Pair<Fragment?, String?> {
        // The duplicate check happens before any SDK check, so an existing id fails even if the
        // SDK is missing.
        val mapFragment = mapFragments.firstOrNull { it.params.mapId == params.mapId }
        if (mapFragment != null) {
            return Pair(null, "map with mapId(${params.mapId}) already existed")
        }
        // An explicitly named SDK that is not integrated fails with no fallback; only other
        // values, or none, fall back to the first SDK found.
        val fragment: Fragment = when (params.map) {
            "baidu" -> {
                if (MapMarkerUtils.hasBaiduMapSdk()) {
                    BaiduMapFragment.newInstance(context, params)
                } else {
                    showToast(context, "请先集成百度地图SDK", Toast.LENGTH_SHORT)
                    // The return leaves the function directly, so nothing is registered.
                    return Pair(null, "请先集成百度地图SDK")
                }
            }
            "amap" -> {
                if (MapMarkerUtils.hasAmapSdk()) {
                    AMapFragment.newInstance(params)
                } else {
                    showToast(context, "请先集成高德地图SDK", Toast.LENGTH_SHORT)
                    return Pair(null, "请先集成高德地图SDK")
                }
            }
            "google" -> {
                if (MapMarkerUtils.hasGoogleMapsSdk()) {
                    GoogleMapFragment.newInstance(params)
                } else {
                    showToast(context, "请先集成谷歌地图SDK", Toast.LENGTH_SHORT)
                    return Pair(null, "请先集成谷歌地图SDK")
                }
            }
            else -> {
                // 未指定地图时按高德、百度、谷歌的顺序选择已集成的SDK
                when {
                    MapMarkerUtils.hasAmapSdk() -> {
                        AMapFragment.newInstance(params)
                    }
                    MapMarkerUtils.hasBaiduMapSdk() -> {
                        BaiduMapFragment.newInstance(context, params)
                    }
                    MapMarkerUtils.hasGoogleMapsSdk() -> {
                        GoogleMapFragment.newInstance(params)
                    }
                    else -> {
                        showToast(context, "请先集成高德、百度或谷歌地图SDK", Toast.LENGTH_LONG)
                        return Pair(null, "请先集成高德、百度或谷歌地图SDK")
                    }
                }
            }
        }
        // The cast assumes every factory returns a Fragment that also implements MapFragment;
        // registration happens only on success.
        mapFragments.add(fragment as MapFragment)
        return Pair(fragment, null)
    }


    fun findMapFragment(mapId: String): MapFragment? {
        return mapFragments.firstOrNull { it.params.mapId == mapId }
    }

    /**
     * Removes only the first fragment with this mapId and returns it as a Fragment, or null if
     * none matches.
     */
    fun removeMapFragment(mapId: String): Fragment? {
        val iterator = mapFragments.iterator()
        while (iterator.hasNext()) {
            val mapFragment = iterator.next()
            if (mapFragment.params.mapId == mapId) {
                iterator.remove()
                return mapFragment as Fragment
            }
        }
        return null
    }

    fun updateMapFragment(params: MapParams): Boolean {
        val mapFragment = mapFragments.firstOrNull { it.params.mapId == params.mapId }
        if (mapFragment != null) {
            // applyParams may ignore the params when the map is not ready, so true means the
            // fragment was found, not that the params were applied.
            mapFragment.applyParams(params)
            return true
        }
        return false
    }

    fun clearMapFragments() {
        // Only empties the registry; releaseResources is not called on the fragments.
        mapFragments.clear()
    }

    companion object {

        @Volatile
        private var instance: MapFragmentManager? = null

        fun getInstance(): MapFragmentManager {
            return instance ?: synchronized(this) {
                instance ?: MapFragmentManager().also { instance = it }
            }
        }

    }
}
