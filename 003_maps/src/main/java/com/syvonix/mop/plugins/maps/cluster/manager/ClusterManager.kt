package com.syvonix.mop.plugins.maps.cluster.manager

import com.syvonix.mop.plugins.maps.cluster.renderer.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.marker.layer.ClusterManager as MarkerLayer

/**
 * Groups items by the grid algorithm at the camera's zoom and has the renderer show each group as
 * a count marker, or a lone item as its own marker, through the SDK's marker layer. Clicks on the
 * layer's markers reach the listener for what the marker stands for.
 */
abstract class ClusterManager<T : MyClusterItem, M, O>(val markerLayer: MarkerLayer<M, O>) {
    lateinit var renderer: ClusterRenderer<T, M, O, *>
    val algorithm = GridAlgorithm<T>()
    /** The markers of items shown on their own; the count markers are in clusterMarkerCollection. */
    val markerCollection = markerLayer.newFactory()
    val clusterMarkerCollection = markerLayer.newFactory()

    private var markerClickListener: OnMarkerClickListener<M>? = null
    private var clusterItemClickListener: OnClusterItemClickListener<M>? = null
    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var clusterItemInfoWindowClickListener: OnClusterItemInfoWindowClickListener<T>? = null
    private var clusterInfoWindowClickListener: OnClusterInfoWindowClickListener<M>? = null

    init {
        markerLayer.onMarkerClick = { marker ->
            val cluster = renderer.getCluster(marker)
            when {
                cluster != null -> clusterClickListener?.onClusterClick(cluster) ?: false
                renderer.getClusterItem(marker) != null -> clusterItemClickListener?.onClusterItemClick(marker) ?: false
                else -> markerClickListener?.onMarkerClick(marker) ?: false
            }
        }
        markerLayer.onInfoWindowClick = { marker ->
            val item = renderer.getClusterItem(marker)
            if (item != null) {
                clusterItemInfoWindowClickListener?.onClusterItemInfoWindowClick(item)
            } else {
                clusterInfoWindowClickListener?.onClusterInfoWindowClick(marker)
            }
        }
    }

    abstract fun getCameraState(): Any

    abstract fun getZoom(o: Any): Float

    fun addItems(items: Collection<T>) {
        algorithm.addItems(items)
    }

    fun clearItems() {
        algorithm.clearItems()
    }

    fun cluster() {
        renderer.render(algorithm.getClusters(getZoom(getCameraState())))
    }

    fun refresh() {
        cluster()
    }

    /** A moved camera changes both the grid's zoom and what is on screen. */
    fun onCameraChangeFinish() {
        cluster()
    }

    fun release() {
        algorithm.clearItems()
        renderer.clear()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener<M>?) {
        markerClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<M>?) {
        clusterItemClickListener = listener
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) {
        clusterClickListener = listener
    }

    fun setOnClusterItemInfoWindowClickListener(listener: OnClusterItemInfoWindowClickListener<T>?) {
        clusterItemInfoWindowClickListener = listener
    }

    fun setOnClusterInfoWindowClickListener(listener: OnClusterInfoWindowClickListener<M>?) {
        clusterInfoWindowClickListener = listener
    }

    /** A marker outside clustering. */
    interface OnMarkerClickListener<M> {
        fun onMarkerClick(marker: M): Boolean
    }

    /** The marker of a clustering item shown on its own. */
    interface OnClusterItemClickListener<M> {
        fun onClusterItemClick(item: M): Boolean
    }

    interface OnClusterClickListener<T> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    interface OnClusterItemInfoWindowClickListener<T> {
        fun onClusterItemInfoWindowClick(item: T)
    }

    /** The info window of a marker outside clustering. */
    interface OnClusterInfoWindowClickListener<M> {
        fun onClusterInfoWindowClick(item: M)
    }
}
