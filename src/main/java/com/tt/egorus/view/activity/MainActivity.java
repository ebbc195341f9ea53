/*
 * Launcher screen. It loads the remote settings, then checks camera and microphone permissions,
 * offers the consent dialog, and shows either the stored number or the country list. Registering a
 * number chains asynchronous steps: reCAPTCHA, auth token, registration check, SMS code, code
 * check, device registration and login info. Each step goes through a StepCallback that moves on
 * to the next step or stops with its own error code. The progress bar is shown when a run starts
 * and hidden at its end or on any error. A finished registration stores the number, country and
 * area code, which showRegistration reads on the next start.
 */
package com.tt.egorus.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.presentation.component.PolicyInfoComponent;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.DialogGenerator;
import com.tt.egorus.PhoneDialog;
import com.tt.egorus.PhoneDialogListener;
import com.tt.egorus.R;
import com.tt.egorus.entity.CountryCode;
import com.tt.egorus.enums.ExceptionEnum;
import com.tt.egorus.service.BaseService;
import com.tt.egorus.service.LoginInfoService;
import com.tt.egorus.service.OtpService;
import com.tt.egorus.service.TokenService;
import com.tt.egorus.util.SharedPreferencesUtil;
import com.tt.egorus.view.fragment.PhoneInfoFragment;
import com.tt.egorus.view.fragment.PhoneInputFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: loads the remote settings, asks for data-protection consent until it is approved, and
 * registers the phone number by SMS code, or shows the number registered before.
 */
public class MainActivity extends AppCompatActivity {

	private static final String TAG = "MainActivity";
	private static final int PERMISSIONS_REQUEST_CODE = 1;
	/**
	 * Both are needed for calls; checkPermissions checks against exactly this list.
	 */
	private static final String[] NECESSARY_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

	private ProgressBar progressBar;
	private PhoneInputFragment phoneInputFragment;
	private PhoneInfoFragment phoneInfoFragment;
	/**
	 * Filled in asynchronously from Firebase; it stays null until the token arrives, and the
	 * registration steps pass whatever it holds at that moment.
	 */
	private String pushToken;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogService.info(TAG, "onCreate");
		setContentView(R.layout.activity_main);
		progressBar = findViewById(R.id.progress_bar);
		phoneInputFragment = (PhoneInputFragment) getSupportFragmentManager().findFragmentById(R.id.phone_input_fragment);
		phoneInfoFragment = (PhoneInfoFragment) getSupportFragmentManager().findFragmentById(R.id.phone_info_fragment);

		// The listener is bound to this activity, so it is dropped once the activity stops.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> pushToken = token);

