// Stand-in for org.webrtc.EglBase (native EGL context, not rebuilt): a context object shared by the
// renderers and the capture helper, released once.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase has been released.");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
