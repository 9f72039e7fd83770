// Stand-in for org.webrtc.DataChannel (native data channel, not rebuilt): only its type is used, by PeerConnection.Observer.
package org.webrtc;

public class DataChannel {
}
