/*
 * Binds the generic ClusterManager to a GoogleMapFragment through a GoogleMarkerLayer and a
 * GoogleRenderer. Camera state is the map's CameraPosition, which getZoom casts back to read the
 * zoom unchanged.
 */
package com.syvonix.mop.plugins.maps.sdk.cluster.manager

import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.marker.layer.GoogleMarkerLayer
import com.syvonix.mop.plugins.maps.cluster.renderer.GoogleRenderer
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleClusterManager(private val fragment: GoogleMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(GoogleMarkerLayer(fragment)) {
    init {
        // The fragment needs a context by now or the !! throws. Here fragment.map is passed
        // without a !! check, unlike the other two managers.
        renderer = GoogleRenderer(fragment.context!!.applicationContext, fragment.map, this)
        renderer.setup()
    }

    override fun getCameraState(): Any {
        return fragment.map.cameraPosition
    }

    override fun getZoom(o: Any): Float {
        return (o as CameraPosition).zoom
    }
}
