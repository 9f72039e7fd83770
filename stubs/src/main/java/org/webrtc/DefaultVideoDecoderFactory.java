// Stand-in for org.webrtc.DefaultVideoDecoderFactory (native/hardware video decoders, not rebuilt).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
