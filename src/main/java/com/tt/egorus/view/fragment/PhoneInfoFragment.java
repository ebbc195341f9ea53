/*
 * Shows a full phone number, passed in by the host activity, in a single text view. onCreateView
 * inflates the layout and binds that view, and setPhoneNumber writes the number into it.
 */
package com.tt.egorus.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltaro.assistbox.LogService;
import com.tt.egorus.R;
import com.tt.egorus.view.activity.MainActivity;

public class PhoneInfoFragment extends Fragment {

	// region: Variables

	private static final String TAG = "PhoneInfoFragment";

	private MainActivity mActivity;

	private View view;
	private TextView phoneInfoText;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.mActivity = (MainActivity) context;
		}
	}

	// endregion

	// region: Lifecycle

	/**
	 * This gets called when this fragment is render
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LogService.info(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.view = inflater.inflate(R.layout.fragment_phone_info, container, false);
		phoneInfoText = view.findViewById(R.id.phone_info_text);
		return view;
	}

	// endregion

	// region: Public methods

	public void setPhoneNumber(final String fullPhoneNumber) {
		LogService.info(TAG, "showPhoneNumber"
				+ " fullPhoneNumber: " + fullPhoneNumber);
		// phoneInfoText is bound only in onCreateView, so calling this before the view exists
		// throws a NullPointerException.
		phoneInfoText.setText(fullPhoneNumber);
	}

	// endregion

}
