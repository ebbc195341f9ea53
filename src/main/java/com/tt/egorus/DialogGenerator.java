package com.tt.egorus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogGenerator {

    /**
     * Shows the message with an OK button; the listener, which may be null, runs on OK.
     */
    public static void showErrorMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
