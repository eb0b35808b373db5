/*
 * Shows an RSS feed as a list and opens the link of a tapped entry. onCreate reads the feed
 * address from the launching intent's "rss_url" extra, shows a progress dialog and asks the puller
 * to fetch it. The puller reports back through onRSSPullFinished, which closes the dialog and
 * binds the entries to the list through the inner adapter. Clicks on a row then hand that entry's
 * link to the system as a view intent.
 */
package org.evvidor.android1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmeto.utils.RSSPuller;
import com.evmeto.utils.RssFeedObject;

import java.util.ArrayList;

public class RssFeedActivity extends Activity implements RSSPuller.RSSPullerListener, AdapterView.OnItemClickListener
{
	private ListView mRssFeedListView;
	private String mFeedUrl;
	private RSSPuller mRSSPuller;
	private ProgressDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_view);
		mFeedUrl = getIntent().getExtras().getString("rss_url");
		mRssFeedListView = (ListView) findViewById(R.id.rss_feed_listview);
		mRSSPuller = new RSSPuller(this);
		mRSSPuller.setRSSPullerListener(this);
		
		// The fetch and the dialog start only when the extra is present; without it the list stays
		// empty.
		if(mFeedUrl != null){
			mDialog = ProgressDialog.show(this, "Retrieving Rss Feed", "Please wait...", true);
			mRSSPuller.pullRSS(mFeedUrl);
		}
	}
	
	/**
	 * Called by the puller when fetching ends. A null result leaves the list with no adapter and
	 * no click listener, so nothing shows and taps do nothing.
	 */
	public void onRSSPullFinished(ArrayList<RssFeedObject> result)
	{
		mDialog.dismiss();
		if(result != null){
			mRssFeedListView.setAdapter(new RssFeedAdapter(this, R.layout.rss_row, result));
			mRssFeedListView.setOnItemClickListener(this);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's items come from RssFeedAdapter, so the row at this position is an
		// RssFeedObject.
		RssFeedObject rssFeed = (RssFeedObject) mRssFeedListView.getItemAtPosition(position);
		// ACTION_VIEW with the entry's link lets the system pick an app that can show that URI.
		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(rssFeed.getLink()));
		startActivity(viewMessage);
	}
	
	private class RssFeedAdapter extends ArrayAdapter<RssFeedObject> {

        private ArrayList<RssFeedObject> rssFeeds;

        public RssFeedAdapter(Context context, int textViewResourceId, ArrayList<RssFeedObject> objects) {
                super(context, textViewResourceId, objects);
                this.rssFeeds = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Rows are inflated only when the list has no recycled view to offer. A reused
                // view is simply refilled with this position's title and description.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.rss_row, null);
                }
                RssFeedObject rssFeed = rssFeeds.get(position);
                TextView rssFeedTitle = (TextView) v.findViewById(R.id.rss_feed_title);
                TextView rssFeedDescription = (TextView) v.findViewById(R.id.rss_feed_description);
                rssFeedTitle.setText(rssFeed.getTitle());
                rssFeedDescription.setText(rssFeed.getDescription());
                return v;
        }
	}
}
