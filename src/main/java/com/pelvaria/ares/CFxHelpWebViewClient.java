/*
 * Controls navigation in the help WebView and decides when to show it. shouldOverrideUrlLoading
 * compares page names from getHtm, loads each new link itself and hides the view for two reference
 * pages. onPageFinished shows it again for the quick tour, rebuilds search URLs against the help
 * path and, for URLs with an encoded slash, shows it once enough loads have finished. The static
 * iCalls counts instances process-wide, so only the first client created starts iFinished at 1.
 */
package com.pelvaria.ares;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public class CFxHelpWebViewClient extends WebViewClient
{
	private boolean loaded = false;
	private static int iCalls = 0;
	private int iFinished = 0;
	private String lastUrl = "";

	public CFxHelpWebViewClient()
	{
		iCalls++;
		if (iCalls == 1)
			iFinished = 1;
	}

	private String getHtm(String url)
	{
		// Takes the last segment, after an encoded slash if present or else after the last "/", up
		// to the last ".htm"; "x/index.htm#a%2Fpage.htm?q" gives "page.htm".
		int iStart = url.lastIndexOf("%2F");
		if (iStart < 0)
		{
			iStart = url.lastIndexOf("/") + 1;
		}
		else
		{
			iStart += 3;
		}
		
		int iEnd = url.lastIndexOf(".htm");
		if (url.contains("table_of_contents.htm") || iEnd < iStart)
			return url.substring(iStart);
		
		return url.substring(iStart, iEnd + 4);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		String r = view.getUrl();
		// A repeat request for the current page is loaded once here, then handed back to the
		// WebView by returning false.
		if (getHtm(url).compareTo(getHtm(r)) == 0)
		{
			if (loaded)
			{
				return false;
			}
			loaded = true;
		}
		else
		{
			loaded = false;
			if (url.contains("command_reference_chart.htm") || url.contains("command_reference_menus.htm"))
			{
				setVisibility(view, View.INVISIBLE);
				iFinished = -1;
			}
		}
		
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		
		if (url.contains("quicktour"))
		{
			setVisibility(view, View.VISIBLE);
		}
		else
		{
			if (url.contains("ux=search&rhsearch=") && url.compareTo(lastUrl) != 0)
			{
				view.loadUrl(url);
				lastUrl = url;
			}
			
			if (url.contains("ux=search") && url.contains("%2F"))
			{
				int iStart = url.indexOf("rhsearch=");
				int iEnd = url.indexOf('&', iStart);
				if (iStart > 0 && iEnd > 0)
				{
					String sSubString = url.substring(iStart, iEnd);
					String sUrl = CFxApplication.GetApplication().getHelpPath() + "index.htm#ux=search&" + sSubString;
					view.loadUrl(sUrl);
					lastUrl = sUrl;
				}
			}
				
			if (url.contains("%2F"))
			{
				int iRequiredFinished = 1;
				if (Build.VERSION.SDK_INT >= 21)
					iRequiredFinished = 0;
				
				// iFinished starts at 1, 0, or -1 after a reference page; the view shows once it
				// reaches 0 on API 21 and up, or 1 below that.
				if (iFinished >= iRequiredFinished)
				{
					setVisibility(view, View.VISIBLE);
				}
				iFinished++;
			}
		}
	}

	private void setVisibility(WebView view, int iVisibility)
	{
		// Expects the WebView's parent to be a ViewFlipper whose parent's third child is the
		// button bar; bar children that are GONE stay GONE.
		ViewFlipper pagerFlipper = (ViewFlipper)view.getParent();
		if (pagerFlipper == null)
			return;
		
		pagerFlipper.setVisibility(iVisibility);
		LinearLayout logoLayout = (LinearLayout)pagerFlipper.getParent();
		LinearLayout barLayout = (LinearLayout)logoLayout.getChildAt(2);
		
		for (int i = 0; i < barLayout.getChildCount(); i++)
		{
			if (barLayout.getChildAt(i).getVisibility() != View.GONE)
			{
				barLayout.getChildAt(i).setVisibility(iVisibility);
			}
		}
	}
}
