/*
 * Routes JSON requests from an applet bridge to a WebRTC client by method name, checks their
 * parameters and turns the outcomes into callback replies. dispatch picks a handler from the
 * "method" field, and each handler reads a nested "params" object, rejects it if it is missing or
 * empty, takes the connection "id" and calls webRTCClient. Connection, track, ICE candidate and
 * close requests reply as soon as the client call returns. Offer, answer and description requests
 * reply later, from a FinSimpleCallback. Payloads are wrapped in a "data" object, or null is
 * passed, and later calls must send back the id that createPeerConnection returned.
 */
package com.syvonix.mop.plugins.apis.webrtc.peer

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.mop.plugins.apis.webrtc.BaseWebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.model.Track
import com.syvonix.mop.plugins.apis.webrtc.state.id
import com.syvonix.mop.plugins.apis.webrtc.state.isEmpty
import com.syvonix.mop.plugins.apis.webrtc.state.stringValue
import com.syvonix.mop.plugins.apis.webrtc.state.toEntity
import com.syvonix.mop.plugins.apis.webrtc.state.toList
import com.syvonix.mop.plugins.apis.webrtc.state.getSessionDescriptionType
import org.json.JSONObject
import org.webrtc.SessionDescription

/**
 * All peer-connection state lives behind webRTCClient; this class has no fields of its own, so
 * requests for different connections are told apart only by the "id" string each one carries.
 */
