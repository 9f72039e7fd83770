// Stand-in for org.webrtc.CameraVideoCapturer (native camera capture, not rebuilt): a stand-in camera
// that must be initialized with its video source's observer before it starts.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    private CapturerObserver observer;

    public boolean isScreencast() {
        return false;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            throw new IllegalStateException("CameraVideoCapturer must be initialized before startCapture.");
        }
    }

    public void stopCapture() {
    }

    public void dispose() {
    }
}
