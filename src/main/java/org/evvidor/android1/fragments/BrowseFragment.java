/*
 * Lists industries in three titled sections and opens IndustryFragment for a tapped industry.
 * onResume requests "listIndustries" only while the list has no adapter, and shows an empty-state
 * view meanwhile. onApiRequestFinished hides that view and flattens the reply's
 * FeaturedIndustries, RatedIndustries and UnratedIndustries arrays into one list, putting an
 * object holding only "headerTitle" before each section. IndustryAdapter tells headers from
 * industries by that key and inflates a different layout for each. onItemClick ignores headers
 * because they have no "Industry" object.
 */
package org.evvidor.android1.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;
import com.evmeto.utils.ImageLoader;

import java.util.ArrayList;

import org.evvidor.android1.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseFragment extends EvmetoFragment implements ApiRequest.ApiFinishListener, AdapterView.OnItemClickListener
{
	private ListView mListView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		mListView = (ListView)getActivity().findViewById(R.id.browse_industry_listview);
		mListView.setOnItemClickListener(this);
		// mApiRequest is not declared here, so it comes from EvmetoFragment.
		mApiRequest = new ApiRequest(getActivity());
		mApiRequest.setApiFinishListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.browse_industries, container, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The list gets an adapter only after a successful reply, so a list that is already filled
		// is not requested again.
		if(mListView.getAdapter() == null){
			getActivity().findViewById(R.id.browse_industries_empty).setVisibility(View.VISIBLE);
			mApiRequest.callApi("listIndustries", null);
		}
	}
	
	public void onApiRequestFinished(JSONObject result) 
	{
		View emptyView = getActivity().findViewById(R.id.browse_industries_empty);
		// findViewById returns null when the view is not in the activity's current layout, and
		// hiding is skipped then.
		if(emptyView != null){
			emptyView.setVisibility(View.INVISIBLE);
		}
		
		if(result == null){
			DialogHelper.showDialog("There was an error communicating with the server, please try again!", getActivity());
		}
		else{
			try{
				String jsonResult = result.get("result").toString();
				
				if(jsonResult != null && jsonResult.equals("success")){
					JSONObject data = result.getJSONObject("data");
					// An empty data object leaves the list hidden and shows no error.
					if(data.length() != 0){
						ArrayList<JSONObject> industryList = new ArrayList<JSONObject>();
						JSONArray industries = data.getJSONArray("FeaturedIndustries");
						JSONObject headerTitle = new JSONObject();
						headerTitle.put("headerTitle", "Featured Industries");
						// Headers are plain entries in the same list, so positions count them.
						// With 2 featured, 1 rated and 0 unrated industries, the order is header
						// 0, featured 1–2, header 3, rated 4, header 5.
						industryList.add(headerTitle);
						for(int i=0;i<industries.length();i++){
							JSONObject industry = industries.getJSONObject(i);
							industryList.add(industry);
						}
						industries = data.getJSONArray("RatedIndustries");
						headerTitle = new JSONObject();
						headerTitle.put("headerTitle", "Industries with Grades");
						industryList.add(headerTitle);
						for(int i=0;i<industries.length();i++){
							JSONObject industry = industries.getJSONObject(i);
							industryList.add(industry);
						}
						industries = data.getJSONArray("UnratedIndustries");
						headerTitle = new JSONObject();
						headerTitle.put("headerTitle", "Industries without Grades");
						industryList.add(headerTitle);
						for(int i=0;i<industries.length();i++){
							JSONObject industry = industries.getJSONObject(i);
							industryList.add(industry);
						}
						mListView.setVisibility(View.VISIBLE);
						// The list is made visible only here, once its entries are ready.
						mListView.setAdapter(new IndustryAdapter(getActivity(), R.layout.browse_industry_row, industryList));
					}
				}
				else{
					DialogHelper.showDialog("Error when retrieving industries: " + result.get("errors").toString(), getActivity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DialogHelper.showDialog("Error retrieving industries!", getActivity());
			}
		}
	}
	
	private class IndustryAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> items;

        public IndustryAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> objects) {
                super(context, textViewResourceId, objects);
                items = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                JSONObject item = items.get(position);
                JSONObject industry = null;
                JSONObject header = null;
                
                try {
                	// A header entry is detected by its "headerTitle" key. Any other entry must
                	// carry an "Industry" object; if it lacks one, the exception leaves both
                	// header and industry null and convertView is returned as it came.
                	if(item.has("headerTitle")){
                		header = item;
                	}
                	else{
                		industry = (JSONObject) item.get("Industry");
                	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
                if(header != null){
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each header or industry entry gets a freshly inflated view, so a recycled
                    // view of the other layout is never refilled.
                    v = vi.inflate(R.layout.browse_industry_header, null);
                    TextView headerTitle = (TextView)v.findViewById(R.id.browse_header_text);
                    // Only the first header, at position 0, gets the orange section bar; later
                    // headers keep the layout's own background.
                    if(position == 0){
                    	v.setBackgroundResource(R.drawable.orange_sectionbar);
                    }
                	try {
						headerTitle.setText(header.getString("headerTitle"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                else if (industry != null) {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.browse_industry_row, null);
                    TextView industryTitle = (TextView)v.findViewById(R.id.industry_row_title);
                    TextView industryDescription = (TextView) v.findViewById(R.id.industry_row_description);
                    ImageView industryIcon = (ImageView)v.findViewById(R.id.industry_img);
                    try {
                    	// "Brands" sits beside "Industry" in the outer item and is cast to
                    	// Integer. A count of 12 shows as "( 12 brands)".
                    	Integer brands = (Integer)item.get("Brands");
						industryTitle.setText(industry.getString("name"));
						industryDescription.setText("( " + brands.toString() + " brands)");
						// The placeholder is set and the icon URL loaded asynchronously, except
						// when the view's tag already equals that URL.
						if(!industry.getString("icon").equals(industryIcon.getTag())){
							industryIcon.setImageResource(R.drawable.industry_icon_placeholder);
							ImageLoader.setImageAsync(industryIcon, industry.getString("icon"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                return v;
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		JSONObject itemAtPosition = (JSONObject)mListView.getItemAtPosition(position);
		JSONObject jsonObj = null;
		try {
			// Header entries have no "Industry" key, so this throws, jsonObj stays null and the
			// tap does nothing.
			jsonObj = (JSONObject)itemAtPosition.get("Industry");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonObj != null){
			try {
				Bundle args = new Bundle();
				// The id is turned into a string whatever its JSON type, because the target
				// fragment reads it as a string argument.
				args.putString("industry_id", jsonObj.get("id").toString());
				mListener.changeFragmentTo(IndustryFragment.class, args);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
