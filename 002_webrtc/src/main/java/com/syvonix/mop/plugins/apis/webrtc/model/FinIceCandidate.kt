/*
 * Pairs a WebRTC ICE candidate with its field-by-field params and a peer connection.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

data class FinIceCandidate(val iceCandidate: IceCandidate, val iceCandidateParams: IceCandidateParams, val peerConnection: PeerConnection)
