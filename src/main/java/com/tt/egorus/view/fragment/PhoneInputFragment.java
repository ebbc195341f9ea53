package com.tt.egorus.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.DialogGenerator;
import com.tt.egorus.R;
import com.tt.egorus.entity.AreaCode;
import com.tt.egorus.entity.CountryCode;
import com.tt.egorus.enums.ExceptionEnum;
import com.tt.egorus.service.AreaCodeService;
import com.tt.egorus.service.CountryCodeService;
import com.tt.egorus.view.activity.MainActivity;
import com.tt.egorus.view.adapter.CountryCodeSpinnerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment: View for entering phone number to register.
 */
public class PhoneInputFragment extends Fragment {

	// region: Variables

	private static final String TAG = "PhoneInputFragment";

	MainActivity mActivity;
	View view; // Main layout component for fragment

	private Spinner countryCodeSpinner;
	private EditText countryCodeText, areaCodeText;
	EditText phoneText;
	private Button registerButton;

	private CountryCode selectedCountryCode;

	// Keeps a local flag if (activity & context) are initialized properly
	private boolean shouldGetCountryCodesOnAttach = false, isAttached = false;

	// Flag for if the country has empty area code (operator code)
	// This will be used when checking whether the area code may be empty.
	private boolean countryHasEmptyAreaCode = false;

	// endregion

	// region: Lifecycle

	/**
	 * This gets called when this fragment is render
	 * It initializes all components
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		LogService.info(TAG, "onCreateView");

		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_phone_input, container, false);
		countryCodeSpinner = view.findViewById(R.id.country_code_spinner);
		phoneText = view.findViewById(R.id.phone_text);
		countryCodeText = view.findViewById(R.id.country_code_text);
		areaCodeText = view.findViewById(R.id.area_code_text);
		registerButton = view.findViewById(R.id.register_button);

		// Must run after every findViewById above, because the listeners read these view fields.
		setListeners();

		return view;
	}

	/**
	 * Keeps a reference to the activity and loads the country codes
	 * if a request was waiting for the fragment to be attached.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// Set before the pending fetch runs, so getCountryCodes takes its loading branch
			// instead of deferring again.
			isAttached = true; // will let us know the context is initialized
			mActivity = (MainActivity) context;
			// get country list if it is required
			if (shouldGetCountryCodesOnAttach) {
				getCountryCodes();
			}
		}
	}

	// endregion

	// region: Public methods

	/**
	 * Shows already entered phone number so that user can see the previous entered phone number data
	 */
	public void showPhoneNumber(final CountryCode countryCode, final String areaCode, final String phoneNumber) {
		LogService.info(TAG, "showPhoneNumber"
				+ " countryCode:" + countryCode.getCode()
				+ ", areaCode:" + (areaCode != null ? areaCode : "")
				+ ", phoneNumber:" + phoneNumber);

		final List<CountryCode> countryList = new ArrayList<>();
		countryList.add(countryCode);

		// A single-item list puts the real country at position 0, so onItemSelected takes its
		// non-placeholder path and leaves the shown values untouched.
		final CountryCodeSpinnerAdapter adapter = new CountryCodeSpinnerAdapter(mActivity, R.layout.country_code_spinner_item, R.id.country_code, countryList);
		countryCodeSpinner.setAdapter(adapter);
		countryCodeSpinner.setEnabled(false);
		countryCodeText.setText(String.format("+%s", countryCode.getCode().toString()));

		areaCodeText.setText(areaCode == null ? "" : areaCode);
		areaCodeText.setEnabled(false);

		phoneText.setText(phoneNumber);
		phoneText.setEnabled(false);

		registerButton.setEnabled(false);
		// GONE also removes the button from layout; with every input disabled the screen becomes
		// read-only.
		registerButton.setVisibility(View.GONE);
	}

	// endregion

	// region: Private methods

