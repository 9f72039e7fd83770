// Stand-in for org.webrtc.Camera1Enumerator (cameras through android.hardware.Camera, not rebuilt):
// lists two named stand-in cameras, one front-facing and one back-facing.
package org.webrtc;

import java.util.Arrays;

public class Camera1Enumerator implements CameraEnumerator {
    /**
     * Two fixed names in this stub, unlike WebRTC's enumerator, which lists the device's real
     * cameras through android.hardware.Camera.
     */
    private static final String[] NAMES = {"Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90"};

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return Arrays.asList(NAMES).contains(deviceName) && deviceName.contains("Facing front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return Arrays.asList(NAMES).contains(deviceName) && deviceName.contains("Facing back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(NAMES).contains(deviceName)) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return new CameraVideoCapturer();
    }
}
