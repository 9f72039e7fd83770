// Stand-in for org.webrtc.SurfaceViewRenderer (native EGL video renderer, not rebuilt): a SurfaceView
// that a VideoTrack feeds; it is initialized once with an EGL context until released, and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) {
            throw new IllegalStateException("SurfaceViewRenderer is already initialized.");
        }
        this.eglContext = sharedContext;
    }

    public void setMirror(boolean mirror) {
    }

    /** Nothing is drawn by this stand-in, so there is no image to clear. */
    public void clearImage() {
    }

    public void release() {
        eglContext = null;
    }
}
