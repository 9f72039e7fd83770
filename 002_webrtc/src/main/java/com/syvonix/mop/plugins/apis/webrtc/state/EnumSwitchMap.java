/*
 * Holds lookup tables that turn a WebRTC enum constant's ordinal into a small positive case
 * number, so code can branch on session description types and ICE connection states using plain
 * integers.
 */
package com.syvonix.mop.plugins.apis.webrtc.state;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Maps WebRTC enum constants to the case indices used when switching over them.
 */
public final class EnumSwitchMap {
    /**
     * Sized from values() so every ordinal is a valid index; types not assigned below keep 0,
     * which matches no case.
     */
    public static final int[] SESSION_DESCRIPTION_TYPE = new int[SessionDescription.Type.values().length];
    public static final int[] ICE_CONNECTION_STATE;

    static {
        // OFFER maps to 1 and ANSWER to 3, whatever their ordinal positions.
        SESSION_DESCRIPTION_TYPE[SessionDescription.Type.OFFER.ordinal()] = 1;
        SESSION_DESCRIPTION_TYPE[SessionDescription.Type.PRANSWER.ordinal()] = 2;
        SESSION_DESCRIPTION_TYPE[SessionDescription.Type.ANSWER.ordinal()] = 3;
        ICE_CONNECTION_STATE = new int[PeerConnection.IceConnectionState.values().length];
        // States are numbered 1 to 7 by these assignments, independent of the enum's declaration
        // order.
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.NEW.ordinal()] = 1;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.CHECKING.ordinal()] = 2;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 3;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.COMPLETED.ordinal()] = 4;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.FAILED.ordinal()] = 5;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 6;
        ICE_CONNECTION_STATE[PeerConnection.IceConnectionState.CLOSED.ordinal()] = 7;
    }
}
