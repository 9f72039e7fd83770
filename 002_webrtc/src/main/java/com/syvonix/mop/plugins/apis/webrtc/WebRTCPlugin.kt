/*
 * Exposes four WebRTC API groups (media devices, peer connection, media stream and media recorder)
 * and routes each invoke by API name to a handler built lazily around one shared WebRTCClient.
 * onCreate registers the event handler for audio and video player events. onDestroy unregisters it
 * and then tears down the client if the client exists. No group handler is constructed until its
 * API is first invoked.
 */
package com.syvonix.mop.plugins.apis.webrtc

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.apis.webrtc.mediadevices.MediaDevicesHandler
import com.syvonix.mop.plugins.apis.webrtc.mediadevices.WebRTCHandler
import com.syvonix.mop.plugins.apis.webrtc.peer.ApiHandler
import com.syvonix.mop.plugins.apis.webrtc.peer.RtcPeerConnectionHandler
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCApi
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCClient
import com.syvonix.mop.plugins.apis.webrtc.recorder.MediaRecorderApi
import com.syvonix.mop.plugins.apis.webrtc.recorder.MediaRecorderHandler
import com.syvonix.mop.plugins.apis.webrtc.stream.MediaStreamApi
import com.syvonix.mop.plugins.apis.webrtc.stream.MediaStreamHandler
import org.json.JSONObject

class WebRTCPlugin(context: Context) : BaseApi(context) {

    /**
     * The Lazy is kept as its own field so onDestroy can check isInitialized without forcing the
     * client into existence.
     */
    private val webRTCClientDelegate = lazy { WebRTCClient(this.context) }
    /**
     * Public because WebRTCEventHandler reaches the client through this property, which keeps
     * every caller on the same instance.
     */
    val webRTCClient: WebRTCApi by webRTCClientDelegate
    private val mediaDevices: WebRTCHandler by lazy { MediaDevicesHandler(this.context, webRTCClient) }
    private val rtcPeerConnection: ApiHandler by lazy { RtcPeerConnectionHandler(webRTCClient) }
    private val mediaStream: MediaStreamHandler by lazy { MediaStreamApi(webRTCClient) }
    private val mediaRecorder: MediaRecorderHandler by lazy { MediaRecorderApi(webRTCClient) }
    /**
     * It receives the plugin rather than the client, so building this handler in onCreate does not
     * yet create the client.
     */
    private val webRTCEventHandler: WebRTCEventHandler by lazy {
        WebRTCEventHandler(this)
    }

    override fun onCreate() {
        super.onCreate()
        ExtFinEventHelper.registerEventHandler(webRTCEventHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering comes before teardown, so this handler stops routing events before the
        // client is destroyed.
        ExtFinEventHelper.unregisterEventHandler(webRTCEventHandler)
        // Only tear down the client if it was ever created
        if (webRTCClientDelegate.isInitialized()) {
            webRTCClient.onDestroy()
        }
    }

    companion object {
        private const val TAG = "WebRTCPlugin"

        const val API_MEDIA_DEVICES = "mediaDevices"
        private const val API_RTC_PEER_CONNECTION = "rtcPeerConnection"
        private const val API_MEDIA_STREAM = "mediaStream"

        private const val API_MEDIA_RECORDER = "mediaRecorder"
    }

    /**
     * These names must match the branches in invoke. Any other name falls to the else branch there
     * and fails.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            API_MEDIA_DEVICES,
            API_RTC_PEER_CONNECTION,
            API_MEDIA_STREAM,
            API_MEDIA_RECORDER
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke $event, $param")
        // For example, "mediaStream" goes to MediaStreamApi.handle, while an unlisted name calls
        // callback.onFail() without a message.
        when (event) {
            API_MEDIA_DEVICES -> mediaDevices.handle(param, callback)
            API_RTC_PEER_CONNECTION -> rtcPeerConnection.handle(param, callback)
            API_MEDIA_STREAM -> mediaStream.handle(param, callback)
            API_MEDIA_RECORDER -> mediaRecorder.handle(param, callback)
            else -> callback.onFail()
        }
    }
}
