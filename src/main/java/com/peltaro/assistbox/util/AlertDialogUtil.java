/*
 * Gives an alert dialog builder for the activity in the device default light alert theme.
 */
package com.peltaro.assistbox.util;

import android.app.Activity;
import android.app.AlertDialog;

public class AlertDialogUtil {

    public static AlertDialog.Builder createAlertDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
