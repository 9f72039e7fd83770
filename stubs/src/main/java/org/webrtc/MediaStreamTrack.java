// Stand-in for org.webrtc.MediaStreamTrack (native media track, not rebuilt): id, kind, enabled and
// ready state kept in memory; any call after dispose() throws IllegalStateException as the native one does.
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    static final String AUDIO_TRACK_KIND = "audio";
    static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private boolean enabled = true;
    private State state = State.LIVE;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    void checkTrackExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }

    public String id() {
        checkTrackExists();
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        checkTrackExists();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrackExists();
        enabled = enable;
        return true;
    }

    public State state() {
        checkTrackExists();
        return state;
    }

    /** The source or the remote sender stopped: the track stays usable but is ended. */
    void end() {
        state = State.ENDED;
    }

    void dispose() {
        state = State.ENDED;
        disposed = true;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " " + id + (disposed ? " disposed" : " " + state) + "]";
    }
}
