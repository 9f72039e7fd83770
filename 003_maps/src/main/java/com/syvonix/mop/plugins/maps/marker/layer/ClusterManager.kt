package com.syvonix.mop.plugins.maps.marker.layer

import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * The marker layer of clustering on one SDK: binds the map's marker clicks, builds markers through
 * its MarkerCollection and removes them again. M is the SDK marker, O its options.
 */
abstract class ClusterManager<M, O> {
    private val trackedMarkers = mutableListOf<M>()
    var onMarkerClick: ((M) -> Boolean)? = null
    var onInfoWindowClick: ((M) -> Unit)? = null

    abstract fun bindListeners()

    fun handleMarkerClick(marker: M): Boolean = onMarkerClick?.invoke(marker) ?: false

    fun handleInfoWindowClick(marker: M) {
        onInfoWindowClick?.invoke(marker)
    }

    abstract fun removeMarker(marker: M)

    abstract fun newFactory(): MarkerCollection

    /** Takes the marker as the SDK's add call typed it (Baidu's is an Overlay). */
    @Suppress("UNCHECKED_CAST")
    fun trackMarker(marker: Any) {
        trackedMarkers.add(marker as M)
    }

    fun remove(marker: M) {
        trackedMarkers.remove(marker)
        removeMarker(marker)
    }

    /** One set of markers (say, the clustering items'), built by the SDK's factory. */
    abstract inner class MarkerCollection {
        private val ownMarkers = mutableListOf<M>()

        val markers: Collection<M>
            get() = ownMarkers

        fun add(opts: O, marker: Marker?): M = addOrUpdateMarker(opts, marker).also { ownMarkers.add(it) }

        fun remove(marker: M) {
            ownMarkers.remove(marker)
            this@ClusterManager.remove(marker)
        }

        abstract fun addOrUpdateMarker(opts: O, marker: Marker?): M
    }
}
