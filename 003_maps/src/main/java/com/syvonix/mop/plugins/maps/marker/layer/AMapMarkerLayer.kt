/*
 * Adapts AMap SDK markers to the shared ClusterManager base class. bindListeners routes the map's
 * marker taps and info-window taps to the base handlers and installs an adapter that draws every
 * info window with InfoWindowFactory. removeMarker and the factory supply the SDK calls that take
 * markers off the map and put them on it. Every marker the factory produces goes to trackMarker
 * before it is returned.
 */
package com.syvonix.mop.plugins.maps.marker.layer

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.marker.InfoWindowFactory
import com.syvonix.mop.plugins.maps.marker.createMarker
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils

class AMapMarkerLayer(private val mapFragment: AMapFragment) : ClusterManager<Marker, MarkerOptions>() {

    override fun bindListeners() {
        mapFragment.map.apply {
            setOnInfoWindowClickListener(object : AMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    handleInfoWindowClick(marker)
                }
            })
            setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    return handleMarkerClick(marker)
                }
            })
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                // Returning null here has no effect, because getInfoWindow always returns a full
                // view and the SDK then uses it in place of its own frame and contents.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }

                override fun getInfoWindow(marker: Marker): View {
                    // context!! throws if the fragment is detached when a window is drawn.
                    return InfoWindowFactory.createInfoWindow(
                        mapFragment.context!!,
                        MapMarkerUtils.toMapMarker(marker)
                    )
                }
            })
        }
    }

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    override fun newFactory(): MarkerCollection {
        return AMapMarkerFactory()
    }

    private inner class AMapMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            // With no model, the options alone describe the marker and the map adds it directly;
            // with a model, createMarker builds it from the fragment, the model and the options.
            val newMarker = if (marker == null) {
                mapFragment.map.addMarker(opts)
            } else {
                createMarker(mapFragment, marker, opts)
            }
            trackMarker(newMarker)
            return newMarker
        }
    }

}
