package com.syvonix.mop.plugins.apis.webrtc.recorder

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.WebRTCApiHandler
import org.json.JSONObject

/**
 * The mediaRecorder API: the plugin's handle call is routed by handleMethod.
 */
interface MediaRecorderHandler : WebRTCApiHandler {

    fun handleMethod(param: JSONObject, callback: ICallback)

    override fun handle(param: JSONObject, callback: ICallback) = handleMethod(param, callback)
}
