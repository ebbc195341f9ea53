/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
