/*
 * Defines a map screen for choosing a location, generic over the marker type M. Implementations
 * supply camera, marker, click listener and place search operations, and the default methods tie
 * them to the hosting LocationActivity. initMap calls setupMap and then asks for fine and coarse
 * location. Location display is switched on only if that permission is granted; a denial, a
 * refusal by the applet, or needPermission being false all switch it off.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.map.model.LatLng

interface ChooseOpenView<M> {

  val locationActivity: LocationActivity

  val markers: MutableList<M>

  fun refresh()

  fun setZoomEnabled(enabled: Boolean)

  fun setLocationEnabled(enabled: Boolean)

  fun animateCamera(latitude: Double?, longitude: Double?, scale: Float? = null)
  fun moveCamera(latitude: Double, longitude: Double)

  fun clearMarkers()
  fun setOnCameraChangeListener(listener: (latitude: Double, longitude: Double) -> Unit)
  fun setOnMapClickListener(listener: (latitude: Double, longitude: Double) -> Unit)

  fun getCurrentLatLng(): LatLng?

  fun searchPlaces(query: String, city: String?, location: LatLng?, callback: (list: List<String>) -> Unit)

  fun closeActivity() = locationActivity.finish()

  /**
   * Runs once the map view exists: the activity wires the map up, then location is asked for.
   */
  fun initMap() {
    locationActivity.setupMap()
    requestLocationPermission(true)
  }

  fun requestLocationPermission(needPermission: Boolean) {
    if (needPermission) {
      // Callbacks are chained before go(), which starts the request. Each outcome does nothing but
      // toggle location display through setLocationEnabled.
      locationActivity.askForPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
          .onGranted {
            setLocationEnabled(true)
          }
          .onDenied {
            setLocationEnabled(false)
          }
          .onDisallowByApplet {
            setLocationEnabled(false)
          }
          .go()
    } else {
      setLocationEnabled(false)
    }
  }
}
