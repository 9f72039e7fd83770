// Stand-in for org.webrtc.RtpTransceiver (native transceiver, not rebuilt): one m-section's media id and receiver.
package org.webrtc;

public class RtpTransceiver {
    final String mid;
    final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpReceiver receiver) {
        this.mid = mid;
        this.receiver = receiver;
    }

}
