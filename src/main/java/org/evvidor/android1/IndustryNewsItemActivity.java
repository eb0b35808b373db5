/*
 * A single-screen activity with no state of its own; every onCreate reads the intent extra again
 * and loads it into the web view.
 */
package org.evvidor.android1;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one news item: the address in the "uri" extra, in a web view.
 */
public class IndustryNewsItemActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.industry_news_item);
		WebView webView = (WebView)findViewById(R.id.evmeto_webview);
		webView.loadUrl(getIntent().getStringExtra("uri"));
	}
}
