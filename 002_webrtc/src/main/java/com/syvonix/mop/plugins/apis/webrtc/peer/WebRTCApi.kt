/*
 * Declares the WebRTC operations that WebRTCClient implements. Connections, streams, tracks and
 * player components are all addressed by string ids. SDP steps report their results asynchronously
 * through FinCallback. Audio and video players are created and updated from params objects, and
 * the other methods return their results directly.
 */
package com.syvonix.mop.plugins.apis.webrtc.peer

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.WebRTCAudio
import com.syvonix.lib.applet.model.WebRTCAudioParams
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.model.WebRTCVideoParams
import com.syvonix.mop.plugins.apis.webrtc.model.Track
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SessionDescription

/**
 * The WebRTC operations the APIs call. Calls name their target connection or stream by its id
 * rather than by the object.
 */
interface WebRTCApi {

    /**
     * In WebRTCClient this returns null when iceServers is null or empty. Each entry supplies
     * urls, username and credential.
     */
    fun createPeerConnection(iceServers: List<JSONObject>?): PeerConnection?

    fun createLocalStream(audio: Boolean, video: Boolean): MediaStream?

    fun onDestroy()

    /**
     * The clone gets fresh tracks built on the client's shared camera and microphone sources. Only
     * each original track's kind and enabled flag carry over.
     */
    fun cloneStream(streamId: String): MediaStream

    fun getTracks(streamId: String): List<Track>?

    fun removeTrack(id: String, senderId: String): Boolean

    fun removeTrackFromMediaStream(streamId: String, track: Track): Boolean

    fun addTrackToMediaStream(streamId: String, track: Track): Boolean

    fun addTrack(id: String, track: Track): RtpSender?

    fun createOffer(
        id: String,
        receiveAudio: Boolean,
        receiveVideo: Boolean,
        callback: FinCallback<SessionDescription>
    )

    fun setLocalDescription(
        id: String,
        type: SessionDescription.Type,
        description: String,
        callback: FinCallback<SessionDescription>
    )

    fun createAnswer(id: String, callback: FinCallback<SessionDescription>)

    fun setRemoteDescription(
        id: String,
        type: SessionDescription.Type,
        description: String,
        callback: FinCallback<SessionDescription>
    )

    fun createRemoteStream(streamId: String?, tracks: List<Track>?): MediaStream

    fun addIceCandidate(id: String, candidate: JSONObject)

    fun closePeerConnection(id: String)

    fun closeStream(streamId: String)

    fun updateAudio(init: WebRTCAudioParams): WebRTCAudio?

    fun updateVideo(init: WebRTCVideoParams): WebRTCVideo?

    fun createAudio(init: WebRTCAudioParams): WebRTCAudio?

    fun createVideo(init: WebRTCVideoParams): WebRTCVideo?

    fun isStreamActive(streamId: String): Boolean

    fun removeVideo(webRTCVideoId: String): Boolean

    fun removeAudio(webRTCAudioId: String): Boolean

    fun releaseTrack(track: Track)

    /**
     * True only for an enabled, non-local track that no other video component (when video is
     * given) or no other audio component (otherwise) is playing. audio must be non-null whenever
     * video is null.
     */
    fun isEnabledRemoteAudioTrackNotInOtherComponent(
        audioTrack: AudioTrack,
        video: WebRTCVideo? = null,
        audio: WebRTCAudio? = null
    ): Boolean

    /**
     * True if any registered stream holds an enabled audio track that this client did not create.
     */
    fun hasEnabledRemoteAudioTrack(): Boolean
}