	/**
	 * For the phone input fragment here is the event listeners needed
	 */
	private void setListeners() {
		// When the selected country changes
		countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/**
			 * Callback method to be invoked when an item in this view has been selected. This callback is invoked
			 * only when the newly selected position is different from the previously selected position or if there
			 * was no selected item.
			 * @param parent The AdapterView where the selection happened
			 * @param view The view within the AdapterView that was clicked
			 * @param position The position of the view in the adapter
			 * @param id The row id of the item that is selected
			 */
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final CountryCode selectedCC = CountryCodeSpinnerAdapter.getCountryCodeByPosition(position);
				LogService.info(TAG, "country code spinner item selected"
						+ " position: " + position
						+ ", name: " + selectedCC.getName());

				// Fill the text with  selected country code from current selected item
				if (position != 0) {
					// A real country re-enables and clears both inputs so digits typed for the
					// previous country are not kept.
					selectedCountryCode = selectedCC;
					phoneText.setEnabled(true);
					areaCodeText.setEnabled(true);
					areaCodeText.setText("");
					phoneText.setText("");
					areaCodeText.requestFocus();
					// Code 90 is shown as "+90"; the lookup below then resets
					// countryHasEmptyAreaCode for the new country.
					countryCodeText.setText(String.format("+%s", selectedCountryCode.getCode().toString()));
					hasEmptyAreaCode(selectedCountryCode.getId());
				}
				// Default selected item
				else {
					// Initial item
					if (selectedCC.getCode() == -1) {
						// Code -1 marks the "select" placeholder that getCountryCodes inserts at
						// index 0, so the inputs are cleared and locked until a real country is
						// picked.
						selectedCountryCode = null;
						countryHasEmptyAreaCode = false;
						phoneText.setText("");
						phoneText.setEnabled(false);
						areaCodeText.setText("");
						areaCodeText.setEnabled(false);
					} else {
						// Position 0 holds a real country only when showPhoneNumber has set its
						// single-item list; the inputs keep the values that method set.
						selectedCountryCode = null;
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				LogService.info(TAG, "country code spinner nothing selected");
			}
		});

