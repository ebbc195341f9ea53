package ast.com.dooble.phonertc;

import org.webrtc.CameraVideoCapturer;

/**
 * Camera events of the capturer; subclasses add their handling and call through to these.
 */
public class CameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
    @Override
    public void onCameraError(String errorDescription) {
    }

    @Override
    public void onCameraDisconnected() {
    }

    @Override
    public void onCameraFreezed(String errorDescription) {
    }

    @Override
    public void onCameraOpening(String cameraName) {
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraClosed() {
    }
}
