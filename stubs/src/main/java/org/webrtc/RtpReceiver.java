// Stand-in for org.webrtc.RtpReceiver (native RTP receiver, not rebuilt): only its type is used, by PeerConnection.Observer.
package org.webrtc;

public class RtpReceiver {
}
