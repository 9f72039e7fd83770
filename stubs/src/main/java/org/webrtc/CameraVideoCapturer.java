// Stand-in for org.webrtc.CameraVideoCapturer (native camera capture, not rebuilt): one named stand-in
// camera that must be initialized before it starts, and tells its observer when it starts and stops.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    final String cameraName;
    private CapturerObserver observer;
    private boolean capturing;

    CameraVideoCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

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
        if (!capturing) {
            capturing = true;
            observer.onCapturerStarted(true);
        }
    }

    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    public void dispose() {
        stopCapture();
    }
}
