/*
 * Shows an ongoing call as a foreground-service notification and records whether it is active in a
 * static flag. An intent with the start action enters the foreground using the "notificationText"
 * extra. The stop action, any other action, or a missing intent or action leaves the foreground
 * and stops the service. onCreate already enters the foreground with empty text, so the first
 * start intent replaces that notification through the shared notification id.
 */
package com.peltaro.assistbox.domain.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.NotificationService;

public class OngoingCallForegroundService extends Service {
    private final String TAG = "OngoingCallForegroundService";
    private static final String ACTION_START_FOREGROUND = "START_SERVICE";
    private static final String ACTION_STOP_FOREGROUND = "STOP_SERVICE";
    /**
     * Static, so callers read it through isRunning() without a service instance; setIsRunning
     * changes it without touching the notification or the service.
     */
    private static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START_FOREGROUND:
                    LogService.info(TAG, "received START_SERVICE action");
                    String notificationText = intent.getStringExtra("notificationText");
                    startService(notificationText);
                    break;
                case ACTION_STOP_FOREGROUND:
                    LogService.info(TAG, "received STOP_SERVICE action");
                    stopService();
                    break;
                default:
                    LogService.error(TAG, "unrecognized action: " + intent.getAction() + ", will stop service");
                    stopService();
                    break;
            }
        } else {
            LogService.error(TAG, "action is null, will stop service");
            stopService();
        }

        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // runs onCreate, which enters the foreground with empty text, and then the null-intent
        // branch, which stops the service again.
        return START_STICKY;
    }



    @Override
    public void onCreate() {
        startService("");
    }

    private void startService(String notificationText) {
        isRunning = true;
        // Notification channels exist only from Android 8.0 (API 26), so on those versions the
        // channel is created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationService.createNotificationChannel((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        }
        Notification notification = NotificationService.createOngoingCallNotification(this, notificationText);
        // The fixed id makes a repeat call replace the existing notification instead of adding
        // one.
        startForeground(NotificationService.ONGOING_CALL_NOTIFICATION_ID, notification);
    }

    private void stopService() {
        isRunning = false;
        stopForeground(true);
        stopSelf();
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static void setIsRunning(boolean isRunning) {
        OngoingCallForegroundService.isRunning = isRunning;
    }
}
