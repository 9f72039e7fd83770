// Stand-in for org.webrtc.CameraEnumerator (the device's cameras, not rebuilt): names cameras, tells
// their facing and opens a capturer on one.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
