/*
 * Shows one brand, with its logo or name, and its rated products filtered by industry.
 * onActivityCreated reads "brand_id" (default "1") and an optional "industry_id" from the
 * arguments, then calls loadData, which requests "getBrand" under a progress dialog. This
 * fragment's onApiRequestFinished handles that reply: it fills the name, logo and social handles
 * and builds the industry spinner. Picking a spinner item sets mIndustryId and calls loadProducts,
 * which uses a second request object with its own listener to fetch "getRatingsForBrand" and add
 * one clickable row per rating. Tapping a row opens ProductFragment with the product and brand
 * details.
 */
package org.evvidor.android1.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;
import com.evmeto.utils.GradeCircleHelper;
import com.evmeto.utils.ImageLoader;
import com.evmeto.utils.SpinnerData;

import java.util.ArrayList;
import java.util.HashMap;

import org.evvidor.android1.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandFragment extends EvmetoFragment implements ApiRequest.ApiFinishListener
{
	/**
	 * The brand reply and the ratings replies go to different listeners, so each kind of request
	 * has its own request object.
	 */
	private ApiRequest mBrandApiRequest;
	private ApiRequest mRatingsApiRequest;
	private LinearLayout mProductContainer;
	private TextView mBrandName;
	private Button mHelpUsOutButton;
	private HashMap<String, String> mQueryData;
	private ProgressDialog mDialog;
	private String mBrandId;
	private String mIndustryId;
	private Spinner mIndustrySpinner;
	private ArrayAdapter<SpinnerData> mSpinnerAdapter;
	/**
	 * Stays 0 when no industry id matches mIndustryId, so the spinner then starts on its first
	 * entry.
	 */
	private int mSpinnerInitialPosition;
	/**
	 * These two fields are filled from the brand reply and forwarded to ProductFragment. Until
	 * that reply arrives they are null.
	 */
	private String mBrandFacebook;
	private String mBrandTwitter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		mProductContainer = (LinearLayout)getActivity().findViewById(R.id.brand_products_container);
		mBrandName = (TextView)getActivity().findViewById(R.id.brand_title_1);
		mHelpUsOutButton = (Button)getActivity().findViewById(R.id.brand_help_us_out_button);
		mIndustrySpinner = (Spinner)getActivity().findViewById(R.id.brand_product_spinner);
	
		mBrandApiRequest = new ApiRequest(getActivity());
		mBrandApiRequest.setApiFinishListener(this);
		
		mHelpUsOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.changeFragmentTo(HelpUsOutFragment.class, null);
			}
		});
	
		Bundle data = getArguments();
		
		// The brand id falls back to "1" when there are no arguments or reading them throws.
		if(data != null){
			try{
				mBrandId = data.getString("brand_id");
			}catch(Exception e){
				mBrandId = "1";
			}
		}
		else{
			mBrandId = "1";
		}
		
		// When data is null, the call throws a NullPointerException. It is caught here and leaves
		// mIndustryId null, so no industry filter is sent.
		try{
			mIndustryId = data.getString("industry_id");
		}catch(Exception e){
			mIndustryId = null;
		}
		
		// This must come after mBrandApiRequest is created, because loadData sends through it.
		loadData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.brand_view, container, false);
	}
	
	/**
	 * Builds one spinner entry (name, id) from each element's "Industry" object and remembers
	 * which index matches mIndustryId. For example, with ids "4", "7", "9" and mIndustryId "7",
	 * the spinner starts at position 1.
	 */
	public void industryPicker(JSONArray result)
	{
		if(result.length() != 0){
			// The array is final so the selection listener can index it by position. Its order
			// matches the adapter's order.
			final SpinnerData[] spinnerData;
			spinnerData = new SpinnerData[result.length()];
			for(int i=0;i<result.length();i++){
				try {
					JSONObject industry = result.getJSONObject(i).getJSONObject("Industry");
					spinnerData[i] = new SpinnerData(industry.getString("name"), industry.getString("id"));
					if(mIndustryId != null && mIndustryId.equals(industry.getString("id"))){
						mSpinnerInitialPosition = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mSpinnerAdapter = new ArrayAdapter<SpinnerData>(getActivity(), R.layout.spinner_text_style, spinnerData);
			mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mIndustrySpinner.setAdapter(mSpinnerAdapter);
			mIndustrySpinner.setSelection(mSpinnerInitialPosition);
			mIndustrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SpinnerData d = spinnerData[position];
					// The chosen id is kept so that both loadProducts and any later loadData
					// filter by it.
					mIndustryId = d.value;
					loadProducts();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}
	
	/**
	 * Receives only the "getBrand" replies, because the ratings request uses its own listener. The
	 * dialog is closed before the reply is checked, whatever it holds.
	 */
	public void onApiRequestFinished(JSONObject result) {
		mDialog.dismiss();
		if(result != null){
			try 
			{
				String jsonResult = result.get("result").toString();
				
				if(jsonResult != null && jsonResult.equals("success"))
				{
					JSONObject brandData;
					try {
						brandData = result.getJSONObject("data").getJSONObject("Brand");
					} catch (JSONException e) {
						e.printStackTrace();
						// When the reply has no Brand object, handling stops silently once the
						// dialog is closed.
						return;
					}
					
					if(brandData.length() != 0){
						// If "Industries" is missing, this throws; the outer catch then shows an
						// error dialog.
						JSONArray industries = result.getJSONObject("data").getJSONArray("Industries");
						if(industries.length() != 0){
							industryPicker(industries);
						}
						
						try {
							// The name view is always filled, as the product screen reads the name from
							// it, and made visible only when there is no logo.
							mBrandName.setText(brandData.get("name").toString());
							if(brandData.has("logo") && brandData.getString("logo").length() > 0){
								ImageLoader.setImageAsync((ImageView)getActivity().findViewById(R.id.brand_logo), brandData.getString("logo"));
							}
							else{
								mBrandName.setVisibility(View.VISIBLE);
							}

							// If "facebook" or "twitter" is absent, getString throws into the
							// catch below. The name and logo are already set by then.
							mBrandFacebook = brandData.getString("facebook");
							mBrandTwitter = brandData.getString("twitter");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					DialogHelper.showDialog("Error when retrieving the industry: " + result.get("errors").toString(), getActivity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DialogHelper.showDialog("Error retrieving the industry!", getActivity());
			}
		}
		else{
			DialogHelper.showDialog("Error communicating with server!", getActivity());
		}
	}
	
	/**
	 * Builds a fresh query with brand_id, plus industry_id only once one is known. The dialog is
	 * set before the request starts, so the reply handler has a dialog to dismiss.
	 */
	public void loadData()
	{
		mQueryData = new HashMap<String, String>();
		mQueryData.put("brand_id", mBrandId);
		if(mIndustryId != null){
			mQueryData.put("industry_id", mIndustryId);
		}
		mDialog = ProgressDialog.show(getActivity(), "Retrieving Data", "Please wait...", true);
		mBrandApiRequest.callApi("getBrand", mQueryData);
	}

	/**
	 * Clears the old rows and shows the progress view at once. The ratings request object is
	 * created on the first call and reused afterwards, and each call sends the current brand and
	 * industry ids.
	 */
	public void loadProducts()
	{
		mProductContainer.removeAllViews();
		getActivity().findViewById(R.id.products_retrieval_progress).setVisibility(View.VISIBLE);
		if(mRatingsApiRequest == null){
			mRatingsApiRequest = new ApiRequest(getActivity());
			mRatingsApiRequest.setApiFinishListener(new ApiRequest.ApiFinishListener() {
				public void onApiRequestFinished(JSONObject result) {
					getActivity().findViewById(R.id.products_retrieval_progress).setVisibility(View.INVISIBLE);
					if(result == null){
						DialogHelper.showDialog("Error communicating with server!", getActivity());
						return;
					}
					try {
						JSONArray ratingData = result.getJSONArray("data");
						// Rows are cleared again when the reply arrives, so the rows shown always
						// come from the latest reply handled.
						mProductContainer.removeAllViews();
						if(ratingData.length() != 0){
							// All Rating objects are collected before any row is inflated. If one
							// element lacks "Rating", the catch below drops the whole list and no
							// rows are added.
							ArrayList<JSONObject> ratingList = new ArrayList<JSONObject>();
							for(int i=0;i<ratingData.length();i++){
								JSONObject rating = ratingData.getJSONObject(i).getJSONObject("Rating");
								ratingList.add(rating);
							}
							if(ratingData.length() != 0){
								LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								for(int current=0;current<ratingList.size();current++){
									View view = inflater.inflate(R.layout.product_row, null);
									// The row's data is final so its click listener can read the
									// product id later.
									final JSONObject currentData = ratingList.get(current);
									TextView productName = (TextView)view.findViewById(R.id.product_name);
									TextView productDescription = (TextView)view.findViewById(R.id.product_description);
									TextView productGrade = (TextView)view.findViewById(R.id.product_grade);
									productName.setText(currentData.get("name").toString());
									productDescription.setText(currentData.get("about").toString());
									GradeCircleHelper.setGrade(currentData.getString("score"), productGrade);
									view.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											try {
												Bundle args = new Bundle();
												args.putString("product_id", currentData.get("id").toString());
												args.putString("brand_name", mBrandName.getText().toString());
												args.putString("brand_facebook", mBrandFacebook);
												args.putString("brand_twitter", mBrandTwitter);
												args.putString("brand_id", mBrandId);
												mListener.changeFragmentTo(ProductFragment.class, args);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
									mProductContainer.addView(view);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		mQueryData = new HashMap<String, String>();
		mQueryData.put("brand_id", mBrandId);
		if(mIndustryId != null){
			mQueryData.put("industry_id", mIndustryId);
		}
		mRatingsApiRequest.callApi("getRatingsForBrand", mQueryData);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Listeners are detached so that replies arriving after destruction no longer reach this
		// fragment's views.
		mBrandApiRequest.setApiFinishListener(null);
		// the ratings request only exists once an industry has been selected
		if(mRatingsApiRequest != null){
			mRatingsApiRequest.setApiFinishListener(null);
		}
		mBrandApiRequest = null;
		mRatingsApiRequest = null;
		// Anonymous click listeners hold a reference to this fragment, so each row's listener is
		// cleared.
		for(int i=0;i<mProductContainer.getChildCount();i++){
			mProductContainer.getChildAt(i).setOnClickListener(null);
		}
		mIndustrySpinner.setOnItemSelectedListener(null);
		mHelpUsOutButton.setOnClickListener(null);
		// The brand reply no longer reaches this fragment, so its progress dialog is closed here.
		mDialog.dismiss();
		mProductContainer = null;
		mSpinnerAdapter = null;
		mHelpUsOutButton = null;
	}
}
