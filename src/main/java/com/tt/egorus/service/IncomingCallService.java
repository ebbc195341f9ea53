package com.tt.egorus.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.peltaro.assistbox.LogService;
import com.tt.egorus.IncomingCallReceiver;
import com.tt.egorus.R;
import com.tt.egorus.view.activity.IncomingCallActivity;

/**
 * Drives the incoming-call alert: ringing and vibrating, posting a full-screen notification with
 * answer and decline actions, and cancelling both. The vibrator, ringtone and notification manager
 * are kept in static fields, so the stop and cancel methods act on whatever the last ring or show
 * call created. They do nothing if those calls never ran. Answer and decline both arrive as
 * broadcasts to one shared receiver, while tapping the notification's full-screen intent opens
 * IncomingCallActivity.
 */
public class IncomingCallService {
	
	private static final String TAG = "IncomingCallService";
	private static Vibrator vibrator;
	private static Ringtone ringtone;
	private static NotificationManager mgr;
	/**
	 * This id and tag together identify the call notification; notify and cancel must use the same
	 * pair to refer to it.
	 */
	private static final int astCallId = 993;
	private static final String astCallTag = "VoIP";
	
	private static final IncomingCallReceiver incomingCallReceiver = new IncomingCallReceiver();

	public static void ringAndVibrate(Context context) {
		LogService.info(TAG, "ringAndVibrate");
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Waveform timings alternate off and on starting with off: wait 1000 ms, vibrate 1000 ms,
		// wait 1000 ms, vibrate 1000 ms. Repeat index 0 loops from the start until cancel is
		// called.
		final long[] pattern = { 1000, 1000, 1000, 1000 };
		if (vibrator != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android 8 and later, alarm usage attributes are attached to the vibration.
				vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
						new AudioAttributes.Builder()
								.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
								.setUsage(AudioAttributes.USAGE_ALARM)
								.build());

			} else {
				vibrator.vibrate(pattern, 0);
			}
		}
		// Uses the device's default ringtone. Each call replaces the static reference, so only the
		// latest ringtone can be stopped.
		ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Looping needs Android 9; on older versions the ringtone plays once while the
			// vibration keeps repeating.
			ringtone.setLooping(true);
		}
		ringtone.play();
	}

	public static void stopRingingAndVibrating() {
		LogService.info(TAG, "stopRingingAndVibrating");
		// Null checks let this run safely before any ring has started.
		if(vibrator != null) {
			LogService.info(TAG, "vibrator is not null");
			vibrator.cancel();
		}
		if(ringtone != null) {
			LogService.info(TAG, "ringtone is not null");
			ringtone.stop();
		}
	}
	public static void cancelNotification() {
		LogService.info(TAG, "cancelNotification");
		if(mgr != null) {
			LogService.info(TAG, "mgr is not null");
			mgr.cancel(astCallTag, astCallId);
		}
	}

	public static void showIncomingCallFromAssistBoxNotification(final Context context,
	                                                      String accessToken,
	                                                      String mobileServiceEndpoint,
	                                                      String mobileStorageEndpoint,
	                                                      String fromInfo) {
		LogService.info(TAG, "showIncomingCallFromAssistBoxNotification");

		// Both action intents broadcast this action, so this receiver handles answer and reject
		// alike. On Android 13 and later it is not exported, so only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Registration happens on each call, with the same static receiver instance every
			// time.
			context.registerReceiver(incomingCallReceiver, new IntentFilter("answerOrRejectCall"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(incomingCallReceiver, new IntentFilter("answerOrRejectCall"));
		}

		Intent answerCallIntent = new Intent("answerOrRejectCall");
		// Both action intents are limited to this app; the answer carries the token and endpoints.
		answerCallIntent.setPackage(context.getPackageName());
		answerCallIntent.putExtra("accessToken", accessToken);
		answerCallIntent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		answerCallIntent.putExtra("mobileStorageEndpoint", mobileStorageEndpoint);
		answerCallIntent.putExtra("isAnswered", true);
		answerCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent rejectCallIntent = new Intent("answerOrRejectCall");
		rejectCallIntent.setPackage(context.getPackageName());
		rejectCallIntent.putExtra("isAnswered", false);

		// Distinct request codes 11 and 12 are needed because both intents share action and
		// package, and extras do not make PendingIntents distinct. With one code,
		// FLAG_UPDATE_CURRENT would make both buttons carry the same extras.
		PendingIntent answerCallPendingIntent = PendingIntent.getBroadcast(context,
				11,
				answerCallIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent rejectCallPendingIntent = PendingIntent.getBroadcast(context,
				12,
				rejectCallIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent confirmIntent = new Intent(context, IncomingCallActivity.class);
		confirmIntent.putExtra("accessToken", accessToken);
		confirmIntent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		confirmIntent.putExtra("mobileStorageEndpoint", mobileStorageEndpoint);
		confirmIntent.putExtra("fromInfo", fromInfo);
		confirmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The full-screen intent carries the caller info that the broadcast actions do not.
		PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 13, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, "eGorus")
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon))
						.setSmallIcon(R.mipmap.app_icon)
						.setContentTitle(context.getString(R.string.incoming_call))
						.setContentText(fromInfo)
						.setPriority(NotificationCompat.PRIORITY_MAX)
						.addAction(0, context.getString(R.string.answer_call), answerCallPendingIntent)
						.addAction(0, context.getString(R.string.decline_call), rejectCallPendingIntent)
						.setOngoing(true)
						.setFullScreenIntent(fullScreenPendingIntent, true);
		mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android 8. High importance is what lets the heads-up and
		// full-screen display appear, and the lock screen shows full content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("eGorus", astCallTag, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			if(mgr != null) {mgr.createNotificationChannel(notificationChannel);}
		}
		if(mgr != null) {mgr.notify(astCallTag, astCallId, notificationBuilder.build());}
	}

	public static void closeScreen(final Context context) {
		LogService.info(TAG, "closeScreen");
		// Sends an implicit broadcast with the "closeScreen" action for any receiver registered
		// for it; no package is set.
		context.sendBroadcast(new Intent("closeScreen"));
	}
}
