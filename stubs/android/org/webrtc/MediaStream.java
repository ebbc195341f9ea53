/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

/** The stream a remote track arrives in; nothing of it is read here. */
public class MediaStream {
    MediaStream() {
    }
}
