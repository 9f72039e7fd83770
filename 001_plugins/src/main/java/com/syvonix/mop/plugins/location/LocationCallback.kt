/*
 * Receives a location result or failure; the permission-denied and cancel handlers do nothing
 * unless overridden.
 */
package com.syvonix.mop.plugins.location

import android.location.Location

interface LocationCallback {

    fun onSuccess(location: Location)
    fun onFailure(message: String? = null)
    fun onPermissionDenied(deniedPermissions: Array<String>) {}
    fun onCancel() {}
}
