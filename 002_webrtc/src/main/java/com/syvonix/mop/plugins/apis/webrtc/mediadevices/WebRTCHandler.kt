/*
 * Declares the three mediaDevices calls behind the WebRTC API handler; each answers through the
 * ICallback it is given.
 */
package com.syvonix.mop.plugins.apis.webrtc.mediadevices

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.WebRTCApiHandler
import org.json.JSONObject

/**
 * The mediaDevices API.
 */
interface WebRTCHandler : WebRTCApiHandler {

    fun getSupportedConstraints(callback: ICallback)

    fun enumerateDevices(callback: ICallback)

    fun getUserMedia(param: JSONObject, callback: ICallback)
}
