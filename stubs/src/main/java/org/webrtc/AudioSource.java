// Stand-in for org.webrtc.AudioSource (native microphone source, not rebuilt): made by the factory, disposed by the client.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
