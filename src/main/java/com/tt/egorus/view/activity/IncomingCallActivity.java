/*
 * Shows a full-screen incoming-call screen over the lock screen, with the caller text and pulsing
 * answer and decline circles. The access token and endpoints from the launching intent are kept
 * until the user answers, then forwarded in an "answerOrRejectCall" broadcast limited to this
 * app's package. shouldRejectOnDestroy decides what happens when the screen goes away. Reject,
 * answer and a "closeScreen" broadcast each clear it. Any other destruction that is not a
 * configuration change rejects the call. onDestroy always cancels the notification and stops
 * ringing through IncomingCallService.
 */
package com.tt.egorus.view.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltaro.assistbox.IncomingCallHandler;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.R;
import com.tt.egorus.service.IncomingCallService;

import java.util.Objects;

public class IncomingCallActivity extends Activity {
	private static final String TAG = "IncomingCallActivity";
	/**
	 * These are copied from the intent in handleIntent and passed on unchanged by onAnswerCall.
	 */
	private String accessToken;
	private String serviceEndpoint;
	private String storageEndpoint;
	private boolean shouldRejectOnDestroy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogService.info(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// These calls exist only on API 27 and up, and the window flags below are added on every
		// version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}

		// Show over the lock screen, wake the screen and keep it on.
		final int uiOptions = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

		getWindow().addFlags(uiOptions);

		goFullscreen();

		final Intent intent = getIntent();

		// On this path the receiver is never registered and shouldRejectOnDestroy stays false, so
		// onDestroy rejects nothing and its failed unregister is caught.
		if (intent == null) {
			finishAffinity();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a runtime receiver must state whether it is exported; not exported means
			// other apps cannot send "closeScreen" here.
			registerReceiver(closeScreenReceiver, new IntentFilter("closeScreen"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeScreenReceiver, new IntentFilter("closeScreen"));
		}

		// The layout must be set before handleIntent, because handleIntent looks up views by id.
		setContentView(R.layout.activity_incoming_call);

		handleIntent(intent);
		// Leaving the screen by any way other than answer, reject or a close broadcast rejects
		// the call.
		shouldRejectOnDestroy = true;
	}

	private void goFullscreen() {

		LogService.info(TAG, "goFullscreen");

		View decorView = getWindow().getDecorView();
		// Hide the status and navigation bars.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	protected void onResume() {
		super.onResume();
		LogService.info(TAG, "onResume");

		// The system can clear the immersive flags while the screen is paused, so they are applied
		// again each time it resumes.
		goFullscreen();
	}

	private void handleIntent(Intent intent) {
		LogService.info(TAG, "handleIntent");

		final String fromInfo = intent.getStringExtra("fromInfo");

		accessToken = intent.getStringExtra("accessToken");
		serviceEndpoint = intent.getStringExtra("mobileServiceEndpoint");
		storageEndpoint = intent.getStringExtra("mobileStorageEndpoint");

		final TextView calledByText = findViewById(R.id.text_content);
		calledByText.setText(getString(R.string.called_by, fromInfo));

		startAnimation();
	}

	private void startAnimation() {
		LogService.info(TAG, "startAnimation");

		final ImageView answerCircle = findViewById(R.id.answer_circle);

		// Each circle grows to 1.3 times its size over 400 ms and shrinks back in reverse mode, so
		// one pulse takes 800 ms and repeats without end.
		final ObjectAnimator answerCircleAnimator = ObjectAnimator.ofPropertyValuesHolder(answerCircle,
				PropertyValuesHolder.ofFloat("scaleX", 1.3f),
				PropertyValuesHolder.ofFloat("scaleY", 1.3f));

		answerCircleAnimator.setDuration(400);
		answerCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);
		answerCircleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		answerCircleAnimator.start();

		final ImageView declineCircle = findViewById(R.id.decline_circle);

		final ObjectAnimator declineCircleAnimator = ObjectAnimator.ofPropertyValuesHolder(declineCircle,
				PropertyValuesHolder.ofFloat("scaleX", 1.3f),
				PropertyValuesHolder.ofFloat("scaleY", 1.3f));

		declineCircleAnimator.setDuration(400);
		declineCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);
		declineCircleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		declineCircleAnimator.start();
	}

	public void onRejectCall(View view) {
		LogService.info(TAG, "onRejectCall");

		try {
			// The flag is cleared before rejecting so onDestroy does not reject a second time. If
			// rejectCall throws, the flag stays false and the screen still closes.
			shouldRejectOnDestroy=false;
			IncomingCallHandler.rejectCall();
		} catch (Exception e) {
			e.printStackTrace();
		}

		finishAffinity();
	}

	public void onAnswerCall(View view) {
		LogService.info(TAG, "onAnswerCall");
		// The answer must not be followed by a reject when the screen is destroyed.
		shouldRejectOnDestroy = false;

		// setPackage limits the broadcast to receivers in this app.
		Intent intent = new Intent("answerOrRejectCall");
		intent.setPackage(getPackageName());
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("mobileServiceEndpoint", serviceEndpoint);
		intent.putExtra("mobileStorageEndpoint", storageEndpoint);
		intent.putExtra("isAnswered", true);

		sendBroadcast(intent);

		// finishAffinity also finishes the activities below this one in the task that share its
		// affinity.
		finishAffinity();
	}

	/* back button does nothing */
	@Override
	public void onBackPressed() {
		LogService.info(TAG, "BACK BUTTON PRESSED");
	}

	@Override
	protected void onPause() {
		LogService.info(TAG, "onPause");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogService.info(TAG, "onDestroy");

		// A configuration change such as rotation recreates the activity, so the call must not be
		// rejected then.
		if(shouldRejectOnDestroy && !isChangingConfigurations()) {
			IncomingCallHandler.rejectCall();
		}

		// These run whatever the outcome, so ringing stops after an answer, a reject or a close.
		IncomingCallService.cancelNotification();
		IncomingCallService.stopRingingAndVibrating();

		try {
			unregisterReceiver(closeScreenReceiver);
		}catch(Exception e) {
			// Unregistering throws if the receiver was never registered, as on the null-intent
			// path in onCreate.
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private final BroadcastReceiver closeScreenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogService.info(TAG, "closeScreenReceiver.onReceive action: " + intent.getAction());

			if(Objects.equals(intent.getAction(), "closeScreen")) {
				// Clearing the flag makes a close requested from elsewhere finish the screen
				// without rejecting the call.
				shouldRejectOnDestroy = false;
				finishAffinity();
			}
		}

	};
}