		showProgressBar();
		// Policy, permissions and registration start only after the remote settings load; if
		// loading fails, the E0001 dialog is shown and nothing else starts.
		BaseService.getVariablesFromFirebase(this, new CallbackWrapper() {
			@Override
			public void onSuccess(final String response) {
				hideProgressBar();
				// Asks for any missing permissions but doesn't wait for the answer; the result is
				// only logged and the flow continues.
				checkPermissions(true, new CallbackWrapper() {
					@Override
					public void onSuccess(final String response) {
						LogService.info(TAG, "permissions granted");
					}

					@Override
					public void onError(final String message, final Integer httpCode) {
						LogService.warning(TAG, message);
					}
				});
				// showRegistration runs right after, whether or not the consent dialog is showing.
				showPolicyIfNotApproved();
				showRegistration();
			}

			@Override
			public void onError(final String message, final Integer httpCode) {
				hideProgressBar();
				showError(ExceptionEnum.E0001);
			}
		});
	}

	/**
	 * Asks for consent when the company's legal configuration wants it; approving it once is kept.
	 */
	private void showPolicyIfNotApproved() {
		// Approval is stored once and never cleared here, so an approved device skips the token
		// and component calls.
		if (SharedPreferencesUtil.getPolicyApproved(this)) {
			return;
		}
		try {
			final String policyUrl = BaseService.getPolicyServicesBaseUrl();
			// Any exception from the token or the component lands in the catch below and shows
			// E0002.
			final String token = TokenService.getAssistBoxTokenWithApiKey(policyUrl);
			final PolicyInfoComponent policyInfoComponent = new PolicyInfoComponent(this, token, policyUrl, getStoredDeviceId(), Locale.getDefault().getLanguage());
			// The component decides whether consent is needed; when it isn't, nothing is stored
			// and the check repeats on the next start.
			if (!policyInfoComponent.getShowPolicy()) {
				return;
			}
			policyInfoComponent.setPositiveButton(args -> {
				LogService.info(TAG, "policy approved: " + args[0]);
				// args[0] is the approval flag; only true is stored, so a false answer lets the
				// dialog return on a later start.
				if ((Boolean) args[0]) {
					SharedPreferencesUtil.setPolicyApproved(this, true);
				}
			});
			policyInfoComponent.setNegativeButton(args -> LogService.info(TAG, "policy denied"));
			policyInfoComponent.setCancelListener(args -> LogService.info(TAG, "policy cancelled"));
			policyInfoComponent.show();
		} catch (Exception e) {
			LogService.error(TAG, "showPolicyIfNotApproved error: ", e);
			showError(ExceptionEnum.E0002);
		}
	}

	/**
	 * A stored registration is shown read-only; otherwise the country list is loaded.
	 */
	private void showRegistration() {
		final String phoneNumber = SharedPreferencesUtil.getPhoneNumber(this);
		final CountryCode countryCode = SharedPreferencesUtil.getCountryCode(this);
		// Both the number and the country must be stored; the area code may be null.
		if (phoneNumber != null && countryCode != null) {
			final String areaCode = SharedPreferencesUtil.getAreaCode(this);
			showRegisteredNumber(countryCode, areaCode, phoneNumber);
		} else {
			phoneInputFragment.getCountryCodes();
		}
	}

	private void showRegisteredNumber(final CountryCode countryCode, final String areaCode, final String phoneNumber) {
		phoneInputFragment.showPhoneNumber(countryCode, areaCode, phoneNumber);
		phoneInfoFragment.setPhoneNumber(getFullPhoneNumber(countryCode, areaCode, phoneNumber));
	}

	private static String getFullPhoneNumber(final CountryCode countryCode, final String areaCode, final String phoneNumber) {
		// Joins a plus sign, the calling code, the area code and the number; e.g. code 90, area
		// 532 and 1234567 give +905321234567, and a null area code adds nothing.
		return "+" + countryCode.getCode() + (areaCode == null ? "" : areaCode) + phoneNumber;
	}

	private String getStoredDeviceId() {
		String deviceId = SharedPreferencesUtil.getDeviceId(this);
		// A random UUID is made once and stored, so every later call returns the same id.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferencesUtil.storeDeviceId(this, deviceId);
		}
		return deviceId;
	}

	/**
	 * Registers this device for the number: reCAPTCHA, auth token, registration check, and when not
	 * registered yet the SMS code, then the number is kept and the login info sent.
	 */
	public void onPhoneEntered(final CountryCode countryCode, final String areaCode, final String phoneNumber) {
		LogService.info(TAG, "onPhoneEntered");
		final String fullPhoneNumber = getFullPhoneNumber(countryCode, areaCode, phoneNumber);
		showProgressBar();
		// Each step runs in the previous step's success callback; a reCAPTCHA failure shows E0003.
		SafetyNet.getClient(this).verifyWithRecaptcha(BaseService.getRecaptchaSiteKey())
				.addOnSuccessListener(this, response -> OtpService.getAuthToken(this, fullPhoneNumber, response.getTokenResult(),
						new StepCallback(ExceptionEnum.E0004) {
							@Override
							void next(final String response) throws JSONException {
								// The token field of the answer is stored; a missing field throws
								// JSONException, which StepCallback turns into E0004.
								SharedPreferencesUtil.setAuthToken(MainActivity.this, new JSONObject(response).getString("token"));
								checkDeviceRegistration(countryCode, areaCode, phoneNumber, fullPhoneNumber);
							}
						}))
				.addOnFailureListener(this, e -> {
					LogService.error(TAG, "verifyWithRecaptcha error: ", e);
					hideProgressBar();
					showError(ExceptionEnum.E0003);
				});
	}

	private void checkDeviceRegistration(final CountryCode countryCode, final String areaCode, final String phoneNumber, final String fullPhoneNumber) {
		final String countryCodeText = countryCode.getCode().toString();
		OtpService.checkDeviceRegistration(this, phoneNumber, countryCodeText, areaCode, getStoredDeviceId(), pushToken, new StepCallback(ExceptionEnum.E0005) {
			@Override
			void next(final String response) throws JSONException {
				// A device that is already registered skips the SMS steps and goes straight to
				// saving the login info.
				if (new JSONObject(response).getBoolean("registered")) {
					completeRegistration(countryCode, areaCode, phoneNumber);
				} else {
					OtpService.sendSms(MainActivity.this, fullPhoneNumber, new StepCallback(ExceptionEnum.E0007) {
						@Override
						void next(final String response) {
							askSmsCode(countryCode, areaCode, phoneNumber, fullPhoneNumber);
						}
					});
				}
			}
		});
	}

	private void askSmsCode(final CountryCode countryCode, final String areaCode, final String phoneNumber, final String fullPhoneNumber) {
		// A one-slot array lets the listener, which is built before the dialog exists, reach the
		// dialog.
		final PhoneDialog[] phoneDialog = new PhoneDialog[1];
		phoneDialog[0] = new PhoneDialog(this, new PhoneDialogListener() {
			@Override
			public void onClose() {
				// Closing the dialog abandons the registration without an error dialog.
				phoneDialog[0].dismiss();
				hideProgressBar();
			}

			@Override
			public void saveNumber(final String number) {
				phoneDialog[0].dismiss();
				OtpService.validateSmsCode(MainActivity.this, fullPhoneNumber, getStoredDeviceId(), number, new StepCallback(ExceptionEnum.E0008) {
					@Override
					void next(final String response) {
						// Registration follows only a code the server accepted; it sends the same
						// device id and push token as the check.
						OtpService.registerDevice(MainActivity.this, phoneNumber, countryCode.getCode().toString(), areaCode, getStoredDeviceId(), pushToken, new StepCallback(ExceptionEnum.E0009) {
							@Override
							void next(final String response) {
								completeRegistration(countryCode, areaCode, phoneNumber);
							}
						});
					}
				});
			}
		});
		phoneDialog[0].show();
	}

	private void completeRegistration(final CountryCode countryCode, final String areaCode, final String phoneNumber) {
		LoginInfoService.saveLoginInfo(this, pushToken, getStoredDeviceId(), new StepCallback(ExceptionEnum.E0010) {
			@Override
			void next(final String response) {
				// The number is stored only after the login info is saved, so if that save fails
				// nothing is stored and the next start asks again.
				SharedPreferencesUtil.storePhoneNumber(MainActivity.this, phoneNumber);
				SharedPreferencesUtil.storeCountryCode(MainActivity.this, countryCode);
				SharedPreferencesUtil.storeAreaCode(MainActivity.this, areaCode);
				hideProgressBar();
				showRegisteredNumber(countryCode, areaCode, phoneNumber);
			}
		});
	}

	/**
	 * One step of the registration: its answer goes to next; an error, or an answer next can't
	 * read, ends the registration with the error dialog so the user can try again.
	 */
	private abstract class StepCallback implements CallbackWrapper {
		/**
		 * The code shown in the dialog and the log tells which step failed.
		 */
		private final ExceptionEnum errorCode;

		StepCallback(final ExceptionEnum errorCode) {
			this.errorCode = errorCode;
		}

		abstract void next(String response) throws JSONException;

		@Override
		public void onSuccess(final String response) {
			try {
				next(response);
			} catch (JSONException e) {
				// An answer that next can't read is reported with HTTP code 0, the same as a
				// missing response.
				onError(e.getMessage(), 0);
			}
		}

		@Override
		public void onError(final String message, final Integer httpCode) {
			LogService.error(TAG, errorCode + " error: " + httpCode + " " + message);
			hideProgressBar();
			showError(errorCode);
		}
	}

	private void showError(final ExceptionEnum code) {
		// The code is filled into the unexpected_error string; the dialog does nothing on OK.
		DialogGenerator.showErrorMessage(this, getString(R.string.unexpected_error, code), null);
	}

	/**
	 * Answers onSuccess when every necessary permission is granted, else onError; asks for the
	 * missing ones first when shouldRequest is set.
	 */
	public void checkPermissions(final boolean shouldRequest, final CallbackWrapper callbackWrapper) {
		final List<String> missing = new ArrayList<>();
		for (final String permission : NECESSARY_PERMISSIONS) {
			// Collects each permission not yet granted, so the error message can name them.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			callbackWrapper.onSuccess("");
			return;
		}
		if (shouldRequest) {
			// The request is only started; onError below fires at once with the list, before the
			// user answers.
			requestNecessaryPermissions();
		}
		callbackWrapper.onError("Missing permissions: " + missing, 0);
	}

	public void requestNecessaryPermissions() {
		ActivityCompat.requestPermissions(this, NECESSARY_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
	}

	public void hideKeyboard(final View view) {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null; then nothing is hidden.
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}
}
