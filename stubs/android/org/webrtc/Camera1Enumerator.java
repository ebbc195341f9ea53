/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import android.hardware.Camera;

/** Lists the cameras of Android's old camera API; names carry their facing ("front"/"back"). */
public class Camera1Enumerator extends DeviceCameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.endsWith("back");
    }
}
