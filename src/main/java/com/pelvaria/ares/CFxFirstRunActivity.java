/*
 * Shows the quick tour help pages in a WebView with a close button and a checkbox that controls
 * whether the tour appears at startup. One static WebView can be built ahead of time with
 * PreallocateWebView. onCreate takes that view, or makes one if none is waiting, then configures
 * it, loads the page and adds it to the flipper. It then drops the static reference, so each later
 * onCreate works with a fresh view. The checkbox writes its state straight back to the stored
 * preferences.
 */
package com.pelvaria.ares;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

@SuppressLint("SetJavaScriptEnabled")
public class CFxFirstRunActivity extends Activity
{

    /** @property m_Flipper
     * Webview Flipper
     */
    private ViewFlipper m_Flipper;

    /** @property s_SavedWebView
     * Webview object
     */
    private static WebView s_SavedWebView;

    /** @function PreallocateWebView
     * Prepare webview to be loaded
     */
    public static void PreallocateWebView()
    {
        // Uses the application object as its context, so the view can be built before this
        // activity exists and does not hold on to any one activity.
        s_SavedWebView = new WebView(CFxApplication.GetApplication());
    }

    /** @function DiscardWebView
     * Discard webview instance
     */
    public static void DiscardWebView()
    {
        s_SavedWebView = null;
    }

    /** @function onCreate
     * dialog initialization
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.webview_with_bar);
        m_Flipper = (ViewFlipper) this.findViewById(R.id.flipper);
        // The quick tour path must end with a separator, since the file name is appended to it
        // directly.
        String url = CFxApplication.GetApplication().getQuicktourPath()+"index.htm";

        final String Manufacturer = Build.MANUFACTURER;
        final String Model = Build.MODEL;

        Button button = (Button) findViewById(R.id.btnOk);
        CheckBox show = (CheckBox) findViewById(R.id.showOnStart);
        TextView tvLogoText = (TextView) findViewById(R.id.tv_logo);
        tvLogoText.setText(R.string.quick_help);

        // Guarantees a view even when nothing was preallocated, so the settings calls below never
        // see null.
        if( s_SavedWebView == null ) PreallocateWebView();
        s_SavedWebView.getSettings().setBuiltInZoomControls(false);
        s_SavedWebView.getSettings().setJavaScriptEnabled(true);
        s_SavedWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        s_SavedWebView.setWebChromeClient(new CFxHelpWebChromeClient());
        s_SavedWebView.setWebViewClient(new CFxHelpWebViewClient());
        s_SavedWebView.loadUrl(url);
        // The WebView fills the whole flipper; the layout supplies the flipper and the other views
        // read above.
        m_Flipper.addView(s_SavedWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The static field is cleared only after the view is in the flipper. A later onCreate then
        // builds a new view instead of adding this one, which already has a parent, to a second
        // flipper; Android throws in that case.
        DiscardWebView();
        // The flipper, OK button and checkbox start hidden, and nothing in onCreate shows them
        // again.
        m_Flipper.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        show.setVisibility(View.INVISIBLE);

        // The OK button and the back button below both just close the activity.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });


        // The checkbox starts from the stored preference. Each toggle writes the new value back
        // and saves the profile at once.
        show.setChecked(CFxApplication.GetApplication().GetPreferences().Touch().GetShowQuicktourOnStartup());
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CFxApplication.GetApplication().GetPreferences().Touch().SetShowQuicktourOnStartup(isChecked);
                CFxJNIEntryPoint.ProfileSave();
            }
        });
    }

    /** @function onPause
     * Disable slide animation during transition
     */
    public void onPause()
    {
        super.onPause();
        // Zero for both animation resources means the activity leaves with no enter or exit
        // animation; it runs after super.onPause.
        overridePendingTransition(0, 0);
    }

    /** @class CFxHelpWebChromeClient
     * WebChromeClient that answers the WebView's location requests
     */
    public class CFxHelpWebChromeClient extends WebChromeClient
    {
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Denies geolocation to every origin, as the help does. Passing false for retain means the
            // answer is not remembered, so this callback runs again on the next request.
            callback.invoke(origin, false, false);
        }
    }
}
