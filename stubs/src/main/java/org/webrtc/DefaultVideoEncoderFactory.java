// Stand-in for org.webrtc.DefaultVideoEncoderFactory (native/hardware video encoders, not rebuilt):
// holds its options; the PeerConnection stand-in writes VP8, and H264 when high profile is enabled.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
