/*
 * Collects a name, an email, a password typed twice and terms acceptance, then registers through
 * the API. onActivityCreated finds the form views in the host activity, wires the login and policy
 * links, sets this fragment as the submit listener and creates mApiRequest with itself as reply
 * listener. onClick validates the form, shows a progress dialog and calls register.
 * onApiRequestFinished closes that dialog. On success it saves the details to the default shared
 * preferences, opens MainTabActivity and finishes the current activity.
 */
package org.evvidor.android1.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;

import java.util.HashMap;

import org.evvidor.android1.MainTabActivity;
import org.evvidor.android1.R;
import org.evvidor.android1.StaticPageActivity;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Fragment for registering a new user
 * 
 */
public class RegisterUserFragment extends EvmetoFragment implements
		View.OnClickListener, ApiRequest.ApiFinishListener {

	/***
	 * Elements
	 */
	protected EditText mName;
	protected EditText mUsername;
	protected EditText mPassword;
	protected EditText mRepeatPassword;
	protected Button mSubmitButton;
	protected Button mLoginButton;
	protected CheckBox mTosCheckBox;
	protected TextView mTosLink;
	protected TextView mTosLink2;
	protected TextView mPrivacyLink;

	/***
	 * Data content
	 */
	protected ProgressDialog mDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/***
		 * Set elements
		 */
		mName = (EditText) getActivity().findViewById(R.id.name_field);
		mUsername = (EditText) getActivity().findViewById(R.id.username_field);
		mPassword = (EditText) getActivity().findViewById(R.id.password_field);
		mRepeatPassword = (EditText) getActivity().findViewById(
				R.id.password_repeat_field);
		mSubmitButton = (Button) getActivity().findViewById(
				R.id.submit_reg_button);
		mLoginButton = (Button) getActivity().findViewById(R.id.login_button);
		mTosLink = (TextView) getActivity().findViewById(R.id.tos_link);
		mTosLink2 = (TextView) getActivity().findViewById(R.id.tos_link2);
		mTosCheckBox = (CheckBox) getActivity().findViewById(R.id.tos_checkbox);
		mPrivacyLink = (TextView) getActivity().findViewById(
				R.id.privacy_policy_link);

		/***
		 * Buttons events
		 */
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes back through the activity's back handling; it does not start a login screen
				// itself.
				getActivity().onBackPressed();
			}
		});

		mTosLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), StaticPageActivity.class);
				i.putExtra("page_name", "tos");
				getActivity().startActivity(i);
			}
		});

		mTosLink2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), StaticPageActivity.class);
				i.putExtra("page_name", "tos");
				getActivity().startActivity(i);
			}
		});

		mPrivacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), StaticPageActivity.class);
				i.putExtra("page_name", "policy");
				getActivity().startActivity(i);
			}
		});
		
		/***
		 * Submit button
		 */
		mSubmitButton.setOnClickListener(this);

		// get a new connection
		mApiRequest = new ApiRequest(getActivity());
		// Registered before any request is sent; only onClick calls callApi, and that happens
		// after this setup.
		mApiRequest.setApiFinishListener(this);
	}

	/***
	 * On Create View
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.register_user_fragment, container,
				false);
	}

	/***
	 * Submit the registration
	 */
	@Override
	public void onClick(View v) {
		// Nothing is sent when validation fails; validateFields has already shown its dialog in
		// that case.
		if (validateFields()) {
			HashMap<String, String> regInfo = new HashMap<String, String>();

			regInfo.put("name", mName.getText().toString());
			regInfo.put("username", mUsername.getText().toString());
			// The repeat-password field is only compared during validation and is never sent.
			regInfo.put("password", mPassword.getText().toString());

			// The dialog is shown right before callApi, so onApiRequestFinished finds mDialog set
			// for this submission.
			mDialog = ProgressDialog.show(RegisterUserFragment.this
					.getActivity(), "Registering User", "Please wait...", true);

			mApiRequest.callApi("register", regInfo);
		}
	}

	/***
	 * Returns true if all validations are met, otherwise shows the errors
	 * 
	 * @return
	 */
	protected boolean validateFields() {
		// Each failing check adds its line to one message, so all problems appear in a single
		// dialog. For example, an empty name plus an unchecked box gives the name line followed by
		// the terms line.
		String error = "";

		if (mName.getText().length() == 0) {
			error = error.concat("Please enter a name.\n");
		}

		if (mUsername.getText().length() == 0) {
			error = error.concat("Please enter an email.\n");
		}

		// The match check runs only when a password was entered; an empty password reports that
		// instead.
		if (mPassword.getText().length() == 0) {
			error = error.concat("Please enter a password.");
		} else if (!mPassword.getText().toString()
				.equals(mRepeatPassword.getText().toString())) {
			error = error.concat("Please make sure your passwords match!");
		}

		if (!mTosCheckBox.isChecked()) {
			error = error.concat("Please check our terms of service.\n");
		}

		if (error.length() > 0) {
			DialogHelper.showDialog(error, getActivity());
			return false;
		}

		return true;
	}

	/***
	 * Store the last login data in the preferences
	 */
	protected void storeUserInfo(String userId) {
		// userid is written only when one is given. The password is written only when the field is
		// not empty; otherwise any value stored earlier stays.
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();

		if (userId != null) {
			e.putString("userid", userId);
		}
		e.putString("name", mName.getText().toString());
		e.putString("username", mUsername.getText().toString());
		if (mPassword.getText().length() > 0) {
			e.putString("password", mPassword.getText().toString());
		}

		// commit changes
		e.commit();
	}

	/***
	 * API
	 */
	@Override
	public void onApiRequestFinished(JSONObject result) {
		// Dismissed first, so the dialog closes on every outcome. This relies on onClick having
		// set mDialog.
		mDialog.dismiss();

		if (result == null) {
			DialogHelper.showDialog(
					"Error communicating with server! Please try again.",
					getActivity());
			return;
		}

		try {
			// If result is missing, or user_id is missing on success, a JSONException is thrown.
			// The catch below only prints it, so nothing appears on screen.
			if (result.get("result").toString().equals("success")) {
				// get user id
				String userId = result.get("user_id").toString();
				// Saved before leaving, while the form fields still hold what was sent.
				storeUserInfo(userId);

				Toast.makeText(getActivity(), "Registration Success!",
						Toast.LENGTH_SHORT).show();

				// go main activity
				Intent i = new Intent(getActivity(), MainTabActivity.class);
				// The main screen starts first, then finish removes the registration screen, so
				// pressing back does not return to it.
				startActivity(i);

				// finishes the current activity
				getActivity().finish();
			} else {
				String errors = "The following errors were reported: \n";
				errors = errors.concat(result.get("errors").toString());

				DialogHelper.showDialog(errors, getActivity());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
