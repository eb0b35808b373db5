/*
 * Lets a logged-in user edit their name, email and password and see their scanned UPCs, reusing
 * the registration form of RegisterUserFragment. onActivityCreated rearranges that form's views,
 * fills the fields from default SharedPreferences and wires an Update button and a Logout button.
 * The update request and the scanned-list request both go through the shared mApiRequest and
 * return to onApiRequestFinished, which tells them apart by whether the response carries a "data"
 * array. Logout wipes the preferences and restarts LoginActivity.
 */
package org.evvidor.android1.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.evvidor.android1.LoginActivity;
import org.evvidor.android1.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoFragment extends RegisterUserFragment {
	
	private EvmetoListView mListView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The inherited login button is hidden here, before mLoginButton is repointed at the
		// logout button below.
		mLoginButton.setVisibility(View.GONE);
		getActivity().findViewById(R.id.or_view).setVisibility(View.GONE);
		getActivity().findViewById(R.id.submit_reg_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.login_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.tos_row).setVisibility(View.GONE);
		getActivity().findViewById(R.id.submit_login_btn_row).setVisibility(View.VISIBLE);

		mSubmitButton = (Button) getActivity().findViewById(R.id.submit_update_button);
		mSubmitButton.setText("Update");
		mSubmitButton.setOnClickListener(this);
		
		// From here on mLoginButton refers to the logout button, so the listener set below belongs
		// to logout.
		mLoginButton = (Button) getActivity().findViewById(R.id.logout_button);
		
		getActivity().findViewById(R.id.titlebar).setVisibility(View.GONE);
		mLoginButton.setVisibility(View.VISIBLE);
		mListView = (EvmetoListView) getActivity().findViewById(R.id.user_upc_list);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String name = sp.getString("name", null);
		String username = sp.getString("username", null);
		
		// Missing preference keys leave the fields as the layout set them.
		if (name != null) mName.setText(name);
		if (username != null) mUsername.setText(username);
		
		mLoginButton.setText("Logout");
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UpdateUserInfoFragment.this.logout()) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					// NEW_TASK with CLEAR_TOP sends the user to LoginActivity and clears the
					// activities above it in its task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The list is made visible only once the scanned list has arrived, so while it is GONE
		// each resume requests it again; after a successful load, later resumes skip the request.
		if (mListView.getVisibility() == View.GONE) {
			mApiRequest.callApi("getScannedUpcList", null);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (validateFields()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			//callApi to update user info

			HashMap<String, String> regInfo = new HashMap<String, String>();
			// Sends "-1" as the id when no userid is stored.
			regInfo.put("id", sp.getString("userid", "-1"));
			regInfo.put("name", mName.getText().toString());
			regInfo.put("username", mUsername.getText().toString());

			// An empty password field leaves the password out of the request.
			if (mPassword.getText().length() > 0) {
				regInfo.put("password", mPassword.getText().toString());
			}
			
			// The dialog is kept in mDialog so onApiRequestFinished can dismiss it when the reply
			// comes back.
			mDialog = ProgressDialog.show(getActivity(), "Updating User Info", "Please wait...", true);
			mApiRequest.callApi("updateUserInfo", regInfo);

			
		}
	}
	
	@Override
	protected boolean validateFields() {
		boolean result = true;
		String error = "";	
		
		if (mName.getText().length() == 0) {
			error = error.concat("Please enter a name.\n");
		}
	
		if (mUsername.getText().length() == 0) {
			error = error.concat("Please enter an email.\n");
		}
		
		// Both password fields empty count as matching, which allows an update that keeps the
		// current password.
		if(!mPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
			error = error.concat("Please make sure your passwords match!");
		}
		
		// All failed checks are gathered into one message, so a form with an empty name and
		// mismatched passwords shows both lines in a single dialog.
		if (error.length() > 0) {
			DialogHelper.showDialog(error, getActivity());
			
			result = false;
		}
		
		return result;
	}
	
	@Override
	public void onApiRequestFinished(JSONObject result) {	
		// Dismissed before any branch, so the spinner goes away on error, on failure and on
		// success alike.
		if (mDialog != null) mDialog.dismiss();
		
		if (result == null) {
	        DialogHelper.showDialog("Error communicating with server! Please try again.", getActivity());
		} else {
			try {
				if (result.getString("result").equals("success")) {
					// A "data" array marks the reply to getScannedUpcList; a success reply without
					// it is taken as the reply to updateUserInfo.
					if (result.optJSONArray("data") != null) {
						JSONArray data = result.optJSONArray("data");
						ArrayList<JSONObject> upcList = new ArrayList<JSONObject>();
						for (int i = 0; i < data.length(); i++) {
							upcList.add(data.getJSONObject(i));
						}
						mListView.setVisibility(View.VISIBLE);
						getActivity().findViewById(R.id.scanned_upcs_title).setVisibility(View.VISIBLE);
						mListView.setAdapter(new UpcListAdapter(getActivity(), R.layout.browse_industry_row, upcList));
					} else {
						DialogHelper.showDialog("User Information Updated!", getActivity());
						storeUserInfo(null);
					}
				} else {
			        String errors = "The following errors were reported: \n";
			        
			        // The "errors" value is appended as-is through toString, whatever JSON type it
			        // has.
			        errors = errors.concat(result.get("errors").toString());
					
					
			        DialogHelper.showDialog(errors, getActivity());
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; no dialog is shown.
				e.printStackTrace();
			}
	    }
    }
	
	/**
	 * The named keys are removed first and then every remaining preference is cleared, each in its
	 * own committed edit; the method returns true in every case.
	 */
	public boolean logout() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.edit().remove("username").commit();
		sp.edit().remove("password").commit();
		sp.edit().remove("showHelp").commit();
		sp.edit().clear().commit();
		return true;
	}
	
	/**
	 * Renders each scanned entry, expected in the form {"ScannedUpc": {"upc": ..., "description":
	 * ...}}, as a title and description row.
	 */
	private class UpcListAdapter extends ArrayAdapter<JSONObject> {
        
		private ArrayList<JSONObject> items;
        
        public UpcListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
                // Because getView is overridden without calling super, the resource id passed here
                // is not used to build rows; rows come from lists_row.
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
               
                // A recycled convertView is reused as is; a new row is inflated only when none is
                // offered.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)UpdateUserInfoFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    
                    v = vi.inflate(R.layout.lists_row, null);
            	}
                
               	JSONObject item = items.get(position);
                
            	TextView upc = (TextView) v.findViewById(R.id.lists_row_title);
            	TextView upcDescription = (TextView) v.findViewById(R.id.lists_row_description);
            	         
                try {
					JSONObject scannedUpc = (JSONObject) item.get("ScannedUpc");
					upc.setText(scannedUpc.getString("upc"));
					upcDescription.setText(scannedUpc.getString("description"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

                return v;
        }
	}

}
