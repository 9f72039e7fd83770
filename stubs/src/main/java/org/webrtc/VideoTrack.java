// Stand-in for org.webrtc.VideoTrack (native video track, not rebuilt): a track of kind "video" that
// keeps the sinks (renderers) its frames go to.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        checkTrackExists();
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        checkTrackExists();
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        checkTrackExists();
        sinks.remove(sink);
    }
}
