/*
 * Groups peer connection properties into one value object; as a data class it compares by value
 * and supports copy.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

import org.webrtc.SessionDescription

/**
 * Every field is nullable, so any property may be absent; states stay strings while descriptions
 * keep the WebRTC type.
 */
data class PeerConnectionParams(
    val canTrickleIceCandidates: Boolean?,
    val connectionState: String?,
    val currentLocalDescription: SessionDescription?,
    val currentRemoteDescription: SessionDescription?,
    val iceConnectionState: String?,
    val iceGatheringState: String?,
    val localDescription: SessionDescription?,
    val peerIdentity: String?,
    val pendingLocalDescription: SessionDescription?,
    val pendingRemoteDescription: SessionDescription?,
    val remoteDescription: SessionDescription?,
    val sctp: String?,
    val signalingState: String?
)
