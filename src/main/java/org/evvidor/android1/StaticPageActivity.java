/*
 * Shows a titled text page. If the launching intent carries a "title" extra, that title and the
 * "text" extra are shown at once and no request is made. Otherwise the page named by the
 * "page_name" extra, or "tos" when there are no extras, is requested from the "getStaticPage" API
 * while a progress dialog is up. onApiRequestFinished fills both views from the reply's
 * data.StaticPage object or shows an error dialog.
 */
package org.evvidor.android1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.evmeto.utils.ApiRequest;
import com.evmeto.utils.DialogHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticPageActivity extends Activity implements ApiRequest.ApiFinishListener 
{
	private ApiRequest mApiRequest;
	private TextView mPageTitle;
	private TextView mPageText;
	private ProgressDialog mDialog;
	private boolean hasInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.static_page);
		mPageTitle = (TextView)findViewById(R.id.tos_title);
		mPageText = (TextView)findViewById(R.id.tos_text);
		
		mApiRequest = new ApiRequest(this);
		mApiRequest.setApiFinishListener(this);
		
		Bundle data = getIntent().getExtras();
		
		String page_name = "tos";
		try{
			if(data != null){
				if(data.containsKey("title")){
					hasInfo = true;
					mPageTitle.setText(data.getString("title"));
					mPageText.setText(data.getString("text"));
					// Returning here skips the request and the dialog, so mDialog stays unset on
					// this path.
					return;
				}
				else{
					page_name = data.getString("page_name");
				}
			}
		}catch(Exception e){}

		HashMap<String, String> queryData = new HashMap<String, String>();
		queryData.put("page_name", page_name);
		mApiRequest.callApi("getStaticPage", queryData);
		mDialog = ProgressDialog.show(this, "Retrieving Page Data", "Please wait...", true);
	}
	
	public void onApiRequestFinished(JSONObject result) 
	{
		mDialog.dismiss();
		if(result != null){
			try 
			{
				String jsonResult = result.get("result").toString();
				
				// Only a "success" result reads the page data; any other value shows the reply's
				// "errors" field. An empty StaticPage object leaves both views unchanged.
				if(jsonResult != null && jsonResult.equals("success"))
				{
					JSONObject data = result.getJSONObject("data").getJSONObject("StaticPage");
					if(data.length() != 0){
						mPageTitle.setText(data.get("title").toString());
						mPageText.setText(data.get("text").toString());
					}
				}
				else{
					DialogHelper.showDialog("Error when retrieving the page: " + result.get("errors").toString(), this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DialogHelper.showDialog("Error retrieving the industry!", this);
			}
		}
		else{
			DialogHelper.showDialog("Error retrieving the industry!", this);
		}
	}
}
