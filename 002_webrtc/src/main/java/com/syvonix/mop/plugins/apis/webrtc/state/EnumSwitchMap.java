package com.syvonix.mop.plugins.apis.webrtc.state;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Maps WebRTC enum constants to the case indices used when switching over them.
 */
public final class EnumSwitchMap {
    /**
     * Indexed by ordinal and sized from values(), so constants added to the enum later still fit.
     * Any constant not listed keeps 0 and falls to the default branch.
     */
    public static final int[] $SwitchMap$org$webrtc$SessionDescription$Type = new int[SessionDescription.Type.values().length];
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$IceConnectionState;

    static {
        // Case indices start at 1 because 0 marks an unmapped constant.
        $SwitchMap$org$webrtc$SessionDescription$Type[SessionDescription.Type.OFFER.ordinal()] = 1;
        $SwitchMap$org$webrtc$SessionDescription$Type[SessionDescription.Type.PRANSWER.ordinal()] = 2;
        $SwitchMap$org$webrtc$SessionDescription$Type[SessionDescription.Type.ANSWER.ordinal()] = 3;
        // Same scheme: NEW reads 1 through CLOSED 7, other states 0.
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState = new int[PeerConnection.IceConnectionState.values().length];
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.NEW.ordinal()] = 1;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.CHECKING.ordinal()] = 2;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 3;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.COMPLETED.ordinal()] = 4;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.FAILED.ordinal()] = 5;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 6;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.CLOSED.ordinal()] = 7;
    }
}
