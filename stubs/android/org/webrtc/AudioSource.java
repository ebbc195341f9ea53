/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
