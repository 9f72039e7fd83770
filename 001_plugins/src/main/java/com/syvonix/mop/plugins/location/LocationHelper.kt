/*
 * Asks for fine and coarse location permission, then starts one LocationClient for each granted
 * request. Each client stays in a list until it reports success or failure. A wrapping callback
 * removes the client from the list before forwarding the result, so the list holds only clients
 * still locating. stopAll stops whichever clients remain and empties the list.
 */
package com.syvonix.mop.plugins.location

import android.Manifest
import android.app.Activity
import android.location.Location
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.askForPermissions

internal class LocationHelper(private val activity: Activity) {

    private val locationClients by lazy { mutableListOf<LocationClient>() }

    companion object {
        private const val TAG = "LocationHelper"
    }

    private fun startLocationClient(
        activity: Activity,
        highAccuracyMode: Boolean,
        callback: LocationCallback
    ) {
        // Declared before the callback so that the callback can capture it. It is assigned before
        // startLocating runs, so even a result reported at once removes the right client.
        var client: LocationClient? = null

        // Each client removes itself from the list once it reports a result
        val locationCallback = object : LocationCallback {
            override fun onSuccess(location: Location) {
                locationClients.remove(client)
                callback.onSuccess(location)
            }

            override fun onFailure(msg: String?) {
                locationClients.remove(client)
                callback.onFailure(msg)
            }
        }

        client = LocationClient(activity, highAccuracyMode, locationCallback)
        locationClients.add(client)
        client.startLocating()
    }

    fun requestLocation(highAccuracyMode: Boolean, callback: LocationCallback) {

        val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // On denial the result goes to onPermissionDenied. If the applet may not ask for runtime
        // permissions, the caller gets onCancel instead. In both cases no client is started.
        askForPermissions(activity, permissions)
                .onGranted {
                    startLocationClient(activity, highAccuracyMode, callback)
                }
                .onDenied {
                    FinAppTrace.d(TAG, "定位失败，未授予定位权限!")
                    callback.onPermissionDenied(it)
                }.onDisallowByApplet {
                    FinAppTrace.d(TAG, "定位失败，SDK被禁止了主动发起运行时权限申请!")
                    callback.onCancel()
                }
                .go()
    }

    /**
     * Each client is stopped before the list is cleared, so no running client is left untracked.
     */
    fun stopAll() {
        locationClients.forEach {
            it.stopLocating()
        }
        locationClients.clear()
    }
}
