// Stand-in for org.webrtc.RtpTransceiver (native transceiver, not rebuilt): only its type is used, by PeerConnection.Observer.
package org.webrtc;

public class RtpTransceiver {
}
