package com.syvonix.mop.plugins.apis.webrtc.stream

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.WebRTCApiHandler
import org.json.JSONObject

/**
 * The mediaStream API: the plugin's handle call is routed by handleMethod.
 */
interface MediaStreamHandler : WebRTCApiHandler {

    fun handleMethod(param: JSONObject, callback: ICallback)

    override fun handle(param: JSONObject, callback: ICallback) = handleMethod(param, callback)
}
