package com.peltaro.assistbox.util;

import android.app.Activity;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * The device's ANDROID_ID, which stays the same for this app on this device.
     */
    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
