package com.syvonix.mop.plugins.apis.webrtc

import android.content.Context
import android.media.AudioManager
import com.syvonix.lib.applet.model.WebRTCAudio
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCClient
import com.syvonix.mop.plugins.apis.webrtc.state.id
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

/**
 * The registry of the applet's WebRTC audio and video components, and the sink of the client's
 * events to the applet through the host.
 */
class WebRTCComponentManager(private val context: Context, private val webRTCClient: WebRTCClient) {

    val videos = mutableListOf<WebRTCVideo>()
    val audios = mutableListOf<WebRTCAudio>()

    fun addVideo(video: WebRTCVideo) {
        videos += video
    }

    fun removeVideo(video: WebRTCVideo) {
        videos -= video
    }

    fun findVideo(id: String): WebRTCVideo? = videos.find { it.id == id }

    fun addAudio(audio: WebRTCAudio) {
        audios += audio
    }

    fun removeAudio(audio: WebRTCAudio) {
        audios -= audio
    }

    fun findAudio(id: String): WebRTCAudio? = audios.find { it.id == id }

    /**
     * Removes the videos whose src is src ("<connection id>_<stream id>"), with or without the
     * "webrtc://" prefix.
     */
    fun removeVideosBySrc(src: String) {
        videos.filter { it.params.src?.removePrefix("webrtc://") == src }.forEach {
            webRTCClient.removeVideo(it.id)
        }
    }

    /**
     * Media was bound (true) or reset (false): audio goes to communication mode while some remote
     * audio track plays, and back to normal once none does.
     */
    fun onMediaInitialized(initialized: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val playing = webRTCClient.hasEnabledRemoteAudioTrack()
        if (initialized && playing) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else if (!playing) {
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Binds the video's src stream to its renderer again, with the video's muted state.
     */
    fun syncToRender(video: WebRTCVideo, renderer: SurfaceViewRenderer) {
        if (video.surfaceView === renderer) {
            webRTCClient.updateVideo(video.params)
        }
    }

    /**
     * Components whose src names a live stream of this connection are bound to it, so tracks
     * that arrive after the component was inserted reach it.
     */
    fun handle(peerConnection: PeerConnection) {
        val prefix = "${peerConnection.id()}_"
        fun isLiveOfConnection(src: String?): Boolean {
            if (src?.removePrefix("webrtc://")?.startsWith(prefix) != true) return false
            return webRTCClient.getStreamTracks(webRTCClient.parseStreamId(src).orEmpty())?.any {
                try {
                    it.state() == MediaStreamTrack.State.LIVE
                } catch (e: IllegalStateException) {
                    false
                }
            } == true
        }
        videos.filter { isLiveOfConnection(it.params.src) }.forEach {
            syncToRender(it, it.surfaceView as SurfaceViewRenderer)
        }
        audios.filter { isLiveOfConnection(it.params.src) }.forEach {
            webRTCClient.updateAudio(it.params)
        }
    }

    /**
     * Sends a connection's event to the applet through the host.
     */
    fun emitEvent(id: String, type: String, detail: Any?) {
        webRTCClient.sendEvent(id, detail, type)
    }
}
