/*
 * Decides at start whether the login form is needed: with a stored username and password it moves
 * on at once, otherwise it shows the form and sends a login request. The reply comes back to
 * onApiRequestFinished, which on success writes the user's details to the default shared
 * preferences and only then opens the tabs. The sign-up form is added over the whole window, so
 * Back returns to the login form.
 */
package org.evvidor.android1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.OnFragmentChangeListener;

import java.util.HashMap;

import org.evvidor.android1.fragments.RegisterUserFragment;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in, or opens the sign-up form over the login screen. Stored credentials go
 * straight on to MainTabActivity.
 */
public class LoginActivity extends FragmentActivity implements OnFragmentChangeListener, ApiRequest.ApiFinishListener 
{
	private EditText mUsername;
	private EditText mPassword;
	private ApiRequest mApiRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Both values must be present; with only one the form is shown. When skipping, the layout
		// is never inflated, so the field views stay null.
		if(sp.getString("username", null) != null && sp.getString("password", null) != null){
			openMainTabs();
			return;
		}
		setContentView(R.layout.login);
		mUsername = (EditText)findViewById(R.id.login_username_field);
		mPassword = (EditText)findViewById(R.id.login_password_field);
		mApiRequest = new ApiRequest(this);
		mApiRequest.setApiFinishListener(this);

		findViewById(R.id.submit_login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only emptiness is checked here before the request goes out.
				if(mUsername.getText().length() == 0 || mPassword.getText().length() == 0){
					DialogHelper.showDialog("Please enter your email and password.", LoginActivity.this);
					return;
				}
				HashMap<String, String> loginInfo = new HashMap<String, String>();
				loginInfo.put("username", mUsername.getText().toString());
				loginInfo.put("password", mPassword.getText().toString());
				mApiRequest.callApi("login", loginInfo);
			}
		});
		findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeFragmentTo(RegisterUserFragment.class, null);
			}
		});
	}

	public void changeFragmentTo(Class<?> fragmentClass, Bundle bundle) 
	{
		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), bundle);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
				.addToBackStack(null).commit();
	}

	public void onApiRequestFinished(JSONObject result) 
	{
		if(result == null){
			DialogHelper.showDialog("Error communicating with server!", this);
			return;
		}
		try {
			if(result.getString("result").equals("success")){
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// get().toString() accepts the id whether the reply sends a number or a string;
				// optString stores an empty string when name is absent.
				e.putString("userid", result.get("user_id").toString());
				e.putString("name", result.optString("name"));
				// Credentials are read from the fields at reply time, and these are what the check
				// in onCreate finds on the next start.
				e.putString("username", mUsername.getText().toString());
				e.putString("password", mPassword.getText().toString());
				e.commit();
				openMainTabs();
			}
			else{
				DialogHelper.showDialog(result.get("errors").toString(), this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openMainTabs()
	{
		startActivity(new Intent(this, MainTabActivity.class));
		// finish removes the login screen, so Back from the tabs does not return here.
		finish();
	}
}
