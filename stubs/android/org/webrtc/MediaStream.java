/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
