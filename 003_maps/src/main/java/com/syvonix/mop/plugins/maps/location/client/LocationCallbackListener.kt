/*
 * Receives a location request's outcome: a fix, or a failure with an optional message.
 */
package com.syvonix.mop.plugins.maps.location.client

import com.syvonix.mop.plugins.maps.location.model.Location2

interface LocationCallbackListener {
    fun onLocation(location: Location2)
    fun onFail(message: String? = null)
}
