package com.syvonix.mop.plugins.apis.webrtc.peer

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.WebRTCApiHandler
import org.json.JSONObject

/**
 * A WebRTC API whose calls are routed by dispatch; its failures read "<method> fail[, detail]".
 */
interface ApiHandler : WebRTCApiHandler {

    fun dispatch(param: JSONObject, callback: ICallback)

    override fun handle(param: JSONObject, callback: ICallback) = dispatch(param, callback)

    fun createApiError(method: String, detail: String? = null): String = getFailInfo(method, detail)
}
