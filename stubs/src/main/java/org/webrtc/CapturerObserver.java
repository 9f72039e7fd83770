// Stand-in for org.webrtc.CapturerObserver (native frame intake of a video source, not rebuilt).
package org.webrtc;

public interface CapturerObserver {
}
