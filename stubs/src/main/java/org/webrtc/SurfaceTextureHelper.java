// Stand-in for org.webrtc.SurfaceTextureHelper (native camera texture thread, not rebuilt): named, disposed once.
package org.webrtc;

public class SurfaceTextureHelper {
    final String threadName;
    boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        disposed = true;
    }
}
