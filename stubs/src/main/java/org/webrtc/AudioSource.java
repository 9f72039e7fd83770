// Stand-in for org.webrtc.AudioSource (native microphone source, not rebuilt): created from constraints, disposed once.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
