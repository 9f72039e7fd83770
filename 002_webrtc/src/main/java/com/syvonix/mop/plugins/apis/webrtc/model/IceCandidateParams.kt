/*
 * Holds one ICE candidate broken into separate typed values.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

/**
 * Any field may be null, so readers must check each one before use.
 */
data class IceCandidateParams(
        val address: String?,
        val candidate: String?,
        val component: String?,
        val foundation: String?,
        val port: Int?,
        val priority: Int?,
        val relatedAddress: String?,
        val relatedPort: Int?,
        val sdpMid: String?,
        val sdpMLineIndex: Int?,
        val tcpType: String?,
        val type: String?,
        val usernameFragment: String?)
