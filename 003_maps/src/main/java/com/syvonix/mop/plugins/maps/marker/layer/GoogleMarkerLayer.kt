/*
 * Adapts Google Maps markers to the shared ClusterManager in the same way as the AMap layer, but
 * against GoogleMap. bindListeners sends marker taps and info-window taps to the base handlers and
 * draws info windows through InfoWindowFactory. The inner factory either adds markers from options
 * or builds them with MarkerFactory from a model, and it tracks each result.
 */
package com.syvonix.mop.plugins.maps.marker.layer

import android.view.View
import com.syvonix.mop.plugins.maps.marker.InfoWindowFactory
import com.syvonix.mop.plugins.maps.marker.MarkerFactory
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMarkerLayer(private val mapFragment: GoogleMapFragment) : ClusterManager<Marker, MarkerOptions>() {

    override fun bindListeners() {
        mapFragment.map.apply {
            setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    handleInfoWindowClick(marker)
                }
            })
            setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    // Whatever handleMarkerClick returns goes back to Google Maps. True consumes
                    // the tap and suppresses the default behaviour of centring the camera and
                    // opening the info window; false lets that default run.
                    return handleMarkerClick(marker)
                }
            })
            setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                // This is never used, because getInfoWindow never returns null, and a non-null
                // window replaces the default frame and contents entirely.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }

                override fun getInfoWindow(marker: Marker): View {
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
        return GoogleMarkerFactory()
    }

    private inner class GoogleMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            // With no model, the options alone describe the marker and the map adds it; otherwise
            // MarkerFactory builds it from the fragment, the model and the options.
            val newMarker = if (marker == null) {
                mapFragment.map.addMarker(opts)
            } else {
                MarkerFactory.createMarker(mapFragment, marker, opts)
            }
            trackMarker(newMarker)
            return newMarker
        }
    }

}
