// Stand-in for org.webrtc.MediaStream (native stream, not rebuilt): an id and its audio and video tracks
// in memory; getId() throws IllegalStateException once disposed, as the native one does.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    private final String id;
    private boolean disposed;

    MediaStream(String id) {
        this.id = id;
    }

    private void checkMediaStreamExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStream has been disposed.");
        }
    }

    public String getId() {
        checkMediaStreamExists();
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        checkMediaStreamExists();
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        checkMediaStreamExists();
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        checkMediaStreamExists();
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        checkMediaStreamExists();
        return videoTracks.remove(track);
    }

    /** Disposes the stream and every track it holds. */
    public void dispose() {
        if (disposed) {
            return;
        }
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
        disposed = true;
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
