/*
 * Builds the "more" screen: onCreateView inflates the layout, then onActivityCreated finds seven
 * buttons, sets their labels from string resources and wires each one to a destination. Five
 * buttons open StaticPageActivity with a page_name extra that picks the page: help, about, app,
 * tos or privacy. The support button opens a web address in whatever app handles ACTION_VIEW. The
 * feedback button goes through the two sendEmail overloads, which build a plain-text send intent.
 * The lookups go through getActivity().findViewById, so they need the fragment's view to be
 * attached to the activity already.
 */
package org.evvidor.android1.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;

import org.evvidor.android1.R;
import org.evvidor.android1.StaticPageActivity;

/***
 * Fragment listing the help, about, support, feedback and legal pages
 * 
 */
public class MoreFragment extends EvmetoFragment {
	
	/***
	 * Elements
	 */
	private Button mHelpButton;
	private Button mAboutButton;
	private Button mAppButton;
	private Button mSupportButton;
	private Button mTosButton;
	private Button mPrivacyButton;
	private Button mFeedbackButton;

	/***
	 * onActivityCreated
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/***
		 * Elements
		 */
		mHelpButton = (Button) getActivity().findViewById(R.id.help_button);
		mAboutButton = (Button) getActivity().findViewById(R.id.about_button);
		mSupportButton = (Button) getActivity().findViewById(R.id.support_button);
		mAppButton = (Button) getActivity().findViewById(R.id.app_button);
		mFeedbackButton = (Button) getActivity().findViewById(R.id.feedback_button);
		mTosButton = (Button) getActivity().findViewById(R.id.tos_button);
		mPrivacyButton = (Button) getActivity().findViewById(R.id.privacy_button);

		/***
		 * Texts
		 */
		mHelpButton.setText(R.string.more_activity_help_button);
		mAboutButton.setText(R.string.more_activity_about_button);
		mSupportButton.setText(R.string.more_activity_support_button);
		mAppButton.setText(R.string.more_activity_app_button);
		mFeedbackButton.setText(R.string.more_activity_feedback_button);
		mTosButton.setText(R.string.more_activity_tos_button);
		mPrivacyButton.setText(R.string.more_activity_privacy_button);

		/***
		 * Click events
		 */

		/***
		 * Help
		 */
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent viewPage = new Intent(getActivity(), StaticPageActivity.class);
				// The page_name string is the only thing StaticPageActivity receives, so it alone
				// decides which page opens; the other static-page buttons differ only in this
				// value.
				viewPage.putExtra("page_name", "help");
				
				startActivity(viewPage);
			}
		});

		/***
		 * About
		 */
		mAboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				Intent viewPage = new Intent(getActivity(), StaticPageActivity.class);
				viewPage.putExtra("page_name", "about");
				
				startActivity(viewPage);
			}
		});

		/***
		 * Support
		 */
		mSupportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The page opens in an outside app that handles ACTION_VIEW, so this fragment
				// stays where it was underneath.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/donate"));
				startActivity(browserIntent);
			}
		});

		/***
		 * App
		 */
		mAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent viewPage = new Intent(getActivity(), StaticPageActivity.class);
				viewPage.putExtra("page_name", "app");
				
				startActivity(viewPage);
			}
		});

		/***
		 * Feedback
		 */
		mFeedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The recipient comes from a string resource and the subject is fixed. The body
				// goes through the two-argument overload, which passes null.
				sendEmail(getResources().getString(R.string.more_activity_feedback_email_address), "Feedback");
			}
		});

		/***
		 * Term of Service
		 */
		mTosButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent viewPage = new Intent(getActivity(), StaticPageActivity.class);
				viewPage.putExtra("page_name", "tos");
				
				startActivity(viewPage);
			}
		});

		/***
		 * Privacy Policy
		 */
		mPrivacyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent viewPage = new Intent(getActivity(), StaticPageActivity.class);
				viewPage.putExtra("page_name", "privacy");
				
				startActivity(viewPage);
			}
		});
	}

	/***
	 * On Create View
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself. The lookups in onActivityCreated depend on that attachment.
		return inflater.inflate(R.layout.more_view, container, false);
	}

	/***
	 * sendEmail
	 * 
	 * @param email_address
	 * @param subject
	 */
	private void sendEmail (String email_address, String subject) {
		// Delegates with a null body, so EXTRA_TEXT is put with a null value.
		sendEmail(email_address, subject, null);
	}

	/***
	 * sendEmail
	 * 
	 * @param email_address
	 * @param subject
	 * @param body
	 */
	private void sendEmail (String email_address, String subject, String body) {
		// With ACTION_SEND and type text/plain, any app that accepts plain text can answer, not
		// only mail apps. EXTRA_EMAIL expects a String array, which is why the single address is
		// wrapped in a one-element list.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] aEmailList = { email_address };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		try {
			// When no app handles the intent, startActivity throws ActivityNotFoundException. The
			// catch turns that, or any other exception, into an error dialog instead of a crash.
			getActivity().startActivity(emailIntent);
		} catch (Exception e) {
			DialogHelper.showDialog("Error: not able to start email app", getActivity());
		}
	}
}
