/*
 * Receives the answer-or-reject broadcast for an incoming call. The first delivery unregisters the
 * receiver and handles the call; a later delivery finds it already unregistered and stops. On
 * answer, the SDK is told, and AssistBoxActivity opens with the intent's token and endpoints only
 * when the SDK reports true. On reject, the SDK is told. In both cases ringing, the notification
 * and the call screen are cleared right away, without waiting for the answer callback.
 */
package com.tt.egorus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltaro.assistbox.AssistBoxActivity;
import com.peltaro.assistbox.IncomingCallHandler;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.service.IncomingCallService;

/**
 * Handles "answerOrRejectCall" from the notification's actions and the call screen: an answered
 * call opens AssistBoxActivity once the caller has been told; either way the alert stops.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogService.info(TAG, "onReceive isAnswered: " + intent.getBooleanExtra("isAnswered", false));
        try {
            // Registered again for every call; a call is handled once, by the first delivery.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (intent.getBooleanExtra("isAnswered", false)) {
            // Read now so that the callback, which runs later, still has them.
            final String accessToken = intent.getStringExtra("accessToken");
            final String mobileServiceEndpoint = intent.getStringExtra("mobileServiceEndpoint");
            final String mobileStorageEndpoint = intent.getStringExtra("mobileStorageEndpoint");
            IncomingCallHandler.answerCall(args -> {
                LogService.info(TAG, "answerCall answered: " + args[0]);
                if ((Boolean) args[0]) {
                    Intent callIntent = new Intent(context, AssistBoxActivity.class);
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra("accessToken", accessToken);
                    callIntent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
                    callIntent.putExtra("mobileStorageEndpoint", mobileStorageEndpoint);
                    context.startActivity(callIntent);
                }
            });
        } else {
            IncomingCallHandler.rejectCall();
        }

        // Runs right after answerCall or rejectCall is issued, not from the answer callback.
        IncomingCallService.stopRingingAndVibrating();
        IncomingCallService.cancelNotification();
        IncomingCallService.closeScreen(context);
    }
}
