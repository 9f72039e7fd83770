// Stand-in for org.webrtc.PeerConnectionFactory (native media engine, not rebuilt): must be initialized
// first; makes sources, tracks, local streams and PeerConnection stand-ins in memory.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static void initialize(InitializationOptions options) {
        // Only records whether options were given; the library's initialize also loads and starts
        // the native code.
        initialized = options != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        /**
         * The decoder factory is dropped here, while the library builder hands it to the native
         * factory.
         */
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(encoderFactory != null && encoderFactory.enableH264HighProfile);
        }
    }

    private final boolean h264;
    private boolean disposed;

    private PeerConnectionFactory(boolean h264) {
        this.h264 = h264;
    }

    private void checkPeerConnectionFactoryExists() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkPeerConnectionFactoryExists();
        return new VideoSource();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkPeerConnectionFactoryExists();
        return new AudioSource();
    }

    public MediaStream createLocalMediaStream(String label) {
        checkPeerConnectionFactoryExists();
        return new MediaStream(label);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkPeerConnectionFactoryExists();
        // The source is ignored, unlike the library, which builds the track on the source's native
        // handle.
        return new VideoTrack(id);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkPeerConnectionFactoryExists();
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkPeerConnectionFactoryExists();
        return observer == null ? null : new PeerConnection(observer, h264);
    }

    public void dispose() {
        disposed = true;
    }
}