internal class RtcPeerConnectionHandler(private val webRTCClient: WebRTCApi) : BaseWebRTCApi(),
    ApiHandler {

    companion object {

        private const val TAG = "RTCPeerConnection"

        /**
         * These strings are the values callers send in "method", and they also label each error
         * built by createApiError, so renaming one changes both the request protocol and the error
         * text.
         */
        private const val CREATE_RTC_PEER_CONNECTION = "createRTCPeerConnection"
        private const val CLOSE = "close"
        private const val ADD_TRACK = "addTrack"
        private const val REMOVE_TRACK = "removeTrack"
        private const val ADD_ICE_CANDIDATE = "addIceCandidate"
        private const val SET_LOCAL_DESCRIPTION = "setLocalDescription"
        private const val SET_REMOTE_DESCRIPTION = "setRemoteDescription"
        private const val CREATE_OFFER = "createOffer"
        private const val CREATE_ANSWER = "createAnswer"
    }

    /**
     * The whole request goes to each handler, which reads "params" itself. A missing "method"
     * makes optString return an empty string, which matches no constant and falls to the bare
     * onFail with no error detail.
     */
    override fun dispatch(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke $param")
        when (param.optString("method")) {
            CREATE_RTC_PEER_CONNECTION -> {
                createPeerConnection(param, callback)
            }

            ADD_TRACK -> {
                addTrack(param, callback)
            }

            REMOVE_TRACK -> {
                removeTrack(param, callback)
            }

            CLOSE -> {
                close(param, callback)
            }

            CREATE_OFFER -> {
                createOffer(param, callback)
            }

            SET_LOCAL_DESCRIPTION -> {
                setLocalDescription(param, callback)
            }

            SET_REMOTE_DESCRIPTION -> {
                setRemoteDescription(param, callback)
            }

            CREATE_ANSWER -> {
                createAnswer(param, callback)
            }

            ADD_ICE_CANDIDATE -> {
                addIceCandidate(param, callback)
            }

            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Passes the optional "iceServers" entries to the client as JSONObjects. The id of the
     * returned connection is the value the caller must send as "id" in every other method.
     */
    fun createPeerConnection(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(CREATE_RTC_PEER_CONNECTION, "params is $params"))
            return
        }
        val iceServersJson = params.optJSONArray("iceServers")
        val iceServers = iceServersJson.toList<JSONObject>()
        val peerConnection = webRTCClient.createPeerConnection(iceServers)
        FinAppTrace.d(TAG, "createRTCPeerConnection peerConnection : $peerConnection")
        if (peerConnection == null) {
            callback.fail(createApiError(CREATE_RTC_PEER_CONNECTION, "peerConnection is $peerConnection"))
            return
        }

        // A success reply has the shape {"data":{"id":<connection id>}}.
        val data = JSONObject().put("id", peerConnection.id())
        callback.onSuccess(JSONObject().put("data", data))
    }

    /**
     * The connection "id" is not checked here: optString yields an empty string when it is absent,
     * and the client decides what that means. The "track" object must convert to a Track through
     * toEntity, or the call fails.
     */
    fun addTrack(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(ADD_TRACK, "params is $params"))
            return
        }

        val id = params.optString("id")
        val trackJson = params.optJSONObject("track")
        if (trackJson == null) {
            callback.fail(createApiError(ADD_TRACK, "track JSONObject is $trackJson"))
            return
        }
        val track = trackJson.toEntity(Track::class.java)
        if (track == null) {
            callback.fail(createApiError(ADD_TRACK, "track is $track"))
            return
        }

        val rtpSender = webRTCClient.addTrack(id, track)
        // A null sender fails through the bare onFail, without the API error object that the other
        // failures in this method carry.
        if (rtpSender == null) {
            callback.onFail()
            return
        }

        // The caller must keep this senderId, because removeTrack expects it back inside a
        // "sender" object.
        val data = JSONObject().put("senderId", rtpSender.id())
        callback.onSuccess(JSONObject().put("data", data))
    }

    fun removeTrack(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(REMOVE_TRACK, "params is $params"))
            return
        }

        val id = params.optString("id")
        val senderJson = params.optJSONObject("sender")
        if (senderJson == null) {
            callback.fail(createApiError(REMOVE_TRACK, "sender JSONObject is $senderJson"))
            return
        }

        // An absent or whitespace-only senderId is rejected before the client is called, so the
        // client only ever gets a non-blank sender id.
        val senderId = senderJson.optString("senderId")
        if (senderId.isNullOrBlank()) {
            callback.fail(createApiError(REMOVE_TRACK, "senderId is $senderId"))
            return
        }

        // Success depends only on whether the client removed this sender from connection id.
        // Otherwise the call fails with no detail.
        if (webRTCClient.removeTrack(id, senderId)) {
            callback.onSuccess(null)
        } else {
            callback.fail(createApiError(REMOVE_TRACK))
        }
    }

    /**
     * Absent flags default to false through optBoolean. For example, {"id":"a"} asks for an offer
     * with both offerToReceiveAudio and offerToReceiveVideo false.
     */
    fun createOffer(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(CREATE_OFFER, "params is $params"))
            return
        }
        val id = params.optString("id")
        val offerToReceiveAudio = params.optBoolean("offerToReceiveAudio")
        val offerToReceiveVideo = params.optBoolean("offerToReceiveVideo")
        webRTCClient.createOffer(
            id,
            offerToReceiveAudio,
            offerToReceiveVideo,
            object : FinSimpleCallback<SessionDescription>() {
                // The reply carries the SDP text and its type as a string, so the caller can send
                // the same pair back unchanged as "desc" to setLocalDescription.
                override fun onSuccess(result: SessionDescription) {
                    super.onSuccess(result)
                    val data = JSONObject().put("sdp", result.description)
                        .put("type", result.type.stringValue())
                    callback.onSuccess(JSONObject().put("data", data))
                }

                override fun onError(code: Int, msg: String?) {
                    super.onError(code, msg)
                    // The client's error code is dropped; only the message reaches the caller,
                    // labelled with CREATE_OFFER.
                    callback.fail(createApiError(CREATE_OFFER, msg))
                }
            })
    }

    /**
     * Checks run in a fixed order: desc present and non-empty, type non-empty, type mappable, sdp
     * non-blank. The first failure ends the call, so a request with a bad type never reaches the
     * sdp check.
     */
    fun setLocalDescription(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(SET_LOCAL_DESCRIPTION, "params is $params"))
            return
        }
        val id = params.optString("id")
        val descJson = params.optJSONObject("desc")
        if (descJson == null || descJson.isEmpty()) {
            callback.fail(createApiError(SET_LOCAL_DESCRIPTION, "desc is $descJson"))
            return
        }
        val type = descJson.optString("type")
        if (type.isEmpty()) {
            callback.fail(createApiError(SET_LOCAL_DESCRIPTION, "type is $type"))
            return
        }
        // A type string that getSessionDescriptionType cannot map returns null and is rejected
        // below.
        val sessionDescriptionType = type.getSessionDescriptionType()
        if (sessionDescriptionType == null) {
            callback.fail(
                createApiError(
                    SET_LOCAL_DESCRIPTION,
                    "sessionDescriptionType is $sessionDescriptionType"
                )
            )
            return
        }
        // optString returns an empty string for an absent "sdp", so isNullOrBlank rejects an
        // absent value as well as one made only of whitespace.
        val sdp = descJson.optString("sdp")
        if (sdp.isNullOrBlank()) {
            callback.fail(createApiError(SET_LOCAL_DESCRIPTION, "sdp is $sdp"))
            return
        }
        webRTCClient.setLocalDescription(
            id,
            sessionDescriptionType,
            sdp,
            object : FinSimpleCallback<SessionDescription>() {
                override fun onSuccess(result: SessionDescription) {
                    super.onSuccess(result)
                    // The SessionDescription result is not sent back; success is reported with a
                    // null payload.
                    callback.onSuccess(null)
                }

                override fun onError(code: Int, message: String?) {
                    super.onError(code, message)
                    callback.fail(createApiError(SET_LOCAL_DESCRIPTION, message))
                }
            })
    }

    /**
     * The checks match setLocalDescription step for step. Only the client method called and the
     * error label differ, so a change to one set of checks likely belongs in the other too.
     */
    fun setRemoteDescription(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(SET_REMOTE_DESCRIPTION, "params is $params"))
            return
        }
        val id = params.optString("id")
        val descJson = params.optJSONObject("desc")
        if (descJson == null || descJson.isEmpty()) {
            callback.fail(createApiError(SET_REMOTE_DESCRIPTION, "desc is $descJson"))
            return
        }
        val type = descJson.optString("type")
        if (type.isEmpty()) {
            callback.fail(createApiError(SET_REMOTE_DESCRIPTION, "type is $type"))
            return
        }
        val sessionDescriptionType = type.getSessionDescriptionType()
        if (sessionDescriptionType == null) {
            callback.fail(
                createApiError(
                    SET_REMOTE_DESCRIPTION,
                    "sessionDescriptionType is $sessionDescriptionType"
                )
            )
            return
        }
        val sdp = descJson.optString("sdp")
        if (sdp.isNullOrBlank()) {
            callback.fail(createApiError(SET_REMOTE_DESCRIPTION, "sdp is $sdp"))
            return
        }
        webRTCClient.setRemoteDescription(
            id,
            sessionDescriptionType,
            sdp,
            object : FinSimpleCallback<SessionDescription>() {
                override fun onSuccess(result: SessionDescription) {
                    super.onSuccess(result)
                    callback.onSuccess(null)
                }

                override fun onError(code: Int, message: String?) {
                    super.onError(code, message)
                    callback.fail(createApiError(SET_REMOTE_DESCRIPTION, message))
                }
            })
    }

    /**
     * Only the connection id is read. Any failure to build an answer comes back through onError,
     * and a success uses the same {"data":{"sdp","type"}} shape as createOffer.
     */
    fun createAnswer(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(CREATE_ANSWER, "params is $params"))
            return
        }
        val id = params.optString("id")
        webRTCClient.createAnswer(id, object : FinSimpleCallback<SessionDescription>() {
            override fun onSuccess(result: SessionDescription) {
                super.onSuccess(result)
                val data = JSONObject().put("sdp", result.description)
                    .put("type", result.type.stringValue())
                callback.onSuccess(JSONObject().put("data", data))
            }

            override fun onError(code: Int, msg: String?) {
                super.onError(code, msg)
                callback.fail(createApiError(CREATE_ANSWER, msg))
            }
        })
    }

    /**
     * The candidate object goes to the client as received, with no check of its fields here beyond
     * being non-empty.
     */
    fun addIceCandidate(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(ADD_ICE_CANDIDATE, "params is $params"))
            return
        }
        val id = params.optString("id")
        val candidate = params.optJSONObject("candidate")
        if (candidate == null || candidate.isEmpty()) {
            callback.fail(createApiError(ADD_ICE_CANDIDATE, "candidate is $candidate"))
            return
        }
        webRTCClient.addIceCandidate(id, candidate)
        // Success is reported right after the client call, with no result checked, so it only
        // means the request passed validation and was handed over.
        callback.onSuccess(null)
    }

    /**
     * Only the id is read from params. Its value is not checked, so a missing id reaches
     * closePeerConnection as an empty string.
     */
    fun close(param: JSONObject, callback: ICallback) {
        val params = param.optJSONObject("params")
        if (params == null || params.isEmpty()) {
            callback.fail(createApiError(CLOSE, "params is $params"))
            return
        }
        val id = params.optString("id")
        webRTCClient.closePeerConnection(id)
        // The reply is success whatever closePeerConnection did, so closing an unknown id looks
        // the same as closing a real one.
        callback.onSuccess(null)
    }
}