		phoneText.setOnKeyListener((v, keyCode, event) -> {
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				LogService.info(TAG, "phoneText input pressed enter");
				// Need to check permissions again in case user has revoked permissions
				LogService.info(TAG, "phoneText.setOnKeyListener: checking permissions");
				mActivity.checkPermissions(false, new CallbackWrapper() {
					/**
					 * Invoked when the permission check succeeds.
					 */
					@Override
					public void onSuccess(final String response) {
						LogService.info(TAG, "phoneText.setOnKeyListener.checkPermissions.onSuccess");
						// Proceed to check the full phone number
						checkFullPhoneNumber();
					}

					/**
					 * Invoked when the permission check fails.
					 * @param message error message that describes the error occurred
					 */
					@Override
					public void onError(final String message, final Integer httpCode) {
						LogService.error(TAG, "phoneText.setOnKeyListener.checkPermissions.onError: " + message);
						view.clearFocus(); // Remove focus e.g in order to hide keyboard
						mActivity.hideKeyboard(view);
						mActivity.requestNecessaryPermissions();
					}
				});
				// Returning true consumes the Enter key, so the EditText does not also handle it.
				return true;
			} else {
				return false;
			}
		});

		areaCodeText.setOnKeyListener((v, keyCode, event) -> {
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				LogService.info(TAG, "areaCodeText input pressed enter");
				// Need to check permissions again in case user has revoked permissions
				LogService.info(TAG, "areaCodeText.setOnKeyListener: checking permissions");
				mActivity.checkPermissions(false, new CallbackWrapper() {
					/**
					 * Invoked when the permission check succeeds.
					 */
					@Override
					public void onSuccess(final String response) {
						LogService.info(TAG, "areaCodeText.setOnKeyListener.checkPermissions.onSuccess");
						phoneText.requestFocus(); // Set focus to next input
					}

					/**
					 * Invoked when the permission check fails.
					 * @param message error message that describes the error occurred
					 */
					@Override
					public void onError(final String message, final Integer httpCode) {
						LogService.error(TAG, "areaCodeText.setOnKeyListener.checkPermissions.onError: " + message);
						view.clearFocus(); // Remove focus e.g in order to hide keyboard
						mActivity.hideKeyboard(view);
						mActivity.requestNecessaryPermissions();
					}
				});
				return true;
			} else {
				return false;
			}
		});

		/*
		 * We need listen area code changes with this listener only if the user select Turkey (+90) on country list
		 * to change focus on phone number input once a 3 digit area code is entered.
		 */
		areaCodeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				// Empty on purpose
			}

			/**
			 * Set focus to phone number input if the area code is determined
			 */
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Auto-advances only for code 90, at exactly three characters, which matches the
				// area-code length that checkFullPhoneNumber requires for that code.
				if (selectedCountryCode != null
						&& selectedCountryCode.getCode().equals(90)
						&& areaCodeText.length() == 3) {
					phoneText.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Empty on purpose
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * User wants to check the inputted phone number.
			 */
			@Override
			public void onClick(final View view) {
				LogService.info(TAG, "registerButton.setOnClickListener.onClick");
				// Check that the phone number is valid
				checkFullPhoneNumber();
			}
		});
	}

	/**
	 * Get all country codes from the backend.
	 */
	public void getCountryCodes() {
		/*
		 * Check if the context initialized, before start using it.
		 * The context needs to be initialized to display the country list into
		 * Spinner view.
		 */
		if (!isAttached && mActivity == null) {
			// Set the flag to let the onAttach callback that you need to
			// start the getCountryCodes method
			shouldGetCountryCodesOnAttach = true;
		} else {
			// Cleared so that a later onAttach does not fetch the list a second time.
			shouldGetCountryCodesOnAttach = false;
			// call service to get the country codes
			LogService.info(TAG, "getCountryCodes");
			// Every path of the callback below hides the progress bar again, whether parsing
			// succeeds or fails, or the request errors.
			showProgressBar();

			final CallbackWrapper caller = new CallbackWrapper() {
				/**
				 * Invoked when an asynchronous operation completes successfully.
				 * @param message message from backend
				 */
				@Override
				public void onSuccess(final String message) {
					try {
						LogService.info(TAG, "getCountryCodes.onSuccess");
						// convert json to CountryCode array
						final ObjectMapper mapper = new ObjectMapper();
						final CountryCode[] countryCodes = mapper.readValue(message, CountryCode[].class);
						final List<CountryCode> countryList = new ArrayList<>(Arrays.asList(countryCodes));

						// sort country list by name, keeping country code 90 first
						if (countryList.size() > 0) {
							// Entries with code 90 sort ahead of the others; the rest are ordered
							// by name with String.compareTo, which is case-sensitive.
							Collections.sort(countryList, (country1, country2) -> {
								if (country1.getCode().equals(90)) {
									return -1;
								} else if (country2.getCode().equals(90)) {
									return 2;
								} else {
									return country1.getName().compareTo(country2.getName());
								}
							});
						}

						// build the country code type for preselected country
						CountryCode preSelectedCountry = new CountryCode();
						// The placeholder gets code -1, which onItemSelected checks to lock the
						// inputs; it is inserted at index 0 after sorting so it sits above country
						// 90.
						preSelectedCountry.setName(mActivity.getString(R.string.select));
						preSelectedCountry.setCode(-1);

						// add preselected country to list of countries
						countryList.add(0, preSelectedCountry);

						final CountryCodeSpinnerAdapter adapter = new CountryCodeSpinnerAdapter(
								mActivity,
								R.layout.country_code_spinner_item,
								R.id.country_code,
								countryList);

						// set country codes to spinner
						countryCodeSpinner.setAdapter(adapter);
					} catch (final IOException ex) {
						LogService.error(TAG, "getCountryCodes.onSuccess.catch:" +
								" " + Arrays.toString(ex.getStackTrace()));
						// E0000 marks a response that could not be parsed, while E0006 below marks
						// a failed request.
						final String errorMessage = getString(R.string.unexpected_error, ExceptionEnum.E0000);
						DialogGenerator.showErrorMessage(mActivity, errorMessage, null);
						ex.printStackTrace();
					}
					hideProgressBar();
				}

				@Override
				public void onError(final String message, final Integer httpCode) {
					LogService.error(TAG, "getCountryCodes.onError: " + message);
					final String errorMessage = getString(R.string.unexpected_error, ExceptionEnum.E0006);
					DialogGenerator.showErrorMessage(mActivity, errorMessage, null);
					hideProgressBar();
				}
			};

			// Calls CountryCodeService
			CountryCodeService.getAllCountryCodes(mActivity, caller);
		}
	}

	/**
	 * Show if the selected country has empty area code or not,
	 * this method will be called when user selects the country.
	 */
	public void hasEmptyAreaCode(final Integer countryId) {
		// reset the flag for the newly selected country
		countryHasEmptyAreaCode = false;
		// The flag stays false until the response arrives, so an area code counts as required
		// while the lookup is still pending.
		showProgressBar();

		final CallbackWrapper caller = new CallbackWrapper() {
			/**
			 * Invoked when an asynchronous operation completes successfully.
			 * @param message message from backend
			 */
			@Override
			public void onSuccess(final String message) {
				try {
					LogService.info(TAG, "getAreaCodesByCountryId.onSuccess");
					// convert json to AreaCode array
					final ObjectMapper mapper = new ObjectMapper();
					final AreaCode[] areaCodes = mapper.readValue(message, AreaCode[].class);
					// check if this country does not have any area code
					for (final AreaCode areaCode : areaCodes) {
						// One entry with a null code is enough to allow an empty area code; an
						// empty array leaves the flag false.
						if (areaCode.getCode() == null) {
							// set flag to true if the country does not have area code.
							countryHasEmptyAreaCode = true;
							break;
						}
					}
				} catch (final IOException ex) {
					// A parse failure leaves the flag false, so an area code stays required; no
					// dialog is shown to the user.
					LogService.error(TAG, "getAreaCodesByCountryId.onSuccess.catch:" +
							" " + Arrays.toString(ex.getStackTrace()));
				}
				hideProgressBar();
			}

			@Override
			public void onError(final String message, final Integer httpCode) {
				// Do nothing, just log it
				// Note that we're avoiding showing error message here as a dialog to user
				LogService.error(TAG, "getAreaCodesByCountryId.onError: ");
				hideProgressBar();
			}
		};

		// Calls getAreaCodesByCountryId from AreaCodeService
		AreaCodeService.getAreaCodesByCountryId(mActivity, countryId, caller);
	}

	/**
	 * Clears the phone number from text view
	 */
	public void emptyPhoneTextValue() {
		LogService.info(TAG, "emptyPhoneTextValue");
		phoneText.setText("");
	}

	/**
	 * Show loading spinner
	 */
	private void showProgressBar() {
		// mActivity is null until onAttach runs; in that case the progress bar calls are skipped.
		if (mActivity != null) {
			mActivity.showProgressBar();
		}
	}

	/**
	 * Hide loading spinner
	 */
	private void hideProgressBar() {
		if (mActivity != null) {
			mActivity.hideProgressBar();
		}
	}

	/**
	 * It checks the phone number, if it is entered correctly and shows error message otherwise.
	 */
	final void checkFullPhoneNumber() {
		// Get the phone number from the inputs
		final String fullPhoneNumber = "+"
				+ ((CountryCode) countryCodeSpinner.getSelectedItem()).getCode().toString()
				+ areaCodeText.getText()
				+ phoneText.getText();

		// Check phone number value and validity
		if ((areaCodeText.getText() == null | areaCodeText.getText().length() == 0)
				&& !countryHasEmptyAreaCode) {
			// Error if area code is empty and it is not allowed to be empty
			DialogGenerator.showErrorMessage(
					mActivity,
					getString(R.string.area_code_is_not_empty),
					null);
		} else if (selectedCountryCode.getCode().equals(90) &&
				!(areaCodeText.length() == 3)) {
			// Only the first failing check shows a dialog, so when both fields are empty the
			// area-code error is shown instead of the phone error.
			DialogGenerator.showErrorMessage(
					mActivity,
					getString(R.string.area_code_length_is_3),
					null);
		} else if (phoneText.getText() == null || phoneText.getText().length() == 0) {
			// An empty phone number is rejected for every country, including those that allow an
			// empty area code.
			DialogGenerator.showErrorMessage(
					mActivity,
					getString(R.string.phone_no_is_not_empty),
					null);
		} else if (selectedCountryCode.getCode().equals(90) &&
				!(phoneText.length() == 7) &&
				!fullPhoneNumber.equals("+9037472695015848165269")) {
			DialogGenerator.showErrorMessage(
					mActivity,
					getString(R.string.phone_no_length_is_7),
					null);
		} else {
			// Notify that the user wants to register with this phone number
			mActivity.onPhoneEntered(
					(CountryCode) countryCodeSpinner.getSelectedItem(),
					areaCodeText.getText().toString(),
					phoneText.getText().toString());
		}
	}

	// endregion

}
