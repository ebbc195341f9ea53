/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * A camera of the enumerator: it opens only while the enumerator still lists it, and then
 * hands one frame of the asked size to its observer.
 */
class CameraCapturer implements CameraVideoCapturer {
    /**
     * Every listed camera gets this fixed list in this stub, while real WebRTC reads each camera's
     * sizes and frame rates from the device.
     */
    static final List<CameraEnumerationAndroid.CaptureFormat> STANDARD_FORMATS = Arrays.asList(
            new CameraEnumerationAndroid.CaptureFormat(1920, 1080, 15, 30),
            new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15, 30),
            new CameraEnumerationAndroid.CaptureFormat(640, 480, 15, 30));

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private CapturerObserver observer;
    private boolean capturing;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    private boolean isListed(String name) {
        return name != null && Arrays.asList(enumerator.getDeviceNames()).contains(name);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(cameraName);
        if (!isListed(cameraName)) {
            eventsHandler.onCameraError("Camera " + cameraName + " is not available");
            observer.onCapturerStarted(false);
            return;
        }
        capturing = true;
        observer.onCapturerStarted(true);
        // A single frame is handed over synchronously here, whereas real WebRTC opens the camera
        // on its own thread and keeps delivering frames until stopped.
        observer.onFrameCaptured(new VideoFrame(width, height, 0));
        eventsHandler.onFirstFrameAvailable();
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String name) {
        if (!isListed(name)) {
            switchEventsHandler.onCameraSwitchError("Camera " + name + " is not available");
            return;
        }
        cameraName = name;
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(name));
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
