// Stand-in for org.webrtc.VideoSink (native frame consumer, not rebuilt): what a VideoTrack feeds.
package org.webrtc;

public interface VideoSink {
}
