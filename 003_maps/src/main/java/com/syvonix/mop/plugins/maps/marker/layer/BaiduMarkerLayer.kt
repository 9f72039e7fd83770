/*
 * Adapts Baidu map markers to the shared ClusterManager. Unlike the other layers, it binds only
 * marker taps and sets no info-window listener or adapter. New markers come from the inner
 * factory, which tracks each one before returning it.
 */
package com.syvonix.mop.plugins.maps.marker.layer

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.marker.createMarker

class BaiduMarkerLayer(private val mapFragment: BaiduMapFragment) : ClusterManager<Marker, MarkerOptions>() {

    override fun bindListeners() {
        mapFragment.baiduMap.apply {
            setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {

                override fun onMarkerClick(marker: Marker): Boolean {
                    return handleMarkerClick(marker)
                }
            })
        }
    }

    override fun removeMarker(marker: Marker) {
        // Any info window shown for the marker is hidden before the marker itself is removed.
        marker.hideInfoWindow()
        marker.remove()
    }

    override fun newFactory(): MarkerCollection {
        return BaiduMarkerFactory()
    }

    inner class BaiduMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            val newMarker = if (marker == null) {
                // addOverlay is declared to return a general Overlay, hence the cast to Marker
                // below. That cast throws ClassCastException if the result is not a Marker.
                mapFragment.baiduMap.addOverlay(opts)
            } else {
                createMarker(mapFragment, marker, opts)
            }
            trackMarker(newMarker)
            return newMarker as Marker
        }
    }

}
