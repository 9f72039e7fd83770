package com.syvonix.mop.plugins.maps.core.location

import android.app.Activity

/**
 * A one-shot location request that first asks for the location permissions.
 */
interface LocationClient {
    fun locate(activity: Activity)
    fun release()
}
