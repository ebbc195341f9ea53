/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames through its observer and passes them to the tracks made from it. */
public class VideoSource {
    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            running = success;
        }

        @Override
        public void onCapturerStopped() {
            running = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public CapturerObserver getCapturerObserver() {
        return disposed ? null : capturerObserver;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isScreencast() {
        return isScreencast;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }
}
