/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames through its observer and passes them to the tracks made from it. */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public CapturerObserver getCapturerObserver() {
        return disposed ? null : capturerObserver;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
