package ast.com.dooble.phonertc;

import org.webrtc.EglBase;

/**
 * The one root EGL context that the camera and every renderer share.
 */
public class EglUtils {
    private static EglBase rootEglBase;

    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }
}
