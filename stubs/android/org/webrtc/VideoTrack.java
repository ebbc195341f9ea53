/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the frames of its source to every sink while enabled. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
