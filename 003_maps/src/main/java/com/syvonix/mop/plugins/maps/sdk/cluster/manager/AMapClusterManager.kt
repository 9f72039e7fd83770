/*
 * Binds the generic ClusterManager to an AMapFragment. Markers go through an AMapMarkerLayer and
 * drawing through an AMapRenderer. The map's CameraPosition serves as camera state, and getZoom
 * expects that same object.
 */
package com.syvonix.mop.plugins.maps.sdk.cluster.manager

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.marker.layer.AMapMarkerLayer
import com.syvonix.mop.plugins.maps.cluster.renderer.AMapRenderer

class AMapClusterManager(private val fragment: AMapFragment) :  ClusterManager<MyClusterItem, Marker, MarkerOptions>(AMapMarkerLayer(fragment)) {
    init {
        // The fragment must be attached and its map ready, or the !! throws; setup runs only after
        // the renderer is assigned.
        renderer = AMapRenderer(fragment.context!!.applicationContext, fragment.map!!, this)
        renderer.setup()
    }

    override fun getCameraState(): Any {
        return fragment.map!!.cameraPosition
    }

    override fun getZoom(o: Any): Float {
        return (o as CameraPosition).zoom
    }
}
