/*
 * Adapts the generic ClusterRenderer to Google Maps. Every override translates between the
 * plugin's LatLng model and Google's LatLng, creates or updates Google markers and icons, and
 * reads zoom and visible bounds from the GoogleMap it was given. Icons are set in two steps:
 * createDescriptor turns a Bitmap into a BitmapDescriptor, then setOptionsIcon or setMarkerIcon
 * applies it. getProjection returns the map's Projection typed as Any, and getVisibleBounds casts
 * it back before reading its visible region.
 */
package com.syvonix.mop.plugins.maps.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.cluster.manager.Cluster
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

 class GoogleRenderer(context: Context, private val map: GoogleMap,
                        clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem,Marker,MarkerOptions, BitmapDescriptor>(context, clusterManager)
 {
    override fun applyClusterOptions(cluster: Cluster<MyClusterItem>, options: MarkerOptions) {
        super.applyClusterOptions(cluster, options)
        // Float.MAX_VALUE as the z-index puts cluster markers above any marker with a lower
        // z-index.
        options.zIndex(Float.MAX_VALUE)
    }

    override fun createDescriptor(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun setOptionsIcon(options: MarkerOptions, descriptor: BitmapDescriptor) {
        options.icon(descriptor)
    }

    override fun setMarkerIcon(marker: Marker, descriptor: BitmapDescriptor) {
        marker.setIcon(descriptor)
    }

    override fun getVisibleBounds(o: Any): Any {
        val projection = o as Projection
        return try {
            projection.visibleRegion.latLngBounds
        } catch (e: Exception) {
            // On failure the stack trace is printed and bounds built from the single point 0,0 are
            // returned, so later containsPoint checks match only that point.
            e.printStackTrace()
            return LatLngBounds.Builder()
                .include(LatLng(0.0, 0.0))
                .build()
        }
    }

    override fun containsPoint(visibleBounds: Any, point: com.syvonix.mop.plugins.maps.map.model.LatLng): Boolean {
        // Expects the LatLngBounds produced by getVisibleBounds; any other type fails the cast.
        return (visibleBounds as LatLngBounds).contains(LatLng(point.latitude, point.longitude))
    }

    override fun getMarkerPosition(marker: Marker): com.syvonix.mop.plugins.maps.map.model.LatLng {
        return marker.position.run { com.syvonix.mop.plugins.maps.map.model.LatLng(latitude, longitude) }
    }

    override fun setMarkerPosition(marker: Marker, position: com.syvonix.mop.plugins.maps.map.model.LatLng) {
        marker.position = LatLng(position.latitude, position.longitude)
    }

    override fun getZoom(): Float = map.cameraPosition.zoom


    override fun getProjection(): Any = map.projection

    override fun createMarkerOptions(position: com.syvonix.mop.plugins.maps.map.model.LatLng): MarkerOptions {
        return MarkerOptions()
            .position(LatLng(position.latitude, position.longitude))
    }
}
