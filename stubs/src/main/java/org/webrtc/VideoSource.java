// Stand-in for org.webrtc.VideoSource (native video source, not rebuilt): knows whether its capturer runs.
package org.webrtc;

public class VideoSource {
    final boolean isScreencast;
    boolean capturing;
    boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        capturing = false;
        disposed = true;
    }
}
