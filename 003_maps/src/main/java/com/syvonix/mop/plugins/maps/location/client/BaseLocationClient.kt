package com.syvonix.mop.plugins.maps.location.client

import android.Manifest
import android.app.Activity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.core.location.LocationClient

abstract class BaseLocationClient(private val callback: LocationCallbackListener) : LocationClient {

    abstract fun start()

    abstract fun stop()

    /**
     * Stops a pending request; subclasses free their SDK client after this.
     */
    override fun release() {
        stop()
    }

    /**
     * Asks for the location permissions and starts once they are granted. A refusal goes to the
     * listener's permission callbacks; locate is called with a listener that has them.
     */
    override fun locate(activity: Activity) {
        val listener = callback as com.syvonix.mop.plugins.maps.core.location.LocationCallbackListener
        askForPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
            .onGranted { start() }
            .onDenied { listener.onPermissionDenied(it) }
            .onDisallowByApplet { listener.onPermissionDisallowed() }
            .go()
    }
}
