/*
 * Declares the map operations a plugin exposes: adding, removing and animating markers, polylines,
 * map type, camera queries and moves, map settings and navigation. Results reach the caller
 * through ICallback parameters rather than return values, and removeMarkers and includePoints let
 * that callback be null.
 */
package com.syvonix.mop.plugins.maps.animation

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

interface MapApi {
    fun insertMarkers(markers: List<Marker>, removeOld: Boolean, callback: ICallback)

    fun removeMarkers(markers: Array<Long>, callback: ICallback?)

    fun clearMarkers(callback: ICallback)

    fun addPolyline(polylines: Array<Double>, callback: ICallback)

    fun setMapType(mapType: String?, callback: ICallback)

    fun getRegion(callback: ICallback)

    fun getCenter(callback: ICallback)

    fun getScale(callback: ICallback)

    fun getRotation(callback: ICallback)

    fun getSkew(callback: ICallback)

    fun moveMapTo(lng: Double?, lat: Double?, callback: ICallback)

    fun openMapView(activity: FinAppHomeActivity, name: String, callback: ICallback)

    /**
     * Defaults declared here carry over to every implementation, so callers may leave out padding
     * and callback; Kotlin does not let overrides declare defaults of their own.
     */
    fun includePoints(points: List<LatLng>, padding: Array<Int>? = null, callback: ICallback? = null)

    /**
     * MarkerAnimator takes these three values, in order, as clustering, zoom on cluster click and
     * cluster size.
     */
    fun updateMapSettings(settings: Boolean, subKey: Boolean, skew: Int, callback: ICallback)

    /**
     * MarkerAnimator names these lat, lng and destination, and hands them to the navigation
     * chooser with longitude first.
     */
    fun openNavigation(latitude: Double, longitude: Double, address: String, callback: ICallback)

    /**
     * In MarkerAnimator, rotateHeading is the target angle only when rotateWithHeading is false,
     * and syncRotateAndMove runs the rotation during the move instead of before it.
     */
    fun animateMarkerTo(markerId: Long?, destination: LatLng, rotateWithHeading: Boolean, rotateHeading: Double, syncRotateAndMove: Boolean, duration: Int, callback: ICallback)

    fun animateMarkerAlongPath(markerId: Long?, path: Array<LatLng>, autoRotate: Boolean, duration: Int, callback: ICallback)

}
