/*
 * Turns JSON commands into operations on media streams and tracks held by the WebRTCApi client,
 * and reports every outcome through an ICallback. handleMethod routes by the "method" string. Each
 * handler reads the nested "params" object and rejects missing params, blank stream ids or
 * unconvertible tracks with a named error. It then delegates to the client and wraps any result
 * under a "data" key. Tracks arrive as JSON and become Track objects through toEntity, and go back
 * out as a JSON array through toJsonArray.
 */
package com.syvonix.mop.plugins.apis.webrtc.stream

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.apis.webrtc.BaseWebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.model.Track
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.state.isEmpty
import com.syvonix.mop.plugins.apis.webrtc.state.toEntity
import com.syvonix.mop.plugins.apis.webrtc.state.toJsonArray
import org.json.JSONObject

internal class MediaStreamApi(private val webRTCClient: WebRTCApi) : BaseWebRTCApi(),
    MediaStreamHandler {

    override fun handleMethod(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaStream", "invoke $param")
        // Unknown or missing method names fall to onFail with no error body. "stop" here stops a
        // single track, not a stream.
        when (param.optString("method")) {
            "clone" -> cloneStream(param, callback)
            "getAudioTracks" -> getAudioTracks(param, callback)
            "addTrack" -> addTrack(param, callback)
            "removeTrack" -> removeTrack(param, callback)
            "stop" -> stopTrack(param, callback)
            "createMediaStream" -> createMediaStream(param, callback)
            "getTracks" -> getTracks(param, callback)
            "getTrackById" -> getTrackById(param, callback)
            "getVideoTracks" -> getVideoTracks(param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Unlike the other handlers, this one does no validation: without params the stream id and the
     * track list are both null, and createRemoteStream is still called.
     */
    fun createMediaStream(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        // If params exists but has no streamId key, optString yields an empty string rather than
        // null.
        val streamId = params?.optString("streamId")
        val jsonArray = params?.optJSONArray("tracks")
        var tracks: MutableList<Track>? = null
        // tracks stays null for an absent or empty array, but becomes an empty list when every
        // entry fails conversion. Entries that toEntity cannot map are skipped, so an array of one
        // good and one bad entry yields one track.
        if (params != null && jsonArray != null && jsonArray.length()>0) {
            tracks = mutableListOf()
            for (i in 0 until jsonArray.length()) {
                toEntity(jsonArray.optJSONObject(i), Track::class.java)?.let {
                    tracks.add(it)
                }
            }
        }
        val mediaStream = webRTCClient.createRemoteStream(streamId, tracks)
        FinAppTrace.d("MediaStream", "createMediaStream mediaStream : $mediaStream")
        // The reply carries the id of the stream the client returned, as
        // {"data":{"streamId":...}}.
        val data = JSONObject().put("streamId", mediaStream.id)
        callback.onSuccess(JSONObject().put("data", data))
    }

    fun addTrack(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("addTrack", "params is $params"))
            return
        }
        // A missing streamId reads as an empty string and is caught by the blank check, as in the
        // other handlers.
        val streamId = params.optString("streamId")
        if (streamId.isNullOrBlank()) {
            callback.fail(createError("addTrack", "streamId is $streamId"))
            return
        }
        val trackJsonObject = params.optJSONObject("track")
        if (trackJsonObject == null) {
            callback.fail(createError("addTrack", "track JSONObject is $trackJsonObject"))
            return
        }
        val track = toEntity(trackJsonObject, Track::class.java)
        if (track == null) {
            callback.fail(createError("addTrack", "track is $track"))
            return
        }
        // The client reports the outcome as a boolean, and false yields an addTrack error with no
        // detail message.
        if (webRTCClient.addTrackToMediaStream(streamId, track)) {
            callback.onSuccess(null)
        } else {
            callback.fail(createError("addTrack"))
        }
    }

    fun removeTrack(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("removeTrack", "params is $params"))
            return
        }
        val streamId = params.optString("streamId")
        if (streamId.isNullOrBlank()) {
            callback.fail(createError("removeTrack", "streamId is $streamId"))
            return
        }
        val trackJsonObject = params.optJSONObject("track")
        if (trackJsonObject == null) {
            callback.fail(createError("removeTrack", "track JSONObject is $trackJsonObject"))
            return
        }
        val track = toEntity(trackJsonObject, Track::class.java)
        if (track == null) {
            callback.fail(createError("removeTrack", "track is $track"))
            return
        }
        // This follows the same boolean contract as addTrack: only a true result counts as
        // removed.
        if (webRTCClient.removeTrackFromMediaStream(streamId, track)) {
            callback.onSuccess(null)
        } else {
            callback.fail(createError("removeTrack"))
        }
    }

    fun getTracks(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("getTracks", "params is $params"))
            return
        }
        val streamId = params.optString("streamId")
        if (streamId.isNullOrBlank()) {
            callback.fail(createError("getTracks", "streamId is $streamId"))
            return
        }
        // The tracks are serialized with toJsonArray and returned as {"data":{"tracks":[...]}}.
        val tracks = webRTCClient.getTracks(streamId)
        FinAppTrace.d("MediaStream", "getTracks tracks : $tracks")
        callback.onSuccess(JSONObject().put("data", JSONObject().put("tracks", toJsonArray(tracks))))
    }

    /**
     * This and the two handlers below always fail, whatever the params, and point callers to
     * getTracks.
     */
    fun getTrackById(param: JSONObject, callback: ICallback) {
        callback.fail(createError("getTrackById", "use getTracks instead"))
    }

    fun getAudioTracks(param: JSONObject, callback: ICallback) {
        callback.fail(createError("getAudioTracks", "use getTracks instead"))
    }

    fun getVideoTracks(param: JSONObject, callback: ICallback) {
        callback.fail(createError("getVideoTracks", "use getTracks instead"))
    }

    fun cloneStream(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("clone", "params is $params"))
            return
        }
        val streamId = params.optString("streamId")
        if (streamId.isNullOrBlank()) {
            callback.fail(createError("clone", "streamId is $streamId"))
            return
        }
        // Only the new stream's id is returned, in the same shape as the reply from
        // createMediaStream.
        val mediaStream = webRTCClient.cloneStream(streamId)
        FinAppTrace.d("MediaStream", "clone mediaStream : $mediaStream")
        val data = JSONObject().put("streamId", mediaStream.id)
        callback.onSuccess(JSONObject().put("data", data))
    }

    fun stopTrack(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createError("stop", "params is $params"))
            return
        }
        // The params object itself describes the track to stop
        val track = toEntity(params, Track::class.java)
        // Once the track converts, success is reported as soon as releaseTrack returns, with no
        // result checked.
        if (track == null) {
            callback.fail(createError("stop", "track is $track"))
            return
        }
        webRTCClient.releaseTrack(track)
        callback.onSuccess(null)
    }

}
