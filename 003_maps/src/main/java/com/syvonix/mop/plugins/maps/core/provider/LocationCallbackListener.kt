package com.syvonix.mop.plugins.maps.core.provider

import com.syvonix.mop.plugins.maps.core.provider.bean.LocationData

interface LocationCallbackListener {
    fun onLocationReceived(location: LocationData)
    fun onLocationFailed(message: String?)
    fun onAuthDisabled()
    fun onPermissionDenied(deniedPermissions: Array<String>)
}
