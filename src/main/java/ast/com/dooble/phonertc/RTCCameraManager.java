/*
 * Keeps one process-wide WebRTC camera capturer in static fields and drives it through its life.
 * `initialize` picks a Camera2 or Camera1 enumerator and creates the `SurfaceTextureHelper`.
 * `getVideoCapturer` caches the first front and back device names and opens a capturer for the
 * current facing. `initializeVideoCapturer` wires a `CapturerObserver` that forwards to the
 * `VideoSource` and answers the caller's listener, and `startCapture` then opens the camera at the
 * best format up to 1280x720. Calls must follow that order: `getVideoCapturer` throws
 * `IllegalStateException` before `initialize` or after `dispose`, and capture calls return early
 * while no capturer exists.
 */
package ast.com.dooble.phonertc;

import android.content.Context;

import com.peltaro.assistbox.CallbackListener;
import com.peltaro.assistbox.LogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/**
 * All members are static, so every caller shares one enumerator, one capturer, one facing value
 * and one pending listener.
 */
public class RTCCameraManager {
    private static final String TAG = "RTCCameraManager";

    /**
     * Only two states exist, and `initialize` does work only from `MANAGER_STOPPED`, so it runs
     * once per `dispose` cycle.
     */
    private enum RTCCameraManagerState {
        MANAGER_INITIALIZED, MANAGER_STOPPED
    }

    /**
     * Holds "front" or "back" and is read by `startCapture`, `switchCamera` and
     * `getVideoCapturer`; it is null after `dispose` until set again.
     */
    private static String cameraFacing;
    private static VideoCapturer videoCapturer;
    private static SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Changed only by the capturer observer's start and stop callbacks, never by the start or stop
     * calls themselves.
     */
    private static boolean isCapturerRunning = false;
    private static RTCCameraManagerState state = RTCCameraManagerState.MANAGER_STOPPED;
    /**
     * Filled once by `getVideoCapturer` and not cleared by `dispose`, so they outlive a
     * re-initialize.
     */
    private static String firstFrontCameraDeviceName;
    private static String firstBackCameraDeviceName;
    private static CameraEnumerator cameraEnumerator;
    private static Context applicationContext;
    /**
     * A one-shot listener: the first `onCapturerStarted` or camera error answers it and then
     * clears it, so later events cannot answer it twice.
     */
    private static CallbackListener cameraListener;
    /**
     * Passed to every `createCapturer` call; of these events, only a camera error reaches the
     * pending listener.
     */
    private static final CameraEventsHandler cameraEventsHandler = new CameraEventsHandler() {
        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            LogService.info(TAG, "CameraEventsHandler.onCameraClosed");
        }

        @Override
        public void onCameraDisconnected() {
            super.onCameraDisconnected();
            LogService.info(TAG, "CameraEventsHandler.onCameraDisconnected");
        }

        @Override
        public void onCameraError(String errorDescription) {
            super.onCameraError(errorDescription);
            LogService.error(TAG, "CameraEventsHandler.onCameraError errorDescription: " + errorDescription);
            // An error reported before capture starts answers the pending start request with
            // false.
            if (cameraListener != null) {
                cameraListener.onResponse(false);
            }
            cameraListener = null;
        }

        @Override
        public void onCameraFreezed(String errorDescription) {
            super.onCameraFreezed(errorDescription);
            LogService.error(TAG, "CameraEventsHandler.onCameraFreezed errorDescription: " + errorDescription);
        }

        @Override
        public void onCameraOpening(String cameraName) {
            super.onCameraOpening(cameraName);
            LogService.info(TAG, "CameraEventsHandler.onCameraOpening cameraName: " + cameraName);
        }

