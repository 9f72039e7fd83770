// Stand-in for org.webrtc.CameraVideoCapturer (native camera capture, not rebuilt): one named stand-in
// camera that must be initialized before it starts, and tells its observer when it starts and stops.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver observer;
    private boolean capturing;
    int width;
    int height;
    int framerate;

    CameraVideoCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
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
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (!capturing) {
            capturing = true;
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(cameraName);
            }
            observer.onCapturerStarted(true);
        }
    }

    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }

    public void dispose() {
        stopCapture();
    }
}
