// Stand-in for org.webrtc.VideoSource (native video source, not rebuilt): hands its capturer the observer frames go to.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
