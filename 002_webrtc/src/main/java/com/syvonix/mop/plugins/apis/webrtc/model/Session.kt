/*
 * Pairs a WebRTC peer connection with a session description; neither may be null.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

data class Session(
    val peerConnection: PeerConnection,
    val sessionDescription: SessionDescription
)
