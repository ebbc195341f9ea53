/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import android.content.Context;

/** Makes sources, tracks and peer connections. */
public class PeerConnectionFactory {
    private static int nextId;
    private boolean disposed;

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(SoftwareVideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(SoftwareVideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /**
     * This stub does nothing here; real WebRTC loads its native library in this call and throws
     * when a factory is built without it.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(configuration, observer, ++nextId);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The audio source is ignored in this stub, so the track is not tied to it.
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }
}
