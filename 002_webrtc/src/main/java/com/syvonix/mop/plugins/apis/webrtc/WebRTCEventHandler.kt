/*
 * Routes six named audio and video events to handlers that parse each JSON payload with Gson and
 * pass the result to the plugin's shared WebRTC client to create, update or remove a player.
 * invoke picks the handler by event name. Every handler path calls the supplied FinEventHandler
 * exactly once, with null whenever the payload is missing, fails to parse or names no player. Both
 * the Gson instance and the client are resolved lazily, so the client is not touched until a
 * payload has parsed.
 */
package com.syvonix.mop.plugins.apis.webrtc

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.WebRTCAudioParams
import com.syvonix.lib.applet.model.WebRTCVideoParams
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCApi
import com.google.gson.Gson

class WebRTCEventHandler constructor(private val webRTCPlugin: WebRTCPlugin) :
    ExtFinEventHandler() {

    /**
     * Built on the first parse and reused for every later event.
     */
    private val gson: Gson by lazy { Gson() }

    /**
     * Reading this the first time also triggers the plugin's own lazy creation of the client, so
     * the plugin and this handler always share one instance.
     */
    private val webRTCClient: WebRTCApi by lazy { webRTCPlugin.webRTCClient }

    /**
     * Each early exit (missing payload, unparseable payload, blank id) replies with null, so the
     * caller gets exactly one reply on every path.
     */
    private fun handleRemoveAudio(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        // Parse failures come back as null rather than as an exception, so malformed JSON takes
        // the same null reply as a missing payload.
        val audioParams = parseAudioParams(json)
        if (audioParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val audioPlayerId = audioParams.audioPlayerId
        // A blank id is rejected before any lookup, so removeAudio is only asked about
        // non-blank ids.
        if (audioPlayerId.isNullOrBlank()) {
            handler.invoke(event, callbackId, null)
            return
        }
        // The reply carries the id only when an audio with that id was removed; otherwise it is null.
        if (webRTCClient.removeAudio(audioPlayerId)) {
            handler.invoke(event, callbackId, audioPlayerId)
        } else {
            handler.invoke(event, callbackId, null)
        }
    }

    /**
     * Same steps as handleRemoveAudio, applied to video players and removeVideo.
     */
    private fun handleRemoveVideo(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val videoParams = parseVideoParams(json)
        if (videoParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val videoPlayerId = videoParams.videoPlayerId
        // A blank id is rejected before any lookup, so removeVideo is only asked about
        // non-blank ids.
        if (videoPlayerId.isNullOrBlank()) {
            handler.invoke(event, callbackId, null)
            return
        }
        // The reply carries the id only when a video with that id was removed; otherwise it is null.
        if (webRTCClient.removeVideo(videoPlayerId)) {
            handler.invoke(event, callbackId, videoPlayerId)
        } else {
            handler.invoke(event, callbackId, null)
        }
    }

    /**
     * Replies with whatever updateVideo returns, unchanged. handleUpdateAudio instead replies with
     * only the id of its result.
     */
    private fun handleUpdateVideo(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val videoParams = parseVideoParams(json)
        if (videoParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        handler.invoke(event, callbackId, webRTCClient.updateVideo(videoParams))
    }

    /**
     * Replies with createAudio's return value as it is. Nothing is checked here beyond the payload
     * parsing.
     */
    private fun handleInsertAudio(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val audioParams = parseAudioParams(json)
        if (audioParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        handler.invoke(event, callbackId, webRTCClient.createAudio(audioParams))
    }

    /**
     * Same flow as handleInsertAudio, using video parameters and createVideo.
     */
    private fun handleInsertVideo(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val videoParams = parseVideoParams(json)
        if (videoParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        handler.invoke(event, callbackId, webRTCClient.createVideo(videoParams))
    }

    /**
     * Unlike handleUpdateVideo, this replies with only the id of the updated audio rather than the
     * whole result.
     */
    private fun handleUpdateAudio(
        event: String,
        json: String?,
        callbackId: String?,
        handler: FinEventHandler
    ) {
        if (json == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        val audioParams = parseAudioParams(json)
        if (audioParams == null) {
            handler.invoke(event, callbackId, null)
            return
        }
        // A null result from updateAudio becomes a null reply through ?.id, the same reply a bad
        // payload gets.
        handler.invoke(event, callbackId, webRTCClient.updateAudio(audioParams)?.id)
    }

    /**
     * Any Throwable from Gson, such as malformed JSON or a field of the wrong type, is printed and
     * turned into null, so callers handle bad input the same way as absent input.
     */
    private fun parseVideoParams(json: String?): WebRTCVideoParams? {
        if (json == null) {
            return null
        }
        return try {
            gson.fromJson(json, WebRTCVideoParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * Same contract as parseVideoParams, decoding into WebRTCAudioParams instead.
     */
    private fun parseAudioParams(json: String?): WebRTCAudioParams? {
        if (json == null) {
            return null
        }
        return try {
            gson.fromJson(json, WebRTCAudioParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * A null eventHandler throws NullPointerException after the trace line is written and before
     * any dispatch, so no handler ever sees a null one.
     */
    override fun invoke(event: String, data: String?, callbackId: String?, eventHandler: FinEventHandler?) {
        FinAppTrace.d(TAG, "invoke $event, $data")
        if (eventHandler == null) throw NullPointerException()
        // There is no else branch, so an event name outside these six gets no reply at all.
        when (event) {
            INSERT_WEB_RTC_AUDIO -> handleInsertAudio(event, data, callbackId, eventHandler)
            INSERT_WEB_RTC_VIDEO -> handleInsertVideo(event, data, callbackId, eventHandler)
            UPDATE_WEB_RTC_AUDIO -> handleUpdateAudio(event, data, callbackId, eventHandler)
            UPDATE_WEB_RTC_VIDEO -> handleUpdateVideo(event, data, callbackId, eventHandler)
            REMOVE_WEB_RTC_AUDIO -> handleRemoveAudio(event, data, callbackId, eventHandler)
            REMOVE_WEB_RTC_VIDEO -> handleRemoveVideo(event, data, callbackId, eventHandler)
        }
    }

    /**
     * Compared exactly, case included, with the event argument of invoke.
     */
    private companion object {
        private const val TAG = "WebRTCEventHandler"

        private const val INSERT_WEB_RTC_AUDIO = "insertWebRTCAudio"
        private const val INSERT_WEB_RTC_VIDEO = "insertWebRTCVideo"
        private const val UPDATE_WEB_RTC_AUDIO = "updateWebRTCAudio"
        private const val UPDATE_WEB_RTC_VIDEO = "updateWebRTCVideo"
        private const val REMOVE_WEB_RTC_AUDIO = "removeWebRTCAudio"
        private const val REMOVE_WEB_RTC_VIDEO = "removeWebRTCVideo"
    }
}