        @Override
        public void onFirstFrameAvailable() {
            super.onFirstFrameAvailable();
            LogService.info(TAG, "CameraEventsHandler.onFirstFrameAvailable");
        }
    };

    /**
     * Passes necessary appContext and eglBase if any.
     * <p>
     *
     * @param appContext Application context
     * @param eglContext Optional. EglBase context Handler for capturer
     */
    static void initialize(Context appContext, EglBase.Context eglContext) {
        LogService.info(TAG, "initialize state: " + state);
        // A second call before `dispose` is ignored, so its context and `eglContext` are not used.
        if (state != RTCCameraManagerState.MANAGER_STOPPED) {
            return;
        }
        state = RTCCameraManagerState.MANAGER_INITIALIZED;
        cameraFacing = "front";
        RTCCameraManager.applicationContext = appContext;
        // Runs after the context is stored, because the Camera2 support check and the enumerator
        // both use `applicationContext`.
        initializeCameraEnumerator();
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
    }

    public static void dispose() {
        LogService.info(TAG, "dispose state: " + state);
        // The capturer is stopped and disposed before the helper whose thread it was initialized
        // with.
        disposeVideoCapturer();
        try {
            state = RTCCameraManagerState.MANAGER_STOPPED;
            if (surfaceTextureHelper != null) {
                LogService.info(TAG, "dispose surfaceTextureHelper");
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            applicationContext = null;
            // Clearing the enumerator lets the next `initialize` build a new one, since
            // `initializeCameraEnumerator` keeps any existing instance.
            cameraEnumerator = null;
            cameraFacing = null;
        } catch (Exception e) {
            LogService.error(TAG, "dispose error: ", e);
        }
    }

    /**
     * Starts capturing video from the selected camera.
     *
     */
    static void startCapture() {
        LogService.info(TAG, "startCapture");
        // The capturer exists only after `getVideoCapturer` or `initializeVideoCapturer` has run.
        if (videoCapturer == null) {
            LogService.error(TAG, "startCapture, videoCapturer cannot be null");
            return;
        }

        Map<String, Integer> captureFormat;

        // Formats come from the first cached device name for the current facing, so width, height
        // and frame rate are chosen for that camera. A device without a camera of that facing
        // uses the other one, which is the camera the capturer fell back to.
        if ("front".equals(cameraFacing) && firstFrontCameraDeviceName != null || firstBackCameraDeviceName == null) {
            captureFormat = getClosestCaptureFormat(1280, 720, firstFrontCameraDeviceName);
        } else {
            captureFormat = getClosestCaptureFormat(1280, 720, firstBackCameraDeviceName);
        }

        LogService.info(TAG, "startCapture.captureFormat: " + captureFormat);

        // Unboxing is safe here, because `getClosestCaptureFormat` always puts all three keys.
        int width = captureFormat.get("width");
        int height = captureFormat.get("height");
        int framerate = captureFormat.get("frameRate");
        // Starting is asynchronous: `isCapturerRunning` turns true only when the observer reports
        // `onCapturerStarted(true)`.
        videoCapturer.startCapture(width, height, framerate);
    }

    /**
     * Closes selected video camera.
     *
     */
    static void stopCapture() throws InterruptedException {
        LogService.info(TAG, "stopCapture");
        if (videoCapturer == null) {
            LogService.error(TAG, "stopCapture, videoCapturer cannot be null");
            return;
        }
        // The observer's `onCapturerStopped` is what clears `isCapturerRunning`.
        videoCapturer.stopCapture();
    }

    /**
     * Switches between available cameras.
     *
     * @param cameraFacing The facing of the camera to open for front/back. Allowed values: "front"|"back".
     */
    static void switchCamera(String cameraFacing, CallbackListener listener) {
        String switchCamera = "switchCamera";
        LogService.info(TAG, switchCamera + " cameraFacing: " + RTCCameraManager.cameraFacing);

        // The flag does not change until the start callback arrives, so the switch continues right
        // after requesting the start.
        if (!isCapturerRunning) {
            LogService.warning(TAG, switchCamera + " capturer not running, will try to start capture");
            startCapture();
        }

        // The requested facing is stored before any check. When the capturer is not a
        // `CameraVideoCapturer`, the method returns here and the listener gets no answer.
        RTCCameraManager.cameraFacing = cameraFacing;

        if (!(videoCapturer instanceof CameraVideoCapturer)) {
            return;
        }

        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;

        final String[] cameraNames = cameraEnumerator.getDeviceNames();

        LogService.info(TAG, switchCamera + " cameraEnumerator.getDeviceNames(): " + Arrays.toString(cameraNames));

        final int cameraCount = cameraNames.length;
        LogService.info(TAG, switchCamera + " Camera Device Count: " + cameraCount);

        // Example: the facing was "front" and "back" is requested on a one-camera device. The
        // facing becomes "back", then `handleCameraSwitchingError` flips it back to "front" and
        // answers false.
        if (cameraCount < 2) {
            handleCameraSwitchingError("Nothing to switch to.", listener);
            LogService.error(TAG, "Nothing to switch to");
            return;
        }

        // Switches to the named device rather than cycling through cameras; the name comes from
        // the facing just stored.
        cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                LogService.info(TAG, switchCamera + ".onCameraSwitchDone");
                listener.onResponse(true);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                LogService.error(TAG, switchCamera + ".onCameraSwitchError: " + errorDescription);
                handleCameraSwitchingError(errorDescription, listener);
            }
        }, getFirstSpecifiedCameraDeviceName(cameraEnumerator, RTCCameraManager.cameraFacing));
    }

    /**
     * Flips the stored facing to undo the assignment made in `switchCamera`, then answers the
     * listener with false.
     */
    static void handleCameraSwitchingError(String errorDescription, CallbackListener listener) {
        LogService.error(TAG, "Error switching camera: " + errorDescription);
        if ("front".equals(cameraFacing)) {
            cameraFacing = "back";
        } else {
            cameraFacing = "front";
        }
        listener.onResponse(false);
    }

    /**
     * Returns the first specified camera device name.
     *
     * @param cameraEnumerator     the cameraEnumerator
     * @param requestedCameraType either null or back or front
     */
    static String getFirstSpecifiedCameraDeviceName(CameraEnumerator cameraEnumerator, String requestedCameraType) {
        LogService.info(TAG, "getFirstSpecifiedCameraDeviceName cameraEnumerator: " + cameraEnumerator + ", requestedCameraType: " + requestedCameraType);

        // Camera1 device names contain the facing as text, so a substring test on "front" or
        // "back" selects the camera.
        if (cameraEnumerator instanceof Camera1Enumerator) {
            for (String deviceName : cameraEnumerator.getDeviceNames()) {
                if (deviceName.contains(requestedCameraType)) {
                    return deviceName;
                }
            }
        } else if (cameraEnumerator instanceof Camera2Enumerator) {
            // Camera2 names carry no facing, so the enumerator is asked for each device. Any other
            // enumerator type falls through and returns null.
            boolean isFrontRequested = "front".equals(requestedCameraType);
            for (String deviceName : cameraEnumerator.getDeviceNames()) {
                if (isFrontRequested) {
                    if (cameraEnumerator.isFrontFacing(deviceName)) {
                        return deviceName;
                    }
                } else {
                    if (cameraEnumerator.isBackFacing(deviceName)) {
                        return deviceName;
                    }
                }
            }
        }

        return null;
    }

    private static void initializeCameraEnumerator() {
        LogService.info(TAG, "initializeCameraEnumerator");

        // Keeps an existing enumerator, so only `dispose` lets the support check run again.
        if (cameraEnumerator != null) {
            return;
        }
        if (Camera2Enumerator.isSupported(applicationContext)) {
            cameraEnumerator = new Camera2Enumerator(applicationContext);
        } else {
            cameraEnumerator = new Camera1Enumerator(false);
        }
    }

    private static Map<String, Integer> getClosestCaptureFormat(
            int width,
            int height,
            String cameraDeviceName) {

        LogService.info(TAG, "getClosestCaptureFormat width: " + width + ", height: " + height + ", cameraDeviceName: " + cameraDeviceName);

        List<CameraEnumerationAndroid.CaptureFormat> captureFormats = cameraEnumerator.getSupportedFormats(cameraDeviceName);

        // Picks the largest format that fits within the bounds. For example, with 1920x1080,
        // 1280x720 and 640x480, the first is too wide and 1280x720 has the largest frame. If none
        // fits, `index` stays 0 and the first listed format is used; an empty list makes `get(0)`
        // throw.
        int largestFrameSize = 0;
        int index = 0;

        for (int i = 0; i < captureFormats.size(); i++) {
            if (captureFormats.get(i).width <= width && captureFormats.get(i).height <= height) {
                // The strict comparison keeps the earlier format when two have equal frame size.
                if (captureFormats.get(i).frameSize() > largestFrameSize) {
                    largestFrameSize = captureFormats.get(i).frameSize();
                    index = i;
                }
            }
        }

        int captureWidth = captureFormats.get(index).width;
        int captureHeight = captureFormats.get(index).height;
        int maxFrameRate = captureFormats.get(index).framerate.max;

        Map<String, Integer> captureFormat = new HashMap<>();
        captureFormat.put("width", captureWidth);
        captureFormat.put("height", captureHeight);
        captureFormat.put("frameRate", maxFrameRate);
        return captureFormat;
    }

    /**
     * Tries three passes in turn: the exact device name, then any camera of the current facing,
     * then any camera at all. `triedCameras` keeps failed devices out of later passes.
     */
    private static VideoCapturer getVideoCapturerBySourceId(String sourceId) {
        LogService.info(TAG, "getVideoCapturer sourceId: " + sourceId);

        String[] cameraNames = cameraEnumerator.getDeviceNames();
        List<String> triedCameras = new ArrayList<>();
        VideoCapturer videoCapturer;

        // First check if constrained source is available
        if (sourceId != null) {
            for (String cameraName : cameraNames) {
                if (cameraName.equals(sourceId)) {
                    videoCapturer = cameraEnumerator.createCapturer(cameraName, cameraEventsHandler);
                    String message = "Create user-specified camera " + cameraName;
                    if (videoCapturer != null) {
                        LogService.info(TAG, message + " succeeded");
                        return videoCapturer;
                    } else {
                        LogService.error(TAG, message + " failed");
                        // Do not try the same camera on the fallback loops below
                        triedCameras.add(cameraName);
                        // Stops at the first matching name whether or not the capturer was
                        // created.
                        break;
                    }
                }
            }
        }

        // A null facing, as after `dispose`, defaults to front.
        if (cameraFacing == null) cameraFacing = "front";

        // Default fallback
        boolean useFrontFacing = "front".equals(cameraFacing);

        for (String cameraName : cameraNames) {
            // Already tried
            if (triedCameras.contains(cameraName)) {
                continue;
            }
            try {
                boolean isFrontFacing = cameraEnumerator.isFrontFacing(cameraName);
                // When back is wanted, any camera not reported as front-facing is accepted.
                if (isFrontFacing != useFrontFacing) {
                    continue;
                }
            } catch (Exception e) {
                LogService.error(TAG, "Failed to check the facing mode of camera " + cameraName + ", error: ", e);
                // A camera whose facing cannot be read is also skipped in the final any-camera
                // pass.
                triedCameras.add(cameraName);
                continue;
            }
            videoCapturer = cameraEnumerator.createCapturer(cameraName, cameraEventsHandler);
            String message = "Create camera " + cameraName;
            if (videoCapturer != null) {
                LogService.info(TAG, message + " succeeded");
                return videoCapturer;
            } else {
                LogService.info(TAG, message + " failed");
                // Do not try the same camera again
                triedCameras.add(cameraName);
            }
        }

        // Try to open any available camera
        for (String cameraName : cameraNames) {
            // Already tried
            if (triedCameras.contains(cameraName)) {
                continue;
            }
            videoCapturer = cameraEnumerator.createCapturer(cameraName, cameraEventsHandler);
            String message = "Create fallback camera " + cameraName;
            if (videoCapturer != null) {
                LogService.info(TAG, message + " succeeded");
                return videoCapturer;
            } else {
                LogService.info(TAG, message + " failed");
                // Do not try the same camera again
                triedCameras.add(cameraName);
            }
        }
        LogService.error(TAG, "Unable to identify a suitable camera.");

        // The caller stores this null, so later capture calls log an error and return.
        return null;
    }

    static VideoCapturer getVideoCapturer(String cameraDirection) {
        LogService.info(TAG, "getVideoCapturer cameraDirection: " + cameraDirection);

        // Avoid different case issues
        RTCCameraManager.cameraFacing = cameraDirection.toLowerCase();

        if (state == RTCCameraManagerState.MANAGER_STOPPED || cameraEnumerator == null) {
            String errorMessage = "RTCCameraManagerState.MANAGER_STOPPED";
            LogService.error(TAG, errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        // Reuse previous videoCapturer
        if (videoCapturer != null) {
            return videoCapturer;
        }
        // Try to cache first specified camera names for front and back camera for fallbacks
        if (firstFrontCameraDeviceName == null) {
            firstFrontCameraDeviceName = getFirstSpecifiedCameraDeviceName(cameraEnumerator, "front");
        }
        if (firstBackCameraDeviceName == null) {
            firstBackCameraDeviceName = getFirstSpecifiedCameraDeviceName(cameraEnumerator, "back");
        }
        // Use sourceId to obtain front or back camera
        if ("front".equals(RTCCameraManager.cameraFacing)) {
            // `startCapture` later reads formats for the same cached name, so the capture format
            // matches this device.
            videoCapturer = getVideoCapturerBySourceId(firstFrontCameraDeviceName);
        } else {
            videoCapturer = getVideoCapturerBySourceId(firstBackCameraDeviceName);
        }
        return videoCapturer;
    }

    static void initializeVideoCapturer(VideoSource videoSource, CallbackListener listener) {
        LogService.info(TAG, "initializeVideoCapturer");

        if (videoCapturer == null) {
            // The return value is not needed, since `getVideoCapturer` stores the capturer in the
            // static field.
            getVideoCapturer("front");
        }
        // Stored in the field so that either the observer start callback or a camera error can
        // answer it.
        cameraListener = listener;
        CapturerObserver capturerObserver = new CapturerObserver() {

            @Override
            public void onCapturerStarted(boolean success) {
                LogService.info(TAG, "CapturerObserver.onCapturerStarted: " + success);
                // Each callback forwards to the source's own observer, which is how start state
                // and frames reach the `VideoSource`.
                if (videoSource != null && videoSource.getCapturerObserver() != null) {
                    videoSource.getCapturerObserver().onCapturerStarted(success);
                }
                isCapturerRunning = success;
                if (cameraListener != null) {
                    cameraListener.onResponse(success);
                }
                cameraListener = null;
            }

            @Override
            public void onCapturerStopped() {
                LogService.info(TAG, "CapturerObserver.onCapturerStopped");
                if (videoSource != null && videoSource.getCapturerObserver() != null) {
                    videoSource.getCapturerObserver().onCapturerStopped();
                }
                isCapturerRunning = false;
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                if (videoSource != null && videoSource.getCapturerObserver() != null) {
                    videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
                }
            }
        };

        // Uses the helper and context from `initialize`; both are null after `dispose`.
        videoCapturer.initialize(surfaceTextureHelper, applicationContext, capturerObserver);
    }

    public static String getCameraFacing() {
        return cameraFacing;
    }

    public static void disposeVideoCapturer() {
        try {
            LogService.info(TAG, "dispose videoCapturer: " + videoCapturer);
            if (videoCapturer != null) {
                // The capture is stopped before disposal. An exception from either call is logged
                // and leaves the field unchanged.
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            }
        } catch (Exception e) {
            LogService.error(TAG, "disposeVideoCapturer error: ", e);
        }
    }

    /**
     * Reflects the last observer callback, not whether a start or stop request is still in
     * progress.
     */
    public static boolean isCapturerRunning() {
        LogService.info(TAG, "isCapturerRunning: " + isCapturerRunning);
        return isCapturerRunning;
    }

}
