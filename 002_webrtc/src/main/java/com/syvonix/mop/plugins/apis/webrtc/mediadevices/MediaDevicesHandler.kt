/*
 * Serves the applet's mediaDevices calls. handle reads the method name and routes to one of three
 * replies, each given once through the ICallback. getSupportedConstraints and enumerateDevices
 * answer at once, from fixed data and from the camera enumerator. getUserMedia checks its params
 * and works out which Android permissions the requested kinds need. It creates a local stream
 * through the WebRTCApi client only once those permissions are held or granted.
 */
package com.syvonix.mop.plugins.apis.webrtc.mediadevices

import android.content.Context
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.mop.plugins.apis.webrtc.BaseWebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.state.isEmpty
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator

class MediaDevicesHandler(
    private val context: Context,
    private val webRTCClient: WebRTCApi
) : BaseWebRTCApi(), WebRTCHandler {
    override fun handle(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaDevices", "invoke $param")
        // An absent or unrecognized method ends in onFail with no error detail.
        when (param.optString("method")) {
            "getSupportedConstraints" -> getSupportedConstraints(callback)
            "enumerateDevices" -> enumerateDevices(callback)
            "getUserMedia" -> getUserMedia(param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * The constraints getUserMedia reads: {"data":{"audio":true,"video":true}}.
     */
    override fun getSupportedConstraints(callback: ICallback) {
        callback.onSuccess(JSONObject().put("data", JSONObject().put("audio", true).put("video", true)))
    }

    /**
     * One videoinput entry per camera the camera enumerator names: {"data":{"devices":[...]}}.
     */
    override fun enumerateDevices(callback: ICallback) {
        // Camera2 is used when the device supports it, and Camera1 otherwise.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator()
        }
        val devices = JSONArray()
        // The camera name serves as both deviceId and label, and only cameras appear, as
        // videoinput, with no audio inputs.
        enumerator.deviceNames.forEach { name ->
            devices.put(JSONObject().put("deviceId", name).put("kind", "videoinput").put("label", name))
        }
        callback.onSuccess(JSONObject().put("data", JSONObject().put("devices", devices)))
    }

    override fun getUserMedia(param: JSONObject, callback: ICallback) {
        val paramAction = "getUserMedia"
        val params = param.optJSONObject("params")
        // A missing or empty params object fails here, before any permission prompt.
        if (params == null || params.isEmpty()) return fail(
            callback,
            createError(paramAction, "params is $params")
        )

        // optBoolean gives false for an absent or non-boolean key, so {"video":true} means audio
        // false and video true.
        val audio = params.optBoolean("audio")
        val video = params.optBoolean("video")
        if (!audio && !video) return fail(
            callback,
            createError(paramAction, "audio is $audio, video is $video")
        )

        // The already-granted path and the onGranted callback both run this local function, so
        // they build the stream from the same captured audio, video and callback.
        fun getUserMediaAction() {
            val mediaStream = webRTCClient.createLocalStream(audio, video)
            FinAppTrace.d("MediaDevices", "getUserMedia mediaStream : $mediaStream")
            if (mediaStream == null) {
                fail(callback, createError(paramAction, "mediaStream is $mediaStream"))
            } else {
                callback.onSuccess(JSONObject().put("data", JSONObject().put("streamId", mediaStream.id)))
            }
        }

        // The permissions follow the requested kinds, so {"audio":true} checks only RECORD_AUDIO;
        // the else branch means audio only, since both false was rejected above.
        val permissions = when {
            video && audio -> arrayOf(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            )
            video -> arrayOf(
                android.Manifest.permission.CAMERA,
            )
            else -> arrayOf(
                android.Manifest.permission.RECORD_AUDIO
            )
        }
        // When the permissions are already reported as held, the reply comes right away; otherwise
        // it waits for the outcome of the permission request.
        if (context.isPermissionGranted(*permissions)) {
            getUserMediaAction()
        } else {
            (context as FinAppHomeActivity).askForPermissions(*permissions)
                .onGranted {
                    getUserMediaAction()
                }
                .onDenied {
                    // A refusal by the user and a refusal by the applet are reported through
                    // different helpers.
                    unauthorized(callback, "mediaDevices", it)
                }
                .onDisallowByApplet {
                    disableAuthorized(callback, "mediaDevices")
                }.go()
        }
    }

    companion object
}
