/*
 * Builds the app's single notification channel and the ongoing-call notification, and tears down
 * incoming-call state. The channel id in NOTIFICATION_CHANNEL ties the two builders together, so
 * createNotificationChannel must run before the ongoing-call notification is posted on
 * channel-based Android versions. cancelIncomingCallNotification stops ringing and clears the
 * app's notifications. closeCallScreen does the same, then broadcasts "closeCallScreen" with the
 * queue id and drops the shared SignalService connection.
 */
package com.peltaro.assistbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

public class NotificationService {
    private static final String TAG = "NotificationService";
    private static final String NOTIFICATION_CHANNEL = "AssistBox";
    public static final int ONGOING_CALL_NOTIFICATION_ID = 1;
    private static final int C2C_INCOMING_CALL_NOTIFICATION_ID = 2;

    private static Integer _queueId;

    public static void createNotificationChannel(NotificationManager notificationManager) {
        CharSequence name = "VoIP";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Uses the same channel id that createOngoingCallNotification passes to its builder; the
        // channel has high importance but no vibration.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
        notificationChannel.enableVibration(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    static public Notification createOngoingCallNotification(Context context, String callerName) {
        Intent intent = new Intent(context, AssistBoxActivity.class);
        // Tapping the notification opens AssistBoxActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, which is cast to String here.
        String appName = (String)pm.getApplicationLabel(ai);

        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.icon)
            .setContentTitle(appName)
            .setContentText(callerName)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build();
    }

    static void cancelIncomingCallNotification(Context context) {
        LogService.info(TAG, "cancelIncomingCallNotification");
        IncomingCallHandler.stopRingingAndVibrating();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, including the ongoing-call
            // one, not just the incoming-call notification.
            notificationManager.cancelAll();
        }
    }

    static void closeCallScreen(Context context, Integer queueId) {
        LogService.info(TAG, "closeCallScreen");
        IncomingCallHandler.stopRingingAndVibrating();
        NotificationService.cancelIncomingCallNotification(context);

        Intent closeCallScreen = new Intent("closeCallScreen");
        closeCallScreen.putExtra("queueId", queueId);
        // Receivers registered for the "closeCallScreen" action get the queue id as the "queueId"
        // extra.
        context.sendBroadcast(closeCallScreen);

        // Runs last: disconnect clears the online-user list, removes every socket listener, emits
        // "offline" and drops the socket.
        SignalService.getInstance().disconnect();
    }
}
