/*
 * Shows the bundled help or quick tour in a WebView inside the layout's flipper. onCreate reads
 * the HelpId and QuickTour extras; for help it scans a header of #define lines in the assets for
 * the name with that number, then looks that name up in an XML alias file to get a relative link
 * that is appended to the help path. With no match in the header, or for the tour, the page is
 * index.htm under the help or quick tour path. The WebView is added with the flipper and OK button
 * hidden, and CFxHelpWebViewClient makes the flipper visible again once a page has loaded.
 */
package com.pelvaria.ares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("SetJavaScriptEnabled")
public class CFxHelpActivity extends Activity
{
	public class CFxHelpWebChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// Denies geolocation to every origin. retain is false, so the answer is not remembered.
			callback.invoke(origin, false, false);
		}
	}

	private ViewFlipper m_FlipperHelp;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_with_bar);

		m_FlipperHelp = (ViewFlipper) findViewById(R.id.flipper);
		final View mcb = findViewById(R.id.showOnStart);
		// The show-on-start control from the shared layout has no use here and is removed from the
		// layout.
		mcb.setVisibility(View.GONE);
		
		String url = CFxApplication.GetApplication().getHelpPath();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder;
		Document doc;
		boolean bFound = false;
		// Declared outside the try so the finally block can close both streams.
		InputStream inptStrmAli = null;
		InputStream inptStrmHdr = null;
		
		try
		{
	        AssetManager assetManager = getAssets();
			inptStrmAli = assetManager.open("help" + File.separator + "topicmapping.ali");
			inptStrmHdr = assetManager.open("help" + File.separator + "FxHelpId.h");
			Bundle bundle = getIntent().getExtras();
			String sAlias = "";
			// -1 applies only with no extras at all; getInt returns 0 when a bundle lacks the key,
			// so such a bundle looks up 0.
			int iHelpId = -1;
			boolean bTour = false;
			if (bundle != null)
			{
				iHelpId = bundle.getInt("HelpId");
				bTour = bundle.getBoolean("QuickTour", false);
			}
			
			TextView tvLogo = (TextView)findViewById(R.id.tv_logo);
			if (bTour)
				tvLogo.setText(getResources().getString(R.string.quick_help));
			else
				tvLogo.setText(getResources().getString(R.string.help));

			// Only a help request searches the header; the tour always uses its own index page.
			if (inptStrmHdr != null && !bTour)
			{
				InputStreamReader inputreader = new InputStreamReader(inptStrmHdr);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				try
				{
					while ((line = buffreader.readLine()) != null)
					{
						if (line.contains("#define"))
						{
							// Tabs become spaces and runs of spaces collapse to one, so
							// "#define\tNAME   42" splits into exactly three tokens.
							line = line.replace("\t", " ");
							while (line.contains("  "))
								line = line.replace("  ", " ");
							
							String[] values = line.split(" ");
							if (values.length >= 3 && values[0].equals("#define"))
							{
								sAlias = values[1];
								// A value that is not a number throws, and the catch below stops
								// the whole scan with bFound still false.
								int iValue = Integer.parseInt(values[2]);
								// sAlias holds the name of the last define read, but it is used
								// only when this match sets bFound.
								if (iValue == iHelpId)
								{
									bFound = true;
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (bFound)
			{
				documentBuilder = factory.newDocumentBuilder();
				// The first alias element whose name attribute equals the matched name supplies a
				// link with backslashes turned into slashes, e.g. "a\b.htm" adds "a/b.htm"; with
				// no matching element the URL stays the bare help path.
				doc = documentBuilder.parse(inptStrmAli);
				doc.getDocumentElement().normalize();
				NodeList nodes = doc.getElementsByTagName("alias");
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					Element element = (Element) node;
					if (element.getAttribute("name").equals(sAlias))
					{
						String sPath = element.getAttribute("link");
						sPath = sPath.replace("\\", "/");
						url += sPath;
						break;
					}
				}
			}
			else
			{
				if (bTour)
					url = CFxApplication.GetApplication().getQuicktourPath() + "index.htm";
				else
					url += "index.htm";
				// The fallback always counts as found, so a web view is built for index.htm.
				bFound = true;
			}
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
		}
		finally
		{
			CFxFileBrowser.closeQuietly(inptStrmAli);
			CFxFileBrowser.closeQuietly(inptStrmHdr);
		}

		// the web view is not created on Lenovo devices
		Button btn = (Button) findViewById(R.id.btnOk);
		if (bFound)
		{
			String deviceManufacturer = Build.MANUFACTURER;
			if ((!Build.MODEL.contains("Lenovo")) && (!deviceManufacturer.equalsIgnoreCase("LENOVO")))
			{
				// Web Interface
				final WebView webView = new WebView(this);
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
				webView.setWebChromeClient(new CFxHelpWebChromeClient());
				webView.setWebViewClient(new CFxHelpWebViewClient());

				// Load Help
				webView.loadUrl(url);
				m_FlipperHelp.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The view client shows the flipper and the bar's visible children again when
				// loading is far enough along.
				m_FlipperHelp.setVisibility(View.INVISIBLE);
				btn.setVisibility(View.INVISIBLE);
			}
		}
		
		// Close press Ok
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Both buttons only close the activity, through the finish override below.
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public void finish()
	{
		// Hides the soft keyboard while a focused view still has a window, before the activity
		// closes.
		final InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication().getSystemService(Service.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		super.finish();
	}

	@Override
    public void onPause()
    {
        super.onPause();
        // disable appear/disappear animation
        overridePendingTransition(0, 0);
    }
}
