/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
