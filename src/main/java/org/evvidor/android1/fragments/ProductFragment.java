/*
 * Shows one rating. onActivityCreated reads the rating id and brand details from the fragment
 * arguments, sends getRating through mApiRequest with this fragment as listener, and opens a
 * progress dialog. When the reply arrives, onApiRequestFinished closes the dialog, fills in the
 * name, description and industry labels, and draws the overall grade and four sub-grades through
 * GradeCircleHelper. Only after that does it make the four grade rows clickable. The brand fields
 * read at start also feed the share menu. mDialog is shared state, closed either by the reply or
 * by onDestroy.
 */
package org.evvidor.android1.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;
import com.evmeto.utils.GradeCircleHelper;

import java.util.HashMap;

import org.evvidor.android1.R;
import org.evvidor.android1.StaticPageActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing a product rating and its grades
 * 
 */
public class ProductFragment extends EvmetoFragment implements
		ApiRequest.ApiFinishListener {

	/**
	 * Data content
	 */
	private ProgressDialog mDialog;
	/**
	 * Sent as rating_id. It falls back to "1" when the fragment has no arguments or reading them
	 * throws.
	 */
	private String mProductId;
	private String mBrandId;
	/**
	 * The brand name and the two handles below are read only by the share menu. Bundle.getString
	 * leaves them null when a key is absent.
	 */
	private String mBrandName;
	private String mBrandFacebook;
	private String mBrandTwitter;

	// grades
	private TextView mProductRateGlobalRate;
	private TextView mProductRate1Rate;
	private TextView mProductRate2Rate;
	private TextView mProductRate3Rate;
	private TextView mProductRate4Rate;
	/**
	 * Grade rows. This code gives them click listeners only after a successful reply with a full
	 * score breakdown.
	 */
	private RelativeLayout mProductRate1;
	private RelativeLayout mProductRate2;
	private RelativeLayout mProductRate3;
	private RelativeLayout mProductRate4;

	// others
	private TextView mProductName;
	private TextView mProductDescription;
	/**
	 * Gets one inflated label per industry in the reply. It is never cleared here, so labels are
	 * only ever appended.
	 */
	private LinearLayout mProductIndustryContainerLinearLayout;

	/**
	 * onActivityCreated
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Elements
		 */
		mProductName = (TextView) getActivity().findViewById(
				R.id.product_view_product_name);
		mProductDescription = (TextView) getActivity().findViewById(
				R.id.product_view_product_description);
		mProductIndustryContainerLinearLayout = (LinearLayout) getActivity()
				.findViewById(R.id.product_industry_list_section);
		mProductRateGlobalRate = (TextView) getActivity().findViewById(
				R.id.product_rate_global_rate);
		mProductRate1Rate = (TextView) getActivity().findViewById(
				R.id.product_rate_1_rate);
		mProductRate2Rate = (TextView) getActivity().findViewById(
				R.id.product_rate_2_rate);
		mProductRate3Rate = (TextView) getActivity().findViewById(
				R.id.product_rate_3_rate);
		mProductRate4Rate = (TextView) getActivity().findViewById(
				R.id.product_rate_4_rate);
		mProductRate1 = (RelativeLayout) getActivity().findViewById(
				R.id.product_rate_1);
		mProductRate2 = (RelativeLayout) getActivity().findViewById(
				R.id.product_rate_2);
		mProductRate3 = (RelativeLayout) getActivity().findViewById(
				R.id.product_rate_3);
		mProductRate4 = (RelativeLayout) getActivity().findViewById(
				R.id.product_rate_4);

		/**
		 * Request the rating
		 */
		// get a new connection
		mApiRequest = new ApiRequest(getActivity());
		mApiRequest.setApiFinishListener(this);

		Bundle data = getArguments();
		if (data != null) {
			// If reading any key throws, only the id is reset to "1". Brand fields already read
			// keep their values.
			try {
				mProductId = data.getString("product_id");
				mBrandId = data.getString("brand_id");
				mBrandName = data.getString("brand_name");
				mBrandFacebook = data.getString("brand_facebook");
				mBrandTwitter = data.getString("brand_twitter");
			} catch (Exception e) {
				mProductId = "1";
			}
		} else {
			mProductId = "1";
		}

		// Both parameters go into the query, including brand_id when it is null.
		HashMap<String, String> queryData = new HashMap<String, String>();
		queryData.put("rating_id", mProductId);
		queryData.put("brand_id", mBrandId);
		mApiRequest.callApi("getRating", queryData);

		// Indeterminate dialog with no cancel argument, so the user cannot cancel it. It stays
		// until onApiRequestFinished or onDestroy dismisses it.
		mDialog = ProgressDialog.show(ProductFragment.this.getActivity(),
				"Retrieving Product Data", "Please wait...", true);

		// Without this call, onCreateOptionsMenu would not be called and the share items would not
		// appear.
		setHasOptionsMenu(true);
	}

	/**
	 * On Create View
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_view, container, false);
	}

	/**
	 * API
	 */
	@Override
	public void onApiRequestFinished(JSONObject result) {
		// The dismiss comes first, so every reply closes the dialog. A null result then ends the
		// method with nothing else shown.
		mDialog.dismiss();

		if (result != null) {

			/**
			 * check result
			 */
			try {
				// If the result key is missing, this throws JSONException and the outer catch
				// shows a generic error dialog.
				String jsonResult = result.get("result").toString();

				if (jsonResult != null && jsonResult.equals("success")) {

					/**
					 * basic info
					 */
					try {
						// Name and description sit in their own try block. A missing
						// data.rating_info.Rating object or field leaves those views unchanged but
						// does not stop the sections below.
						JSONObject rating_info = result
								.getJSONObject("data").getJSONObject(
										"rating_info");
						JSONObject ratingData = rating_info
								.getJSONObject("Rating");

						mProductName.setText(ratingData.get("name")
								.toString());
						mProductDescription.setText(ratingData.get("about")
								.toString());

					} catch (Exception e) {
					}
					/**
					 * industry value
					 */
					try {
						// Reads data.rating_info.Industry, an array of objects that each have a
						// name. For example, a name of "food" becomes a label reading FOOD. If one
						// entry fails, the labels already added stay.
						JSONObject productInfo = result.getJSONObject(
								"data").getJSONObject("rating_info");
						JSONArray industryData = productInfo
								.getJSONArray("Industry");

						// adding industries
						LayoutInflater inflater = (LayoutInflater) getActivity()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						for (int current = 0; current < industryData
								.length(); current++) {
							// Inflated with a null parent, so the label root's layout parameters
							// are not applied before addView gives it the container's defaults.
							View view = inflater.inflate(
									R.layout.product_industry_label, null);
							JSONObject industry = (JSONObject) industryData
									.get(current);
							TextView productIndustryTextView = (TextView) view
									.findViewById(R.id.product_industry_text_view);
							productIndustryTextView.setText(industry.get(
									"name").toString()
									.toUpperCase());
							mProductIndustryContainerLinearLayout
									.addView(view);
						}

					} catch (Exception e) {
					}

					/**
					 * grades
					 */
					// global grade
					JSONObject ratingScore = result.getJSONObject("data")
							.getJSONObject("rating_score");
					// The grade lookups have no inner try. A missing rating_score or missing field
					// jumps straight to the JSONException catch, so no row listeners are set.
					String grade = ratingScore.getString("overall_final_score");
					GradeCircleHelper.setLargeGrade(grade, mProductRateGlobalRate);

					/**
					 * grades
					 */
					JSONArray breakdown = ratingScore
							.getJSONArray("score_breakdown");
					// score_breakdown needs at least four entries; indexes 0 to 3 map in order to
					// rows 1 to 4. With only three entries, rows 1 to 3 are drawn, then index 3
					// throws and the error dialog appears.
					grade = breakdown.getJSONObject(0).getString("score");
					GradeCircleHelper.setGrade(grade, mProductRate1Rate);
					grade = breakdown.getJSONObject(1).getString("score");
					GradeCircleHelper.setGrade(grade, mProductRate2Rate);
					grade = breakdown.getJSONObject(2).getString("score");
					GradeCircleHelper.setGrade(grade, mProductRate3Rate);
					grade = breakdown.getJSONObject(3).getString("score");
					GradeCircleHelper.setGrade(grade, mProductRate4Rate);

					/**
					 * actions on grades
					 */
					mProductRate1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each row opens the page sub_score_N whose number matches the row's
							// position in score_breakdown.
							Intent viewInfo = new Intent(getActivity(),
									StaticPageActivity.class);
							viewInfo.putExtra("page_name", "sub_score_1");
							startActivity(viewInfo);
						}
					});
					mProductRate2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent viewInfo = new Intent(getActivity(),
									StaticPageActivity.class);
							viewInfo.putExtra("page_name", "sub_score_2");
							startActivity(viewInfo);
						}
					});
					mProductRate3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent viewInfo = new Intent(getActivity(),
									StaticPageActivity.class);
							viewInfo.putExtra("page_name", "sub_score_3");
							startActivity(viewInfo);
						}
					});
					mProductRate4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent viewInfo = new Intent(getActivity(),
									StaticPageActivity.class);
							viewInfo.putExtra("page_name", "sub_score_4");
							startActivity(viewInfo);
						}
					});

				} else {
					// Any result other than success shows the server's errors value. If errors is
					// missing, this throws and lands in the catch below.
					String errors = "Error when retrieving the industry: "
							+ result.get("errors").toString();
					DialogHelper.showDialog(errors, getActivity());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				DialogHelper.showDialog(
						"Error while retrieving the product!", getActivity());
			}
		}
	}

	/**
	 * The rating reply no longer reaches this fragment once it is destroyed, so its progress
	 * dialog is closed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mDialog is assigned only once onActivityCreated has sent the request, so it can still be
		// null here.
		if (mDialog != null)
			mDialog.dismiss();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the two share items, which onOptionsItemSelected handles.
		inflater.inflate(R.menu.share_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		case R.id.facebook_share:
			// Title and summary are encoded separately and passed as the sharer's query
			// parameters. Java string concatenation writes a null brand name as "null".
			String title = "Check out " + mBrandName + " on Facebook";
			String summary = "Look up " + mBrandName + " on Facebook: "
					+ mBrandFacebook
					+ " , and read their scorecard on scorecards.example";
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/sharer.php?s=100&p[title]="
							+ Uri.encode(title)
							+ "&p[summary]="
							+ Uri.encode(summary)
							+ "&p[url]=http://www.scorecards.example"));
			startActivity(browserIntent);
			handled = true;
			break;

		case R.id.twitter_share:
			// The whole message travels as a single text parameter. Uri.encode escapes its spaces,
			// colons and commas so the message stays one query value.
			String text = "Check out " + mBrandName + " on Twitter: "
					+ mBrandTwitter + ", and read their scorecard on http://scorecards.example";
			browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://twitter.com/share?text=" + Uri.encode(text)));
			startActivity(browserIntent);
			handled = true;
			break;

		default:
			// Other items go to the superclass, and its return value tells the host whether the
			// item was used.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

}
