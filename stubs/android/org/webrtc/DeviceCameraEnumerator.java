/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What both camera APIs share: the device's formats, and capturers of the cameras they list. */
abstract class DeviceCameraEnumerator implements CameraEnumerator {

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // A camera this device doesn't list has no formats.
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? CameraCapturer.STANDARD_FORMATS : Collections.emptyList();
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
