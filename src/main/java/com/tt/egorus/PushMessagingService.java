package com.tt.egorus;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltaro.assistbox.CallbackListener;
import com.peltaro.assistbox.IncomingCallHandler;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.service.IncomingCallService;

import org.json.JSONObject;

/**
 * The app's push entry: a push whose data holds "custom" is a call, handed to the SDK. A call to
 * this participant (type 1) rings with a full-screen notification while it is valid, and the
 * alert goes away when it is over.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PushMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogService.info(TAG, "onMessageReceived: " + remoteMessage.getData());
        if (!remoteMessage.getData().containsKey("custom")) {
            return;
        }
        final Context context = getApplicationContext();
        CallbackListener listener = args -> {
            if ((Integer) args[0] != 1) {
                return;
            }
            if ((Boolean) args[1]) {
                IncomingCallService.showIncomingCallFromAssistBoxNotification(context,
                        (String) args[2], (String) args[3], (String) args[4], (String) args[5]);
                IncomingCallService.ringAndVibrate(context);
            } else {
                IncomingCallService.stopRingingAndVibrating();
                IncomingCallService.cancelNotification();
                IncomingCallService.closeScreen(context);
            }
        };
        IncomingCallHandler.receivedVoIpNotification(new JSONObject(remoteMessage.getData()), listener, context);
    }
}
