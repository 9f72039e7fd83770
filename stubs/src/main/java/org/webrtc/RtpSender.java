// Stand-in for org.webrtc.RtpSender (native RTP sender, not rebuilt): sends one track for the given
// stream ids; its id is the track's id, as the native default is.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final String id;
    private final MediaStreamTrack track;
    final List<String> streamIds;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.id = track.id();
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
