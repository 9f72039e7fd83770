/*
 * Adapts the generic ClusterRenderer to the Baidu map SDK, converting the plugin's LatLng to and
 * from Baidu's LatLng for marker options, marker positions and bounds checks. The value passed
 * around as a projection is the map's current MapStatus, whose bound field serves as the visible
 * area. Zoom is reported one level lower than Baidu's own value.
 */
package com.syvonix.mop.plugins.maps.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.cluster.manager.Cluster
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager

class BaiduRenderer(context: Context, private val map: BaiduMap,
                         clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem,
        Marker,MarkerOptions,BitmapDescriptor>(context,clusterManager)
{
    override fun applyClusterOptions(cluster: Cluster<MyClusterItem>, options: MarkerOptions) {
        super.applyClusterOptions(cluster, options)
        // Baidu's zIndex takes an Int, so Int.MAX_VALUE does the job Float.MAX_VALUE does for the
        // other SDKs: cluster markers stack above markers with a lower index.
        options.zIndex(Int.MAX_VALUE)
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

    // For Baidu the "projection" is the current MapStatus
    override fun getVisibleBounds(o: Any): Any {
        return (o as MapStatus).bound
    }

    override fun containsPoint(visibleBounds: Any, point: LatLng): Boolean {
        // visibleBounds must be the LatLngBounds returned by getVisibleBounds; any other type
        // makes the cast throw.
        return (visibleBounds as LatLngBounds).contains(com.baidu.mapapi.model.LatLng(point.latitude, point.longitude))
    }


    override fun getMarkerPosition(marker: Marker): LatLng {
        return marker.position.run { LatLng(latitude, longitude) }
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = com.baidu.mapapi.model.LatLng(position.latitude, position.longitude)
    }


    override fun getZoom(): Float {
        // Subtracting one matches BaiduClusterManager.getZoom, so a Baidu zoom of 15 is reported
        // as 14 and both sides agree.
        return map.mapStatus.zoom - 1
    }


    override fun getProjection(): Any? = map.mapStatus

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
      return MarkerOptions()
          .position(com.baidu.mapapi.model.LatLng(position.latitude, position.longitude))
    }
}
