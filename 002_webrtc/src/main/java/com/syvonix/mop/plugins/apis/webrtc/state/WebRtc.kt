/*
 * Extension helpers that turn WebRTC connections, streams and states into strings and ids. Reads
 * that throw IllegalStateException on a disposed object are caught and become false or null.
 */
package com.syvonix.mop.plugins.apis.webrtc.state

import com.syvonix.lib.applet.client.FinAppTrace
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.util.Locale
import java.util.UUID

fun PeerConnection.id(): String {
    // A name-based UUID of the decimal hashCode text, so repeated calls on the same connection
    // object give the same id.
    return UUID.nameUUIDFromBytes(
        hashCode().toString().toByteArray()
    ).toString()
}

@JvmName("connectionId")
fun id(connection: PeerConnection): String = connection.id()

/**
 * A connection is active until it is closed or disposed.
 */
fun PeerConnection.isActive(): Boolean {
    return try {
        signalingState() != PeerConnection.SignalingState.CLOSED
    } catch (e: IllegalStateException) {
        false
    }
}

fun SessionDescription.Type.stringValue(): String {
    return when (this) {
        SessionDescription.Type.OFFER -> "offer"
        SessionDescription.Type.PRANSWER -> "pranswer"
        SessionDescription.Type.ANSWER -> "answer"
    }
}

fun String.getSessionDescriptionType(): SessionDescription.Type? {
    // Matching is exact and case-sensitive, so "Offer" or any unknown type gives null.
    return when (this) {
        "offer" -> SessionDescription.Type.OFFER
        "pranswer" -> SessionDescription.Type.PRANSWER
        "answer" -> SessionDescription.Type.ANSWER
        else -> null
    }
}

fun PeerConnection.PeerConnectionState.stringValue(): String {
    // The string is the enum constant name, lowercased the same in every locale.
    return toString().lowercase(Locale.ROOT)
}

fun PeerConnection.IceConnectionState.stringValue(): String {
    // The when has no else, so a new library constant stops compilation instead of mapping
    // silently.
    return when (this) {
        PeerConnection.IceConnectionState.NEW -> "new"
        PeerConnection.IceConnectionState.CHECKING -> "checking"
        PeerConnection.IceConnectionState.CONNECTED -> "connected"
        PeerConnection.IceConnectionState.COMPLETED -> "completed"
        PeerConnection.IceConnectionState.FAILED -> "failed"
        PeerConnection.IceConnectionState.DISCONNECTED -> "disconnected"
        PeerConnection.IceConnectionState.CLOSED -> "closed"
    }
}

fun PeerConnection.IceGatheringState.stringValue(): String {
    return toString().lowercase(Locale.ROOT)
}

fun PeerConnection.SignalingState.stringValue(): String {
    // The enum name is lowercased with the root locale, so HAVE_LOCAL_OFFER becomes
    // "have_local_offer".
    return toString().lowercase(Locale.ROOT)
}

fun MediaStream.idNotDisposed(): String? {
    return try {
        // If reading id throws IllegalStateException, which is logged as a disposed stream, the
        // result is null.
        id
    } catch (e: IllegalStateException) {
        FinAppTrace.d("WebRTC", "MediaStream.idNotDisposed mediaStream disposed:${hashCode()}")
        null
    }
}

val MediaStream.idNotDisposed: String?
    get() = idNotDisposed()

/**
 * The native id the applet was given as streamId, or null once the stream is disposed.
 */
fun MediaStream.id(): String? = idNotDisposed()

/**
 * Active as a W3C MediaStream is: not disposed and holding at least one live track.
 */
fun MediaStream.isActive(): Boolean {
    // The disposed check runs first and short-circuits. Each track's state read is guarded, so a
    // throwing track counts as not live and the scan continues.
    return idNotDisposed() != null && (audioTracks + videoTracks).any {
        try {
            it.state() == MediaStreamTrack.State.LIVE
        } catch (e: IllegalStateException) {
            false
        }
    }
}
