/*
 * Contract for WebRTC API handlers: handle takes JSON parameters plus a callback, and createError
 * defaults to getFailInfo's text.
 */
package com.syvonix.mop.plugins.apis.webrtc

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

interface WebRTCApiHandler {

    fun handle(param: JSONObject, callback: ICallback)

    fun getFailInfo(method: String, detail: String? = null): String

    fun createError(method: String, detail: String? = null): String = getFailInfo(method, detail)
}
