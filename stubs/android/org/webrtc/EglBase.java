/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

/** An EGL context holder; there is no GPU here, so a context is only an identity to share. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();
}
