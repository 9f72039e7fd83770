// Stand-in for org.webrtc.SurfaceTextureHelper (native camera texture thread, not rebuilt): made for the capturer, disposed by the client.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
