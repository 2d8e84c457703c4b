/*
 * Runs the main file-browser screen. It fills a list from a content provider that can be swapped
 * between local storage and several cloud connections, and wires the toolbar buttons to the
 * new-document, help, feedback, settings, account and subscription flows. It also keeps licensing
 * and the Intercom messenger in step with the activity lifecycle. When the application is not
 * initialized, onCreate hands over to the startup activity; otherwise it registers this instance
 * with the application, builds the connections, and lets Reset install the local-storage provider
 * and rebuild the list. The list adapter reports refresh begin and end back here to drive the
 * swipe spinner, and both the on-screen back button and the hardware back key delegate to the
 * provider's back item. Child-activity results and permission answers come back through
 * onActivityResult and onRequestPermissionsResult, which branch on the request-code constants
 * declared at the top.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.filebrowser.CFxAresKudoContentProvider;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxDropBoxContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxStorageContentProvider;
import com.pelvaria.inappbilling.util.IabHelper;
import com.pelvaria.inappbilling.util.IabResult;
import com.pelvaria.inappbilling.util.Inventory;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements View.OnClickListener so the activity itself can serve as a click target that opens a
 * blank local document, and the permissions callback so it receives requestPermissions answers.
 */
public class CFxFileBrowser extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Adapter behind the file list; it also holds the current content provider, which Reset, the
     * permission callback and both back handlers replace or query.
     */
    private CFxFileList m_ListAdapter;

    /**
     * Request codes for startActivityForResult and requestPermissions; each value must stay
     * distinct because onActivityResult and onRequestPermissionsResult branch on them.
     */
    public static final int REQUEST_GOOGLE_ACCOUNT = 0;
    public static final int REQUEST_GOOGLE_NEED_PERMISSION = 1;
    public static final int ARESKUDO_LINKED = 3;
    public static final int REQUEST_ACCESS_LOCAL_DRAWINGS = 4;
    public static final int REQUEST_SAVE_TO_LOCAL_DRAWINGS = 5;
    public static final int REQUEST_REBUILD_FILELIST = 6;


    public static final int DROPBOX_LINKED = 2;
    private CFxAresKudoConnection m_AresKudoConnection;
    private CFxDropboxConnection m_DropBoxConnection;
    private CFxBoxConnection m_BoxConnection;
    private CFxGoogleDriveConnection m_GoogleDriveConnection;
    private SwipeRefreshLayout m_RefreshLayout;
    /**
     * Set only by a user swipe and cleared when the adapter reports the refresh finished, so
     * IsManualRefresh can tell user-started refreshes from ones the adapter begins itself.
     */
    private boolean m_bManualRefresh = false;

    /**
     * Item that triggered the pending storage-permission request, remembered so
     * onRequestPermissionsResult can act on it once the user answers.
     */
    private CFxFileBrowserItem m_Premission_Requested_Item;

    /**
     * Asset file names, also shown verbatim as the first two rows of the new-file dialog.
     */
    static final String TEMPLATE_STANDARD = "standard.dwt";
    static final String TEMPLATE_STANDARD_ISO = "standardiso.dwt";


    /**
     * The first four constants line up with the first four rows of the new-file dialog, which maps
     * the clicked row straight to values()[which]; reordering them changes which template a row
     * picks.
     */
    private enum TemplateChoice
    {
        STANDARD,
        STANDARD_ISO,
        NO_TEMPLATE_IMPERIAL,
        NO_TEMPLATE_METRIC,
        OTHER;
    }
    /**
     * Defaults to a metric drawing without a template, so GetTemplatePath returns an empty path
     * with the imperial flag 0 until the dialog picks something else.
     */
    private TemplateChoice m_templateChoice = TemplateChoice.NO_TEMPLATE_METRIC;


    /**
     * Backs the isDestroyed override; set false once onCreate gets past the initialization check
     * and true in onDestroy.
     */
    boolean m_bIsDestroyed;
    /**
     * Keeps LoginIntercom from initializing the Intercom client twice, and gates every visibility
     * call on a client that exists.
     */
    private boolean m_bIntercomIsInitialized;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // An uninitialized application means this activity started before the startup activity
        // ran: clear any fragment back stack, hand over to CFxStartupActivity in a new task, and
        // stop here, leaving every field below unset.
        if (!CFxApplication.GetApplication().IsInitialized())
        {
            FragmentManager fragmentManager = getFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0)
            {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            Intent intent = new Intent(CFxApplication.GetApplication(), CFxStartupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();


            return;
        }
        m_bIsDestroyed = false;
        // Registers this instance globally; several button handlers below and the license check in
        // onResume reach the browser through GetBrowser rather than through this.
        CFxApplication.GetApplication().SetBrowser(this);

        m_RefreshLayout = findViewById(R.id.file_browser_refresh_list);
        m_RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Flag and spinner are both set before Rebuild, so IsManualRefresh reports true
                // for the whole rebuild.
                m_bManualRefresh = true;
                m_RefreshLayout.setRefreshing(true);
                m_ListAdapter.Rebuild();
            }
        });
        m_RefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                // Passing -1 asks whether the list can still scroll upward, so the pull-to-refresh
                // gesture only starts once the list is at its top.
                ListView listView = findViewById(R.id.filelist);
                return listView.canScrollVertically(-1);
            }
        });

        m_ListAdapter = new CFxFileList(this);


        ListView list = findViewById(R.id.filelist);
        list.setAdapter(m_ListAdapter);

        // Both callbacks post through runOnUiThread, so the adapter may call them from any thread;
        // the end callback also clears the manual-refresh flag.
        m_ListAdapter.SetOnRefreshListener(new CFxFileList.OnRefreshListener() {
            @Override
            public void onRefreshBegin() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_RefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onRefreshEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_RefreshLayout.setRefreshing(false);
                        m_bManualRefresh = false;
                    }
                });
            }
        });

        // Picking a row stores the template choice before OnNewDocument runs, and that stored
        // choice is what GetTemplatePath reads later.
        Button button = findViewById(R.id.btn_newfile);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.template_options_title);

                // Row order matters: positions 0 to 3 index TemplateChoice directly, and position
                // 4 is the cancel row.
                String[] items = new String[] {
                        TEMPLATE_STANDARD, TEMPLATE_STANDARD_ISO,
                        getString(R.string.without_template_imperial),
                        getString(R.string.without_template_metric),
                        getString(R.string.cancel)
                };

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();

                        // Cancel row; closes without changing the stored choice.
                        if (which == 4)
                            return; 

                        // Example: tapping the third row gives which = 2, which selects
                        // NO_TEMPLATE_IMPERIAL.
                        m_templateChoice = TemplateChoice.values()[which];

                        OnNewDocument();
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();

            }
        });

        button = findViewById(R.id.btn_areskudo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current Kudo session id from CFxCloudStorage to the base URL
                // resource and lets the system open it through ACTION_VIEW.
                String urlString = getString(R.string.kudo_open_url) + CFxCloudStorage.getInstance().getKudoSessionID();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                CFxFileBrowser.this.startActivity(intent);
            }
        });

        button = findViewById(R.id.btn_feedback);
        // A FeatureFeedback value of 0 hides the button entirely, so no listener is attached.
        if (getResources().getInteger(R.integer.FeatureFeedback) == 0)
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A configured support address takes priority; otherwise Intercom is used when
                    // that feature is on, and the feedback web page is the last fallback.
                    if (!getResources().getString(R.string.feature_feedback_mail).isEmpty())
                        sendMailToSupport(v.getContext());
                    else
                    {
                        String feedbackURL = getResources().getString(R.string.feature_feedback_url);
                        if (getResources().getInteger(R.integer.feature_intercom) == 1)
                        {
                            boolean bCollectData = CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData();
                            // With data collection turned off in the preferences, the messenger is
                            // not opened; an information dialog says the feature is disabled
                            // instead.
                            if (!bCollectData)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setTitle(R.string.title_information);
                                builder.setMessage(Html.fromHtml(getResources().getString(R.string.feature_disabled)));
                                builder.setPositiveButton(R.string.ok, null);
                                builder.setOnCancelListener(null);

                                AlertDialog dlg = builder.create();
                                dlg.show();
                            }
                            else
                            {
                                Intercom.client().displayMessenger();
                            }
                        }
                        else
                        {
                            // Without Intercom, the feedback URL resource opens in the in-app web
                            // view, passed through the url and title extras.
                            Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("url", feedbackURL);
                            intent.putExtra("title", getResources().getString(R.string.feedback));
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        button = findViewById(R.id.btn_quickhelp);
        if (getResources().getInteger(R.integer.feature_quicktour) == 0)
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quick tour opens in the in-app web view at index.htm under the
                    // application's quick tour path.
                    String url = CFxApplication.GetApplication().getQuicktourPath() + "index.htm";

                    Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("url", url);
                    intent.putExtra("title", getResources().getString(R.string.quick_help));
                    startActivity(intent);
                }
            });
        }

        button = findViewById(R.id.btn_help);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The literal string "null" is passed as the help id, not a null reference.
                Intent intent = new Intent(CFxApplication.GetApplication().GetBrowser(), CFxHelpActivity.class);
                intent.putExtra("HelpId", "null"); 
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                CFxApplication.GetApplication().GetBrowser().startActivity(intent);
            }
        });

        button = findViewById(R.id.btn_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CFxDlgSettings settingsDialog = new CFxDlgSettings();
                settingsDialog.show(getFragmentManager(), "Dialog");
            }
        });

        final Activity activity = this;
        button = findViewById(R.id.btn_accountdetails);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();

                // MDM users are stored as a boolean under "MDM" in the <package>.LICENSE
                // preferences; while such a licence is still valid, the button logs out instead of
                // opening an account screen.
                boolean mdmUser = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE).getBoolean("MDM", false);
                if (mdmUser && !licensing.isExpired()) {
                    ManageAccountActivity.logout(activity);
                } else {
                    String loginToken = licensing.getLoginToken();
                    // A non-empty login token means a session exists, so the account page opens;
                    // otherwise the login screen opens.
                    Class activityClass = ((loginToken != null) && (!loginToken.isEmpty())) ? ManageAccountActivity.class : LoginActivity.class;

                    Intent intent = new Intent(CFxApplication.GetApplication().GetBrowser(), activityClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    CFxApplication.GetApplication().GetBrowser().startActivity(intent);
                }
            }
        });

        button = findViewById(R.id.btn_buy);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.licensing_iap_options_subs);

                // Any non-zero value disables licensing here.
                boolean disableLicensing = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_disable_licensing) != 0;
                final LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();

                final String loginToken = licensing.getLoginToken();
                final boolean bExpired = licensing.isExpired();
                final boolean loggedIn = ((loginToken != null) && (!loginToken.isEmpty()));
                final boolean isPremium = licensing.GetBilling().mIsPremium;

                final List<String> items = new ArrayList<>();
                // More than one product id switches the first row's caption from the
                // single-subscribe text to the select-subscription text.
                int titleRes = (licensing.GetBilling().productIds.size() > 1) ? R.string.licensing_iap_select_subs : R.string.licensing_iap_subscribe2;
                items.add(CFxFileBrowser.this.getResources().getString(titleRes));
                items.add(CFxFileBrowser.this.getResources().getString(R.string.licensing_iap_manage_subs));
                // The account row is added only when licensing is enabled, so the list has four
                // rows in that case and three otherwise, with cancel always last.
                if(!disableLicensing) {
                    titleRes = loggedIn ? R.string.my_account : R.string.licensing_login_title;
                    items.add(CFxFileBrowser.this.getResources().getString(titleRes));
                }
                items.add(CFxFileBrowser.this.getResources().getString(R.string.cancel));

                builder.setAdapter(new ArrayAdapter<String>(v.getContext(), android.R.layout.select_dialog_item, items) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // Rows are disabled only when a fresh view is created: the row at position
                        // 2 when not logged in, the manage row when the licence is expired, and
                        // the subscribe row while it is not expired. Example: a logged-in user
                        // with a valid licence sees only the subscribe row greyed out.
                        if (convertView == null) {
                            View v = super.getView(position, convertView, parent);
                            if (((position == 2) && (!loggedIn) && (true)) || (bExpired && (position == 1)) || (!bExpired && (position == 0))) {
                                v.setEnabled(false);
                                v.setOnClickListener(null);
                            }
                            return v;
                        }
                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case 0: {
                                LoginActivity.RecheckBillingSetupAndOpenSubscriptionPage(activity);
                                break;
                            }
                            case 1: {
                                // Logs the action to analytics, then opens the store's account
                                // page through ACTION_VIEW.
                                CFxApplication.GetApplication().GetAnalytics().logCustom("Licensing", "User Action", "Manage Subscription");
                                String url = "https://play.google.com/store/account";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                CFxFileBrowser.this.startActivity(intent);
                                break;
                            }
                            case 2: {
                                // Same choice as the account button: an existing session goes to
                                // ManageAccountActivity, no session goes to LoginActivity.
                                Class activityClass = loggedIn ? ManageAccountActivity.class : LoginActivity.class;

                                Intent intent = new Intent(CFxApplication.GetApplication().GetBrowser(), activityClass);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                CFxApplication.GetApplication().GetBrowser().startActivity(intent);
                                break;
                            }
                        }
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });


        button = findViewById(R.id.btn_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is delegated to the current provider's back item; SetBackButton makes
                // this button visible only when that item exists.
                m_ListAdapter.GetProvider().GetBackButton().OnClick();
            }
        });

        TextView tvLogo = findViewById(R.id.tv_logo);
        // The title resource may hold markup, so it is rendered through Html.fromHtml.
        tvLogo.setText(Html.fromHtml(getString(R.string.file_browser_title)));
        findViewById(R.id.iv_logo).setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvLogo.getLayoutParams();
        // setMargins takes pixels, so this left margin is 5 px regardless of screen density.
        layoutParams.setMargins(5, 0, 0, 0);

        m_DropBoxConnection = new CFxDropboxConnection(this);

        // The Kudo connection is built only when feature_cloud_areskudo is at least 1; otherwise
        // the field stays null and GetAresKudo returns null.
        m_AresKudoConnection = (getResources().getInteger(R.integer.feature_cloud_areskudo)>=1)?new CFxAresKudoConnection(this):null;

        m_GoogleDriveConnection = new CFxGoogleDriveConnection();
        // Unlike the other connections, the Google Drive one receives the activity through Create
        // rather than its constructor.
        m_GoogleDriveConnection.Create(this);

        m_BoxConnection = new CFxBoxConnection(this);


        // Installs the local-storage provider and sets up the buy and account buttons; this runs
        // before the file extra is checked, so the list is prepared even if the activity finishes
        // straight away below.
        Reset();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String file = extras.getString("file");
            // A non-empty "file" extra opens that document directly and closes the browser,
            // skipping the startup work, Intercom login and analytics update that follow.
            if ((file != null) && (!file.isEmpty())) {
                CFxApplication.GetApplication().OpenDocument(file);
                finish();
                return;
            }
        }

        CFxApplication.GetApplication().ExecuteStartup();

        LoginIntercom();
        CFxApplication.GetApplication().GetAnalytics().updateUserProperties();
    }

    /**
     * Runs Reset on every configuration change handled here, which returns the list to the
     * local-storage root and rebuilds it, dropping whatever folder or cloud location was open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Reset();
    }

    /**
     * Opens a blank document wherever the list currently points. For local storage it opens an
     * empty path at once, while each cloud provider passes its display name with empty path
     * arguments, and Google Drive first clears its cached copies. Any other provider type leaves
     * provName null, so nothing opens.
     */
    public void OnNewDocument() {
        CFxFileBrowserContentProvider provider = GetFileList().GetProvider();
        String provName = null;
        if (provider instanceof CFxStorageContentProvider) {
            CFxApplication.GetApplication().OpenDocument("");
        } else if (provider instanceof CFxAresKudoContentProvider) {
            provName = "ARES Kudo";
        } else if (provider instanceof CFxDropBoxContentProvider) {
            provName = "Dropbox";
        } else if (provider instanceof CFxGoogleDriveContentProvider) {
            CFxGoogleDriveConnection.cleanupCacheCopies();
            provName = "Google Drive";
        } else if (provider instanceof CFxBoxContentProvider) {
            provName = "BOX";
        }

        if (provName != null)
            CFxApplication.GetApplication().OpenDocument(provName, "", "");
    }

    /**
     * Resolves the template chosen in the new-file dialog to a file on disk. withoutTemplate needs
     * at least one element, which receives 1 for imperial-without-template and 0 otherwise. Both
     * no-template choices return an empty string. STANDARD uses standard.dwt and every other
     * choice, OTHER included, uses standardiso.dwt; the file is copied once from the assets into
     * the external cache and reused afterwards.
     */
    public String GetTemplatePath(int[] withoutTemplate)
    {
        if (m_templateChoice == TemplateChoice.NO_TEMPLATE_IMPERIAL)
            withoutTemplate[0] = 1;
        else
            withoutTemplate[0] = 0;

        if ((m_templateChoice == TemplateChoice.NO_TEMPLATE_IMPERIAL) || (m_templateChoice == TemplateChoice.NO_TEMPLATE_METRIC))
            return "";

        String templateName = null;
        if (m_templateChoice == TemplateChoice.STANDARD) {
            templateName = TEMPLATE_STANDARD;
        } else
            templateName = TEMPLATE_STANDARD_ISO;

        // Example: with STANDARD, the asset Templates/<lang>/standard.dwt is copied to <external
        // cache>/Templates/<lang>/standard.dwt, and that absolute path is returned.
        String tempPath = "Templates/" + CFxApplication.GetApplication().GetLanguage() + "/";
        String fileparent = CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath() + File.separator + tempPath;
        File dir = new File(fileparent);
        if (!dir.exists())
            dir.mkdirs();

        String destFileName = fileparent + templateName;
        File f = new File(destFileName);

        // An existing cached copy is returned without re-copying, so a changed asset takes effect
        // only once the cached file is gone.
        if (!f.exists()) {
            tempPath += templateName;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = getAssets().open(tempPath);
                out = new FileOutputStream(f);

                byte[] buffer = new byte[1024];
                int read = 0;
                // Copies in 1 KB chunks until read returns a non-positive count, meaning end of
                // stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                closeQuietly(out);
                closeQuietly(in);
                f.delete();
                return "";
            }
        }
        return destFileName;
    }

    /**
     * Closes c and swallows any IOException; null is accepted, so it can be used on streams that
     * were never opened.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * True only while a refresh started by the swipe gesture is still spinning; refreshes started
     * through the adapter's onRefreshBegin set the spinner but not the flag.
     */
    public boolean IsManualRefresh() {
        return m_bManualRefresh && m_RefreshLayout.isRefreshing();
    }

    /**
     * 0 clears the background text; any other value is treated as a string resource id.
     */
    public void SetBackgroundText(int textId) {
        TextView tv = findViewById(R.id.filelist_background_text);
        if (textId == 0)
            tv.setText("");
        else
            tv.setText(textId);
    }


    /**
     * Posts a CapabilitiesEvent on the bus for each registered capability with the current login
     * token. It then returns the list to local storage and rebuilds it, rechecks the licence, and
     * sets the buy and account buttons from the feature flags and the login state.
     */
    public void Reset() {
        for (String capability : CFxCapabilities.getInstance().GetRegisteredCapabilities()) {
			BusProvider.getInstance().post(new CapabilitiesEvent(capability, LicensingAndroidUtils.getInstance().getLoginToken()));
		}

        // The provider is built with an empty prefix here, whereas onRequestPermissionsResult
        // builds one from a file item's URI.
        final String prefix = "";

        CFxStorageContentProvider provider = new CFxStorageContentProvider(prefix);
        m_ListAdapter.SetProvider(provider);
        m_ListAdapter.Rebuild();

		LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
		licensing.checkLicense();
		String licenseToken = licensing.getLoginToken();
		boolean loggedIn = ((licenseToken != null) && (!licenseToken.isEmpty()));

        Button buyButton = findViewById(R.id.btn_buy);
        // When IAP is enabled, the buy button ends up visible in every branch below; it is hidden
        // only when feature_enable_iap is not 1.
        boolean enableIAP = getResources().getInteger(R.integer.feature_enable_iap)==1;
        if (enableIAP) {
            if (!licensing.isExpired()) {
                licensing.GetBilling();
                if (!true) {
                    buyButton.setVisibility(View.GONE);
                } else {
                    buyButton.setVisibility(View.VISIBLE);
                }
            } else {
                buyButton.setVisibility(View.VISIBLE);
            }
        }else
            buyButton.setVisibility(View.GONE);

		boolean disableLicensing = getResources().getInteger(R.integer.feature_disable_licensing) == 1;
        Button accountDetails = findViewById(R.id.btn_accountdetails);
        boolean mdmUser = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE).getBoolean("MDM", false);
        int titleRes = R.string.my_account;
        // MDM users with a valid licence get a logout caption and sign-out icon, matching the
        // account button's logout behaviour set up in onCreate.
        if (mdmUser && !licensing.isExpired()) {
            titleRes = R.string.licensing_logout;
            accountDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.signout, 0);
        } else {
            titleRes = loggedIn ? R.string.my_account : R.string.licensing_login_title;
            accountDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.manage_account_white, 0);
        }

        // The hide flag blanks the caption but keeps the icon set above.
        if (getResources().getBoolean(R.bool.explorer_hide_greeting_and_account_texts))
            accountDetails.setText("");
        else
            accountDetails.setText(titleRes);
        // Disabled licensing hides the account button and ends Reset, so the visibility rules
        // below apply only when licensing is on.
        if (disableLicensing) {
            accountDetails.setVisibility(View.GONE);
            return;
        }

        boolean disableIAP = false;

        // Without IAP the account button is always shown; with IAP it is shown only to logged-in
        // users.
        if (!enableIAP)
            accountDetails.setVisibility(View.VISIBLE);
        else {
            licensing.GetBilling();
            if (disableIAP || loggedIn)
                accountDetails.setVisibility(View.VISIBLE);
            else
                accountDetails.setVisibility(View.GONE);
        }
    }

    public CFxDropboxConnection GetDropbox() {
        return m_DropBoxConnection;
    }

    public CFxAresKudoConnection GetAresKudo() {
        return m_AresKudoConnection;
    }

    public CFxGoogleDriveConnection GetGoogleDrive() {
        return m_GoogleDriveConnection;
    }

    public CFxBoxConnection GetBoxConnection() {
        return m_BoxConnection;
    }

    public CFxFileList GetFileList() {
        return m_ListAdapter;
    }

    /**
     * Dispatches child-activity results by request code; super.onActivityResult runs after every
     * case, including unknown codes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case ARESKUDO_LINKED:
                if (resultCode == Activity.RESULT_OK)
                {
                    final boolean bConnected = (resultCode == Activity.RESULT_OK) ? true : false;
                    // Finishes the Kudo link only on RESULT_OK; other results leave the connection
                    // untouched.
                    m_AresKudoConnection.FinishConnection(bConnected);
                }
                break;

            case REQUEST_GOOGLE_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
                    {
                        // The chosen account name comes back in KEY_ACCOUNT_NAME; a missing name
                        // is logged to analytics as a failed link instead of being stored.
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            m_GoogleDriveConnection.SetAccountName(accountName);
                        }
                        else
                        {
                            CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive","Link","Failed");
                            CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive","User Action","Link");
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the account picker marks Drive as disconnected; other non-OK
                    // results are ignored.
                    m_GoogleDriveConnection.SetConnected(false);
                }

                break;

            case REQUEST_GOOGLE_NEED_PERMISSION: {
                final boolean bConnected;
                // A denied grant shows an alert and still finishes the connection, passing false.
                if (resultCode != Activity.RESULT_OK) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                    dlgAlert.setMessage(R.string.permission_get_failed).show();
                    bConnected = false;
                } else {
                    bConnected = true;
                }

                // FinishConnection runs in an AsyncTask background thread rather than on the main
                // thread; bConnected is final so the task can capture it.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params) {
                        m_GoogleDriveConnection.FinishConnection(bConnected);
                        return null;
                    }
                }.execute();
            }
            break;
            case REQUEST_REBUILD_FILELIST: {
                // Rebuilds the list whatever the result code.
                GetFileList().Rebuild();
                break;
            }
            case 100002:
                // On success, billing is re-checked on a background thread, because that thread
                // blocks on WaitObject until the inventory query reports back.
                if (resultCode == Activity.RESULT_OK) {
                    final Activity activity = this;

	                new AsyncTask<Void, Void, Void>() {
		                @Override
		                protected Void doInBackground(Void... params) {
		                	// re-check billing
			                try {
				                final WaitObject waitObject = new WaitObject();
				                CFxBilling cfxBilling = LicensingAndroidUtils.getInstance().GetBilling();
				                // The listener is an inner class of the CFxBilling instance, hence
				                // the qualified new; it runs the base handling first and then
				                // wakes the waiting thread.
				                cfxBilling.ReCheckAsync(Objects.requireNonNull(
                                            cfxBilling).new FxQueryInventoryFinishedListener() {
					                @Override
					                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						                // call super method
						                super.onQueryInventoryFinished(result, inventory);

						                waitObject.resume(); // wake up re-check thread
					                }
				                });

				                // show "loading ..." progress dialog
				                LicensingAndroidUtils.getInstance().showLoadingDialog(activity);
				                // Blocks this worker thread until resume is called from the
				                // listener; the loading dialog stays up for that whole time.
				                waitObject.suspend(); // wait until billing check has finished
				                LicensingAndroidUtils.getInstance().dismissLoadingDialog(activity); // dismiss progress dialog

			                } catch (IabHelper.IabAsyncInProgressException e) {
				                // If a billing operation is already in progress, ReCheckAsync
				                // throws before the loading dialog is shown, so the re-check is
				                // only logged and skipped.
				                Logger.getLogger(CFxFileBrowser.class.getName()).log(Level.SEVERE, null, e);
			                }
			                return null;
		                }
	                }.execute();
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Flushes pending analytics before the activity goes away and sets the flag that isDestroyed
     * reads.
     */
    public void onDestroy() {
        CFxApplication.GetApplication().GetAnalytics().Flush();
        m_bIsDestroyed = true;

        super.onDestroy();
    }


    /**
     * Returns this class's own flag rather than the framework's state, so it is false until
     * onDestroy runs.
     */
    public boolean isDestroyed() {
        return m_bIsDestroyed;
    }

    protected void onPause()
    {
        super.onPause();
        // The return value is ignored here; onResume is where an expired version is acted on.
        CFxTimeBomb.IsVersionExpired();
        // In-app messages are hidden while the browser is not in the foreground and shown again in
        // onResume; the flag check avoids calling an Intercom client that was never initialized.
        if (getResources().getInteger(R.integer.feature_intercom) == 1 && m_bIntercomIsInitialized)
        {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        }
    }

    protected void onStop()
    {
        super.onStop();
        CFxTimeBomb.IsVersionExpired();
        if (getResources().getInteger(R.integer.feature_intercom) == 1 && m_bIntercomIsInitialized)
        {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        }
    }

    protected void onResume() {
        super.onResume();
        // Marks this as the top activity and rechecks Dropbox authentication each time the screen
        // comes back.
        CFxApplication.GetApplication().SetTopActivity(this);
        m_DropBoxConnection.CheckAuth();

        // An expired build replaces the browser with the expired screen; finish only schedules the
        // close, so the rest of onResume still runs.
        if (CFxTimeBomb.IsVersionExpired()) {
            startActivity(new Intent(this, CFxTimeBombExpiredActivity.class));
            finish();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
                // Records the expiry state before a forced licence check, so only a change from
                // valid to expired triggers a list rebuild, which is posted to the UI thread of
                // the browser registered with the application.
                boolean wasExpired = licensing.isExpired();
                licensing.checkLicense(true);
                CFxApplication.GetApplication().GetAnalytics().updateUserProperties();
                boolean isExpired = licensing.isExpired();
                if (!wasExpired && isExpired) {
                    final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                    browser.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            browser.GetFileList().Rebuild();
                        }
                    });
                }
                return null;
            }
        }.execute();


        // Initializes Intercom if that has not happened yet, for example when data collection was
        // turned on since onCreate, and shows in-app messages again after onPause hid them.
        LoginIntercom();
        if (getResources().getInteger(R.integer.feature_intercom) == 1 && m_bIntercomIsInitialized)
        {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
        }
    }

    public CFxFileList GetContentAdapter() {
        return m_ListAdapter;
    }

    /**
     * Click handler for any view that uses the activity itself as listener: opens a blank document
     * with an empty path, as OnNewDocument does for local storage.
     */
    @Override
    public void onClick(View v) {
        CFxApplication.GetApplication().OpenDocument("");
    }

    /**
     * While the on-screen back button is visible, the hardware back key navigates up inside the
     * provider and consumes the event; only at the top level does it fall through to the default
     * behaviour.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // btn_back is read as a TextView here, which works because Button extends TextView.
            TextView tv = findViewById(R.id.btn_back);
            boolean bBackButtonVisible = (tv.getVisibility() == View.VISIBLE) ? true : false;
            if (bBackButtonVisible) {
                m_ListAdapter.GetProvider().GetBackButton().OnClick();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the back button exactly when the provider has a back item. In that case the greeting
     * is hidden, and on large or extra-large screens the button shows the item's display name;
     * otherwise ShowGreeting recalculates the greeting.
     */
    public void SetBackButton() {
        TextView tv = findViewById(R.id.tv_greeting);
        Button bt = findViewById(R.id.btn_back);

        CFxFileBrowserItem backButton = m_ListAdapter.GetProvider().GetBackButton();
        boolean visible = (backButton != null);

        if (visible) {
            tv.setVisibility(View.GONE);
            // Masking screenLayout leaves the size class, whose constants are ordered small <
            // normal < large < xlarge, so >= LARGE covers both large and xlarge.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                bt.setText(backButton.GetDisplayName());
        }
        else
            ShowGreeting();

        bt.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * visible takes a View visibility constant such as View.VISIBLE or View.GONE and applies it as
     * is.
     */
    public void ShowNewButton(int visible)
    {
        Button bt = findViewById(R.id.btn_newfile);
        bt.setVisibility(visible);
    }

    public void RemoveEntry(CFxFileBrowserItem item) {
        m_ListAdapter.remove(item);
    }

    /**
     * Posts to the UI thread, so background code can call it to refresh the list after changing
     * its data.
     */
    public void NotifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_ListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The greeting is hidden when the user is not logged in, the product code is 5, the hide flag
     * is set or the user is an MDM user. Otherwise the first and last names from the
     * <package>.LICENSE preferences are joined with one space and formatted into the greeting
     * resource. Both names default to empty, so a missing last name leaves a trailing space.
     */
    public void ShowGreeting() {
        TextView tv = findViewById(R.id.tv_greeting);
        String loginToken = LicensingAndroidUtils.getInstance().getLoginToken();
        boolean loggedIn = ((loginToken != null) && (!loginToken.isEmpty()));
        SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        boolean mdmUser = prefs.getBoolean("MDM", false);
        if (!loggedIn || CFxApplication.GetApplication().getProduct() == 5 || getResources().getBoolean(R.bool.explorer_hide_greeting_and_account_texts) || mdmUser) {
            tv.setVisibility(View.GONE);
        } else {
            String firstName = prefs.getString("firstName", "");
            String lastName = prefs.getString("lastName", "");
            String fullName = firstName + " " + lastName;
            String message = String.format(getResources().getString(R.string.greeting), fullName);
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a feedback mail to the feature_feedback_mail address, carrying the app name and
     * version, and lets the user pick an app through a chooser. A version that cannot be read
     * stays empty in the body, and a device with no matching app gets a toast instead of an
     * exception.
     */
    public static void sendMailToSupport(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = CFxApplication.GetApplication().getPackageManager().getPackageInfo(CFxApplication.GetApplication().GetPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Resources res = CFxApplication.GetApplication().getResources();
        String subject = res.getString(R.string.app_name) + " " + res.getString(R.string.feedback);
        String message = res.getString(R.string.licensing_supportmail_descr_feedback) + ":\n\n";
        message += String.format(res.getString(R.string.licensing_supportmail_body), version, res.getString(R.string.app_name));

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps.
        intent.setType("message/rfc822");

        String[] recipients = { res.getString(R.string.feature_feedback_mail) };
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            context.startActivity(Intent.createChooser(intent, res.getString(R.string.licensing_supportmail_activity)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.licensing_supportmail_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns 0 when writing is already allowed, including on releases before Android 6.0, where
     * permissions are granted at install. Otherwise it stores item, starts the runtime request
     * with the given code and returns -1; the work then continues in onRequestPermissionsResult,
     * which handles only REQUEST_SAVE_TO_LOCAL_DRAWINGS and REQUEST_ACCESS_LOCAL_DRAWINGS.
     */
    public int CheckWriteExternalStoragePermission(CFxFileBrowserItem item, int permission_request_code) {
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                m_Premission_Requested_Item = item;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission_request_code);
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Acts only when the first grant result is PERMISSION_GRANTED; an empty array, which the
     * platform delivers when the request is interrupted, counts as denied. On success both codes
     * first prepare the app directory, then either save the remembered item locally or open a
     * storage provider rooted at its URI. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean bResult = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
        switch (requestCode) {
            case REQUEST_SAVE_TO_LOCAL_DRAWINGS: {
                if (bResult){
                    CFxApplication.GetApplication().InitAresDirectory_on_permission_request();
                    if (m_Premission_Requested_Item != null)
                        m_Premission_Requested_Item.SaveLocal();
                }
                return;
            }

            case REQUEST_ACCESS_LOCAL_DRAWINGS: {
                if (bResult){
                    CFxApplication.GetApplication().InitAresDirectory_on_permission_request();
                    // Switches the list to a storage provider rooted at the URI of the item that
                    // asked for permission, then rebuilds it.
                    CFxStorageContentProvider provider = new CFxStorageContentProvider(m_Premission_Requested_Item.GetFileUri());
                    GetFileList().SetProvider(provider);
                    GetFileList().Rebuild();
                }
                return;
            }
        }
    }

    public void ShowEmptyCloudStorageWarning(String message) {
    }

    /**
     * Initializes Intercom once per flag cycle, when the feature is on and data collection is
     * allowed, which defaults to true. Credentials stored in the <package>.LICENSE preferences
     * register an identified user by email. If any of the three stored values is empty, the
     * built-in international keys are used instead and an anonymous user is registered. Either way
     * analytics are told Intercom is on, and in-app messages are made visible.
     */
    public void LoginIntercom() {

        SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        boolean bCollectData = prefs.getBoolean("CollectData", true);
        if (getResources().getInteger(R.integer.feature_intercom) == 1 && !m_bIntercomIsInitialized && bCollectData) {
            String intercomAndroidApiKey = prefs.getString("intercomAndroidApiKey", "");
            String intercomApplicationId = prefs.getString("intercomAppId", "");
            String intercomEmail = prefs.getString("intercomEmail", "");


            if(intercomEmail.isEmpty() || intercomApplicationId.isEmpty() || intercomAndroidApiKey.isEmpty()){
            	String internationalApiKey = getResources().getString(R.string.intercom_api_key_international);
            	String internationalAppId = getResources().getString(R.string.intercom_app_id_international);

                Locale current = Locale.getDefault();
                // Example: a default locale with country "jp" or "JP" matches, but an empty Japan
                // key or app id leaves the international pair in place.
                if (current.getCountry().compareToIgnoreCase("JP") == 0) {
                    String japanApiKey = getResources().getString(R.string.intercom_api_key_japan);
                    String japanAppId = getResources().getString(R.string.intercom_app_id_japan);

                    if (!japanApiKey.isEmpty() && !japanAppId.isEmpty()) {
                        internationalApiKey = japanApiKey;
                        internationalAppId = japanAppId;
                    }
                }

                Intercom.initialize(CFxApplication.GetApplication(), internationalApiKey, internationalAppId);

                Intercom.client().registerUnidentifiedUser();
                CFxApplication.GetApplication().GetAnalytics().EnableIntercom(true);

                m_bIntercomIsInitialized = true;
            }else {
                Intercom.initialize(CFxApplication.GetApplication(), intercomAndroidApiKey, intercomApplicationId);

                Registration registration = Registration.create().withEmail(intercomEmail);


                Intercom.client().registerIdentifiedUser(
                        registration
                );
                CFxApplication.GetApplication().GetAnalytics().EnableIntercom(true);

                m_bIntercomIsInitialized = true;
            }
        }

        if (getResources().getInteger(R.integer.feature_intercom) == 1 && m_bIntercomIsInitialized)
        {
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
        }
    }
    /**
     * Does nothing when the Intercom feature is off. Otherwise it removes the stored Intercom
     * credentials, logs the client out if it was initialized and clears the flag. The next
     * LoginIntercom then initializes again and, with the credentials gone and data collection
     * still allowed, registers an anonymous user.
     */
    public void LogoutIntercom() {
        SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (getResources().getInteger(R.integer.feature_intercom) == 1) {
            editor.remove("intercomEmail");
            editor.remove("intercomAndroidApiKey");
            editor.remove("intercomAppId");
            // commit writes synchronously, so the removal is stored before the client is logged
            // out.
            editor.commit();

            if (m_bIntercomIsInitialized) {
                Intercom.client().logout();
            }
            CFxApplication.GetApplication().GetAnalytics().EnableIntercom(false);

            m_bIntercomIsInitialized = false;
        }
    }

}
