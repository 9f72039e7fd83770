// Stand-in for org.webrtc.AudioTrack (native audio track, not rebuilt): a track of kind "audio".
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        checkTrackExists();
        return AUDIO_TRACK_KIND;
    }
}
