/*
 * Binds the generic ClusterManager to a BaiduMapFragment, with a BaiduMarkerLayer for markers and
 * a BaiduRenderer for drawing. The map's MapStatus serves as camera state; getZoom casts it back
 * and lowers it by one level, as BaiduRenderer.getZoom does.
 */
package com.syvonix.mop.plugins.maps.sdk.cluster.manager

import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.marker.layer.BaiduMarkerLayer
import com.syvonix.mop.plugins.maps.cluster.renderer.BaiduRenderer

class BaiduClusterManager(private val fragment: BaiduMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(BaiduMarkerLayer(fragment)) {
    init {
        // The fragment must have a context and a baiduMap at this point, or the !! throws
        // NullPointerException; setup is called only after renderer is assigned.
        renderer = BaiduRenderer(fragment.context!!.applicationContext, fragment.baiduMap!!, this)
        renderer.setup()
    }

    override fun getCameraState(): Any {
        return fragment.baiduMap!!.mapStatus
    }

    // Baidu zoom levels are one step above the other map SDKs
    override fun getZoom(o: Any): Float {
        return (o as MapStatus).zoom - 1
    }
}
