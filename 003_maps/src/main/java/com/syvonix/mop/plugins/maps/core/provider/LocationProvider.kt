package com.syvonix.mop.plugins.maps.core.provider

import android.Manifest
import android.app.Activity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.core.MapFeatures
import com.syvonix.mop.plugins.maps.core.provider.bean.LocationData
import com.syvonix.mop.plugins.maps.location.AmapLocationClient
import com.syvonix.mop.plugins.maps.location.BaiduLocationClient
import com.syvonix.mop.plugins.maps.location.GoogleLocationClient
import com.syvonix.mop.plugins.maps.location.client.BaseLocationClient
import com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener as ClientListener
import com.syvonix.mop.plugins.maps.location.model.Location2

/**
 * Asks for the location permissions, then takes one fix from the first location SDK present:
 * AMap, then Baidu, then Google. Clients still waiting for a fix are kept so destroy can stop them.
 */
class LocationProvider(private val activity: Activity) {

    private val clients = mutableListOf<BaseLocationClient>()

    fun requestLocation(highAccuracy: Boolean, listener: LocationCallbackListener) {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        askForPermissions(activity, permissions)
            .onGranted { startClient(highAccuracy, listener) }
            .onDenied { listener.onPermissionDenied(it) }
            .onDisallowByApplet { listener.onAuthDisabled() }
            .go()
    }

    private fun startClient(highAccuracy: Boolean, listener: LocationCallbackListener) {
        var client: BaseLocationClient? = null
        val callback = object : ClientListener {
            override fun onLocation(location: Location2) {
                finish(client)
                listener.onLocationReceived(
                    LocationData(
                        location.coordType, location.latitude, location.longitude,
                        location.accuracy, location.altitude, location.speed, location.verticalAccuracy
                    )
                )
            }

            override fun onFail(message: String?) {
                finish(client)
                listener.onLocationFailed(message)
            }
        }
        client = when {
            MapFeatures.hasAmapLocation() -> AmapLocationClient(activity, highAccuracy, callback)
            MapFeatures.hasBaiduLocation() -> BaiduLocationClient(activity, highAccuracy, callback)
            MapFeatures.hasOtherLocation() -> GoogleLocationClient(activity, highAccuracy, callback)
            else -> null
        }
        if (client == null) {
            listener.onLocationFailed("no location provider")
            return
        }
        clients.add(client)
        client.start()
    }

    private fun finish(client: BaseLocationClient?) {
        if (client != null && clients.remove(client)) {
            client.release()
        }
    }

    fun destroy() {
        clients.forEach { it.release() }
        clients.clear()
    }
}
