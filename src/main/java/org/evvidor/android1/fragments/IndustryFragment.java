/*
 * Shows one industry: its name, icon, the first line of its description, an optional focus
 * article, a sortable list of rated brands, and its RSS news. onActivityCreated binds the views
 * and sends "getIndustry" for the industry id taken from the arguments. onApiRequestFinished fills
 * the page from the reply and builds the brand adapter and sort spinner, and only then starts the
 * RSS pull, so onRSSPullFinished can see how many brands were loaded. Tapping a brand hands its id
 * and the industry id to BrandFragment through mListener, and the RSS "more" button opens the full
 * feed. mRatingList is the single list that the adapter displays and that the sort spinner
 * reorders in place.
 */
package org.evvidor.android1.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;
import com.evmeto.utils.EvmetoFragment;
import com.evmeto.utils.GradeCircleHelper;
import com.evmeto.utils.ImageLoader;
import com.evmeto.utils.RSSPuller;
import com.evmeto.utils.RssFeedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.evvidor.android1.IndustryNewsItemActivity;
import org.evvidor.android1.R;
import org.evvidor.android1.RssFeedActivity;
import org.evvidor.android1.StaticPageActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustryFragment extends EvmetoFragment implements
        ApiRequest.ApiFinishListener, RSSPuller.RSSPullerListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "IndustryFragment";

    /**
     * Opened in onActivityCreated for the getIndustry request, then dismissed in
     * onApiRequestFinished and again in onDestroy.
     */
    private ProgressDialog mDialog;

    private ImageView mIndustryImage;
    private ListView mBrandList;
    private Spinner mSortSpinner;
    private ArrayAdapter<String> mSortSpinnerAdapter;
    private TextView mIndustryName;
    private TextView mIndustryDescription;
    /**
     * Fetches the feed named by the industry's "rss_feed" field; its listener is cleared in
     * onDestroy.
     */
    private RSSPuller mRssPuller;
    private LinearLayout mRssContainerLinearLayout;
    private RelativeLayout mRssShowMoreButton;

    private BrandAdapter mRatingAdapter;
    /**
     * Request parameters for getIndustry; only "industry_id" is set.
     */
    private HashMap<String, String> mQueryData;
    /**
     * Feed address kept from the industry reply so the "more" button can pass it to
     * RssFeedActivity.
     */
    private String mRssFeedUrl;
    /**
     * Passed on to BrandFragment together with the tapped brand's id.
     */
    private String mIndustryId;
    private boolean mNameAscending = false;
    private boolean mGradeAscending = true;

    /**
     * Backs mRatingAdapter directly, so clearing, refilling or sorting it and then calling
     * notifyDataSetChanged changes what the list shows. Being final, it stays the same list the
     * adapter and the comparators work on.
     */
    final ArrayList<JSONObject> mRatingList = new ArrayList<JSONObject>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRssContainerLinearLayout = (LinearLayout) getActivity()
                .findViewById(R.id.industry_rss_feed_container);
        mIndustryImage = (ImageView) getActivity().findViewById(
                R.id.industry_image);
        mIndustryName = (TextView) getActivity().findViewById(
                R.id.industry_name);
        mIndustryDescription = (TextView) getActivity().findViewById(
                R.id.industry_description);
        mRssShowMoreButton = (RelativeLayout) getActivity().findViewById(
                R.id.industry_rss_more_button);

        mApiRequest = new ApiRequest(getActivity());
        mApiRequest.setApiFinishListener(this);

        mRssPuller = new RSSPuller(getActivity());
        mRssPuller.setRSSPullerListener(this);

        mBrandList = (ListView) getActivity().findViewById(
                R.id.industry_rating_list);
        mSortSpinner = (Spinner) getActivity().findViewById(R.id.sort_spinner);

        // Used only when no arguments bundle is present; when there is a bundle, its "industry_id"
        // value replaces this.
        String industry_id = "1";
        Bundle data = getArguments();
        if (data != null) {
            try {
                industry_id = data.getString("industry_id");
            } catch (Exception ex) {
            }
        }
        mIndustryId = industry_id;

        // Call getIndustry API
        mQueryData = new HashMap<String, String>();
        mQueryData.put("industry_id", industry_id);
        // The reply arrives in onApiRequestFinished, which dismisses the dialog shown next.
        mApiRequest.callApi("getIndustry", mQueryData);
        mDialog = ProgressDialog.show(getActivity(),
                "Retrieving Industry Data", "Please wait...", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.industry_view, container, false);
    }

    @Override
    public void onRSSPullFinished(ArrayList<RssFeedObject> result) {
        // The pull can finish after the fragment has left its activity, and then there are no
        // views to update.
        if(getActivity()==null)
                return;
        // Hides the feed progress view that onApiRequestFinished made visible when it started the
        // pull.
        View v = getActivity().findViewById(R.id.industry_rss_feed_progress);
        if (v!=null)
            v.setVisibility(View.GONE);

        if (result != null) {
            // The "more" button works only once a feed has loaded; a null result leaves it without
            // a listener and leaves the container unchanged.
            mRssShowMoreButton.setOnClickListener(this);

            int limit = 0;

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inline rows appear only when the industry has no brands. With 0 brands and 8 feed
            // items, limit is 8 and eight divider-plus-row pairs are added. With any brands, limit
            // stays 0 and the loop adds nothing, so the container is only emptied.
            switch (mBrandList.getCount()) {
            case 0:
                // no brands, show all RSS feeds
                limit = result.size();
                break;
            default:
                // brand list is present, show no RSS feed
                break;
            }

            // Clears rows from an earlier pull so entries are not duplicated.
            mRssContainerLinearLayout.removeAllViews();

            for (int current = 0; current < limit; current++) {
                View divider = inflater.inflate(R.layout.list_divider, null);
                View view = inflater.inflate(R.layout.rss_row, null);

                // Held as final for the click listener below, which opens this item's link.
                final RssFeedObject rssFeed = result.get(current);

                TextView rssFeedTitle = (TextView) view
                        .findViewById(R.id.rss_feed_title);
                TextView rssFeedDescription = (TextView) view
                        .findViewById(R.id.rss_feed_description);

                rssFeedTitle.setText(rssFeed.getTitle());
                rssFeedDescription.setText(rssFeed.getDescription());
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent viewWebItem = new Intent(getActivity(),
                                IndustryNewsItemActivity.class);
                        // The link goes through Uri.parse and back to a string, and is passed
                        // under the "uri" extra.
                        viewWebItem.putExtra("uri",
                                Uri.parse(rssFeed.getLink()).toString());
                        Log.d(TAG,
                                "getLinks in industryFragment " + rssFeed.getLink());
                        startActivity(viewWebItem);

                    }
                });

                mRssContainerLinearLayout.addView(divider);
                mRssContainerLinearLayout.addView(view);

            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only the "more" button registers this fragment as its click listener, so a click here
        // always opens the complete feed for mRssFeedUrl.
        Intent viewAllRss = new Intent(getActivity(), RssFeedActivity.class);
        viewAllRss.putExtra("rss_url", mRssFeedUrl);
        startActivity(viewAllRss);
    }

    /**
     * Returns the text up to the first newline, so "Short intro\nLong body" gives "Short intro".
     * Leading newlines are skipped, and a string with nothing else in it, such as "" or "\n\n", is
     * returned unchanged.
     */
    private String shorten(String longString) {
        StringTokenizer tokenizer = new StringTokenizer(longString, "\n");
        return tokenizer.hasMoreTokens() ? tokenizer.nextToken() : longString;
    }

    /**
     * Makes the sort label and spinner visible and wires each of the four choices, by position, to
     * an in-place sort of mRatingList followed by a refresh of the list.
     */
    private void initializeSpinner() {
        getActivity().findViewById(R.id.sort_text).setVisibility(View.VISIBLE);
        mSortSpinner.setVisibility(View.VISIBLE);
        // The order of these labels must match the case numbers in onItemSelected: positions 0 and
        // 1 sort by "average_score", and 2 and 3 by "name".
        String[] items = new String[] { "Grades Descending",
                "Grades Ascending", "Names Descending", "Names Ascending" };

        mSortSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_text_style, items);
        mSortSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortSpinner.setAdapter(mSortSpinnerAdapter);
        mSortSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int pos, long id) {
                        switch (pos) {
                        case 0:
                            // Grades descending: the score comparison is negated, so "3.5" against
                            // "2.0" gives 1 and then -1, placing 3.5 first. If either object lacks
                            // "average_score", the JSONException leaves result at 0 and the pair
                            // counts as equal.
                            Collections.sort(mRatingList,
                                    new Comparator<JSONObject>() {

                                        @Override
                                        public int compare(JSONObject o1,
                                                JSONObject o2) {
                                            int result = 0;
                                            Double member1 = 0.0, member2 = 0.0;
                                            try {
                                                member1 = Double.parseDouble(o1
                                                        .getString("average_score"));
                                                member2 = Double.parseDouble(o2
                                                        .getString("average_score"));
                                                result = member1
                                                        .compareTo(member2);
                                                result = result * -1;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return result;
                                        }
                                    });
                            break;
                        case 1:
                            // Grades ascending: the same parsing without the negation, so "2.0"
                            // sorts before "3.5".
                            Collections.sort(mRatingList,
                                    new Comparator<JSONObject>() {

                                        @Override
                                        public int compare(JSONObject o1,
                                                JSONObject o2) {
                                            int result = 0;
                                            Double member1 = 0.0, member2 = 0.0;
                                            try {
                                                member1 = Double.parseDouble(o1
                                                        .getString("average_score"));
                                                member2 = Double.parseDouble(o2
                                                        .getString("average_score"));
                                                result = member1
                                                        .compareTo(member2);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            return result;
                                        }
                                    });
                            break;
                        case 2:
                            // Descending name: the case-insensitive comparison negated, so
                            // "Banana" sorts before "apple".
                            Collections.sort(mRatingList,
                                    new Comparator<JSONObject>() {

                                        @Override
                                        public int compare(JSONObject o1,
                                                JSONObject o2) {
                                            int result = 0;
                                            try {
                                                // A brand without "name" leaves result at 0, so that
                                                // pair counts as equal.
                                                String member1 = o1
                                                        .getString("name");
                                                String member2 = o2
                                                        .getString("name");
                                                result = member1
                                                        .compareToIgnoreCase(member2);
                                                result = result * -1;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            return result;
                                        }
                                    });
                            break;
                        case 3:
                            // Ascending name: plain case-insensitive order, so "apple" sorts
                            // before "Banana".
                            Collections.sort(mRatingList,
                                    new Comparator<JSONObject>() {

                                        @Override
                                        public int compare(JSONObject o1,
                                                JSONObject o2) {
                                            int result = 0;
                                            try {
                                                String member1 = o1
                                                        .getString("name");
                                                String member2 = o2
                                                        .getString("name");
                                                result = member1
                                                        .compareToIgnoreCase(member2);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            return result;
                                        }
                                    });
                            break;
                        }
                        ((BrandAdapter) mBrandList.getAdapter())
                                .notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
    }

    @Override
    public void onApiRequestFinished(JSONObject result) {
        // Dismissed before anything else, so the dialog closes on every outcome, including a null
        // reply or a parse error.
        mDialog.dismiss();

        if (result == null) {
            DialogHelper.showDialog(
                    "Error retrieving the industry!", getActivity());
            return;
        }

        try {
            // Read with get, so a reply without "result" throws a JSONException and reaches the
            // catch below, which shows the generic error.
            String jsonResult = result.get("result").toString();

            if (jsonResult != null && jsonResult.equals("success")) {
                JSONObject data = result.getJSONObject("data").getJSONObject(
                        "Industry");

                // An empty "Industry" object leaves the whole page unfilled: no brands, no sort
                // spinner and no feed pull.
                if (data.length() != 0) {
                    final Intent intent;
                    // Opened when the header section is tapped; it receives the full description
                    // here and the title only at tap time.
                    intent = new Intent(getActivity(), StaticPageActivity.class);

                    // The focus section stays hidden unless "focus_title" is present, non-null and
                    // non-empty; each of its views is looked up and null-checked before use.
                    if (!data.isNull("focus_title")
                            && data.getString("focus_title").length() > 0) {

                        if (getActivity().findViewById(R.id.industry_focus_button) != null)
                            getActivity()
                                    .findViewById(R.id.industry_focus_button)
                                    .setVisibility(View.VISIBLE);
                        if (getActivity()
                                .findViewById(R.id.industry_focus_header) != null)
                            getActivity()
                                    .findViewById(R.id.industry_focus_header)
                                    .setVisibility(View.VISIBLE);
                        if (getActivity()
                                .findViewById(R.id.industry_focus_title) != null)
                            ((TextView) getActivity().findViewById(
                                    R.id.industry_focus_title)).setText(data
                                    .get("focus_title").toString());

                        final Intent i = new Intent(getActivity(),
                                StaticPageActivity.class);
                        // Carries the focus title and text to StaticPageActivity; unlike the
                        // header intent, both extras are fixed now.
                        i.putExtra("title", data.get("focus_title").toString());
                        i.putExtra("text", data.get("focus_text").toString());

                        if (getActivity().findViewById(R.id.industry_focus_button) != null)
                            getActivity()
                                    .findViewById(R.id.industry_focus_button)
                                    .setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    startActivity(i);
                                                }
                                            });
                    }

                    mIndustryName.setText(data.get("name").toString());
                    // Only the first line of the description appears on the page; the full text
                    // goes into the header intent on the next line.
                    mIndustryDescription.setText(shorten(data.get(
                            "description").toString()));
                    intent.putExtra("text", data.getString("description"));

                    View header = getActivity().findViewById(
                            R.id.industry_image_description_section);
                    header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The title is read from mIndustryName at tap time; it holds the
                            // industry name set above.
                            intent.putExtra("title",
                                    mIndustryName.getText());
                            startActivity(intent);
                        }
                    });

                    ImageLoader.setImageAsync(mIndustryImage,
                            data.getString("icon"));

                    // "Brand" is read from "data" alongside "Industry", not from inside it.
                    JSONArray brandList = result.getJSONObject("data")
                            .getJSONArray("Brand");

                    // hide brand section container if no data found
                    if (brandList.length() == 0) {
                        if (getActivity().findViewById(R.id.brands_container) != null)
                            getActivity().findViewById(R.id.brands_container)
                                    .setVisibility(View.GONE);
                    } else
                        // make sure the brand section container is visible
                        if (getActivity().findViewById(
                                R.id.brands_container) != null)
                            getActivity().findViewById(R.id.brands_container)
                                    .setVisibility(View.VISIBLE);

                    // Cleared before refilling because the same list stays bound to the adapter
                    // across replies.
                    mRatingList.clear();
                    for (int i = 0; i < brandList.length(); i++)
                        mRatingList.add(brandList.getJSONObject(i));

                    // A new adapter over the same list; onItemClick reads the brand objects back
                    // through mBrandList.getItemAtPosition.
                    mRatingAdapter = new BrandAdapter(getActivity(),
                            R.layout.brand_row, mRatingList);
                    mBrandList.setAdapter(mRatingAdapter);
                    mBrandList.setVisibility(View.VISIBLE);
                    mBrandList.setOnItemClickListener(this);
                    // Called even when there are no brands, so the sort controls also appear above
                    // an empty list.
                    initializeSpinner();

                    getActivity().findViewById(R.id.industry_rss_feed_progress)
                            .setVisibility(View.VISIBLE);
                    // The brand adapter is already set above when this pull starts, so the brand
                    // count checked in onRSSPullFinished reflects this reply; the stored address
                    // is what the "more" button later opens.
                    mRssFeedUrl = data.get("rss_feed").toString();
                    mRssPuller.pullRSS(mRssFeedUrl, 0);
                }
            } else {
                // A non-success reply shows the server's "errors" text, and the page stays
                // unfilled.
                DialogHelper
                        .showDialog(
                                "Error when retrieving the industry: "
                                        + result.get("errors").toString(),
                                getActivity());
            }
        } catch (JSONException e) {
            // A missing key anywhere above, such as "name" or "icon", ends up here; views already
            // set before the failing key keep their new values.
            e.printStackTrace();
            DialogHelper.showDialog("Error retrieving the industry!",
                    getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Removes this fragment as the RSS listener and then drops the puller reference.
        if(mRssPuller != null)
        mRssPuller.setRSSPullerListener(null);
        
        mRssPuller = null;
          // Detaches the click listeners on the "more" button and on each inline feed row, since
          // those anonymous listeners refer back to this fragment.
          mRssShowMoreButton.setOnClickListener(null);
          mRssShowMoreButton = null;
          for(int i=0; i<mRssContainerLinearLayout.getChildCount(); i++)
          {
           mRssContainerLinearLayout.getChildAt(i).setOnClickListener(null);
          }
          mRssContainerLinearLayout = null;
          // The industry reply no longer reaches this fragment, so its progress dialog is closed here.
          mDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter holds the brand JSONObjects themselves, so the tapped row's object is read
        // back directly.
        JSONObject brand = (JSONObject) mBrandList
                .getItemAtPosition(position);

        try {
            Bundle args = new Bundle();
            // A brand without "id" is not opened, and the exception is only printed.
            args.putString("brand_id", brand.get("id").toString());
            args.putString("industry_id", mIndustryId);
            mListener.changeFragmentTo(BrandFragment.class, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * CUSTOM ARRAY ADAPTER
     */
    private class BrandAdapter extends ArrayAdapter<JSONObject> {
        private ArrayList<JSONObject> items;

        /**
         * Shows each brand JSONObject from the given list as a brand_row with its name, rating
         * count and grade circle; here that list is mRatingList.
         */
        public BrandAdapter(Context context, int textViewResourceId,
                ArrayList<JSONObject> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates brand_row only otherwise; the
            // three fields below are then set for this position.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.brand_row, null);
            }

            JSONObject item = getItem(position);

            TextView brandGrade = (TextView) v.findViewById(R.id.brand_grade);
            TextView brandName = (TextView) v.findViewById(R.id.brand_name);
            TextView brandNumberOfRatings = (TextView) v
                    .findViewById(R.id.brand_number_of_rating);

            try {
                brandName.setText(item.get("name").toString());

                // Appends "s" unless the count is exactly 1: "1" gives "1 grade", "0" gives "0
                // grades" and "12" gives "12 grades".
                brandNumberOfRatings.setText(new StringBuilder(item.get(
                        "number_of_rating").toString()).append(" grade")
                        .append(
                                Integer.parseInt(item
                                        .getString("number_of_rating")) == 1 ? ""
                                        : "s").toString());

                // GradeCircleHelper turns the "average_score" text into the grade shown in
                // brand_grade.
                GradeCircleHelper.setGrade(item.getString("average_score"),
                        brandGrade);
            } catch (JSONException e) {
                // On a missing key, the fields of this row not yet set keep whatever they showed
                // before.
                e.printStackTrace();
            }
            return v;
        }
    }
}
