/*
 * Shows the URL passed in the intent's "url" extra in a JavaScript-enabled WebView placed in a
 * ViewFlipper, with the "title" extra as the header and a back button that finishes the activity.
 * A loading dialog is shown on create and dismissed whenever a page finishes loading. Link
 * navigation stays inside the same WebView. Geolocation is granted only to origins that match the
 * starting URL.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxWebViewActivity extends Activity
{

	private ViewFlipper m_Flipper;
	private String m_Url;

	/**
	 * Factory for the client, so that a subclass can supply its own.
	 */
	CFxWebViewClient getWebViewClient()
	{
		return new CFxWebViewClient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(this.getmContentView());
		Button cancelButton = (Button)this.findViewById(R.id.btn_back);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		Bundle bundleParams = this.getIntent().getExtras();
		String url = bundleParams.getString("url");
		this.m_Url = url;
		String title = bundleParams.getString("title");
		((TextView) this.findViewById(R.id.tv_logo)).setText(title);

		final WebView pWebView = new WebView(this);
		pWebView.getSettings().setBuiltInZoomControls(false);
		pWebView.getSettings().setJavaScriptEnabled(true);
		pWebView.getSettings().setGeolocationDatabasePath(this.getFilesDir().getPath());
		pWebView.setWebChromeClient(new CFxWebChromeClient());
		pWebView.setWebViewClient(this.getWebViewClient());
		pWebView.loadUrl(url);
		this.m_Flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		this.m_Flipper.addView(pWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LicensingAndroidUtils.getInstance().showLoadingDialog(CFxWebViewActivity.this);
	}

	/**
	 * Layout id used by onCreate; a subclass can override it.
	 */
	public int getmContentView()
	{
		return R.layout.webview;
	}

	public class CFxWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// The answer is not retained, so the check runs on every prompt.
			callback.invoke(origin, isSameOrigin(origin, m_Url), false);
		}
	}

	private static boolean isSameOrigin(String first, String second)
	{
		if (first == null || second == null)
			return false;
		Uri a = Uri.parse(first);
		Uri b = Uri.parse(second);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
			&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
			&& a.getPort() == b.getPort();
	}
	public class CFxWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView pWebView, String url)
		{
			// Loads every navigation in this same view and returns true so no outside app handles
			// it.
			pWebView.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LicensingAndroidUtils.getInstance().dismissLoadingDialog((Activity) view.getContext());
		}
	}
}
