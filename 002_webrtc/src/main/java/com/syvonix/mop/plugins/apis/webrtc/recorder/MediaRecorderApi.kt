/*
 * Exposes a per-instance recording state machine to callers that send JSON commands. handleMethod
 * routes each command by its "method" string. createMediaRecorder binds the recorder to a stream
 * id and resets it to inactive, and start and stop move the shared recorderState between inactive
 * and recording. Calls must come in the order create, start, stop, and each call answers through
 * the given ICallback exactly once.
 */
package com.syvonix.mop.plugins.apis.webrtc.recorder

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.BaseWebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.state.isEmpty
import org.json.JSONObject

internal class MediaRecorderApi(private val webRTCClient: WebRTCApi) : BaseWebRTCApi(),
    MediaRecorderHandler {

    override fun handleMethod(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaRecorder", "invoke $param")
        // A missing or unknown method name reads as an empty string from optString and falls to
        // onFail with no error detail.
        when (param.optString("method")) {
            "createMediaRecorder" -> createMediaRecorder(param, callback)
            "start" -> start(param, callback)
            "stop" -> stop(param, callback)
            else -> callback.onFail()
        }
    }

    fun createMediaRecorder(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("createMediaRecorder", "params is $params"))
            return
        }
        val stream = params.optJSONObject("stream")
        if (stream == null) {
            callback.fail(createError("createMediaRecorder", "stream is $stream"))
            return
        }
        // optString gives an empty string when streamId is absent, so the blank check also rejects
        // a missing key.
        val streamId = stream.optString("streamId")
        if (streamId.isNullOrBlank()) {
            callback.fail(createError("createMediaRecorder", "streamId is $streamId"))
            return
        }
        webRTCClient.closeStream(streamId)
        recorderStreamId = streamId
        // Creating again always resets the state to inactive, even during a recording, so a
        // following stop fails until start is called again.
        recorderState = STATE_INACTIVE
        callback.onSuccess(null)
    }

    /**
     * Starts the recorder made by createMediaRecorder: {"data":{"state":"recording"}}.
     */
    fun start(param: JSONObject, callback: ICallback) {
        if (recorderStreamId == null) {
            callback.fail(createError("start", "mediaRecorder is not created"))
            return
        }
        // Start works only from inactive, so a second start while recording fails and names the
        // current state.
        if (recorderState != STATE_INACTIVE) {
            callback.fail(createError("start", "state is $recorderState"))
            return
        }
        recorderState = STATE_RECORDING
        callback.onSuccess(JSONObject().put("data", JSONObject().put("state", recorderState)))
    }

    /**
     * Stops a recording recorder: {"data":{"state":"inactive"}}; fails in any other state.
     */
    fun stop(param: JSONObject, callback: ICallback) {
        // No stream check is needed here, because the state only becomes recording after start has
        // found a created recorder.
        if (recorderState != STATE_RECORDING) {
            callback.fail(createError("stop", "state is $recorderState"))
            return
        }
        recorderState = STATE_INACTIVE
        callback.onSuccess(JSONObject().put("data", JSONObject().put("state", recorderState)))
    }

    /**
     * The stream of the last created recorder, and its state as a W3C MediaRecorder names it.
     */
    private var recorderStreamId: String? = null
    private var recorderState = STATE_INACTIVE

    private companion object {
        private const val STATE_INACTIVE = "inactive"
        private const val STATE_RECORDING = "recording"
    }

}
