// Stand-in for org.webrtc.SurfaceViewRenderer (native EGL video renderer, not rebuilt): a SurfaceView
// that a VideoTrack feeds; it keeps its EGL context and mirror setting and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) {
            throw new IllegalStateException("SurfaceViewRenderer is already initialized.");
        }
        this.eglContext = sharedContext;
        this.rendererEvents = rendererEvents;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Nothing is drawn by this stand-in, so there is no image to clear. */
    public void clearImage() {
    }

    public void release() {
        eglContext = null;
        rendererEvents = null;
    }
}
