// Stand-in for org.webrtc.RendererCommon (native rendering helpers, not rebuilt): the renderer's event listener type.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
