package com.syvonix.mop.plugins.maps.core.location

import com.syvonix.mop.plugins.maps.location.model.Location2

/**
 * Listener of [LocationClient.locate]: the client's fix and failure arrive as onLocated and
 * onLocateFailed, the permission outcome as onPermissionDenied or onPermissionDisallowed.
 */
interface LocationCallbackListener : com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener {
    fun onLocated(location: Location2)
    fun onLocateFailed(reason: String?)
    fun onPermissionDenied(deniedPermissions: Array<String>)
    fun onPermissionDisallowed()

    override fun onLocation(location: Location2) = onLocated(location)

    override fun onFail(message: String?) = onLocateFailed(message)
}
