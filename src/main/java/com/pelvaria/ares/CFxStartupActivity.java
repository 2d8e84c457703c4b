/*
 * Startup entry activity that brings the app up and routes an incoming drawing. A non-MAIN launch
 * first resolves a file or content URI and rejects anything but .dwg or .dxf. It then copies the
 * stream into the local drawing directory on a CopyAndContinueTask, after waiting for
 * write-storage permission. ContinueCreation then shows the splash, binds Qt to the activity, and
 * either asks for privacy acceptance or starts IntentLauncher. IntentLauncher initializes the
 * application and ends in onLicensingFinished, which opens the document or the file browser.
 * fetchPermissions blocks its calling thread on a WaitObject that onRequestPermissionsResult
 * releases. m_sFileName and m_bOpenFile carry the copied path to onDestroy, which opens it.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

public class CFxStartupActivity extends Activity
{
	/**
	 * Result codes for onLicensingFinished; only LICENSING_ABORT is tested, so any other value
	 * counts as not aborted.
	 */
	public static final int LICENSING_FINISHED = 0;
	public static final int LICENSING_ABORT = 1;
	private static final String LOG_TAG = "CFxStartupActivity";

	private static final String TAG = CFxStartupActivity.class.getName();

	/**
	 * Written by the request thread and by onRequestPermissionsResult, and read by the thread that
	 * waited in fetchPermissions.
	 */
	private boolean m_bWriteStoragePermissionAccepted;
	private WaitObject m_waitForPermissions;
	/**
	 * Only forwarded to the file browser as the "show_subscription" extra.
	 */
	boolean m_bShowSubscription = false;
	/**
	 * Path of the local copy made by CopyAndContinueTask, returned by getDrawingPath.
	 */
	String m_sFileName;
	private Intent m_Intent;
	/**
	 * When true, onDestroy opens m_sFileName.
	 */
	boolean m_bOpenFile;
	/**
	 * Set in onDestroy and cleared when IntentLauncher starts, so the launcher skips licensing if
	 * the activity died during initialization.
	 */
	boolean m_bIsDestroyed;

	/**
	 * The params are, in order, the activity, an input stream that may be null, the cache path and
	 * the source path; the permission wait and the copy both run off the UI thread.
	 */
	private static class CopyAndContinueTask extends AsyncTask<Object, Void, CFxStartupActivity>
	{
		@Override
		protected CFxStartupActivity doInBackground(Object... params)
		{
			CFxStartupActivity activity = (CFxStartupActivity) params[0];
			InputStream in = (InputStream) params[1];
			String cacheFileName = (String) params[2];
			String uri = (String) params[3];

			// Blocks this background thread until the permission is granted or the user cancels.
			activity.fetchPermissions();

			if (activity.m_bWriteStoragePermissionAccepted)
			{
				// With no stream from the resolver, the source path is opened directly as a file.
				if (in == null)
				{
					try
					{
						in = new FileInputStream(uri);
					}
					catch (FileNotFoundException e)
					{
						Log.e(LOG_TAG, "Cannot open file from Intent with file URI");
					}
				}

				// First create dir, in case it didn't exist yet
				File f = new File(ExtendWithDrawingPath(null));
				// FileOutputStream cannot create missing parent directories, so the directory must
				// exist before the copy.
				f.mkdirs();

				InputStreamToFile(in, cacheFileName);

				// Files opened only for viewing are made read-only in the cache; a failure is just
				// logged.
				if (Intent.ACTION_VIEW.equals(activity.getIntent().getAction()))
				{
					f = new File(cacheFileName);
					if (!f.setReadOnly())
					{
						Log.e(LOG_TAG, "Cannot set cache file to read-only for ACTION_VIEW");
					}
				}

				activity.m_sFileName = cacheFileName;
				// Makes onDestroy open the copied drawing.
				activity.m_bOpenFile = true;
			}
			return activity;
		}

		@Override
		protected void onPostExecute(CFxStartupActivity activity)
		{
			// Runs on the UI thread, so ContinueCreation can set the content view; refused
			// permission ends the activity.
			if (activity.m_bWriteStoragePermissionAccepted)
				ContinueCreation(activity);
			else
				activity.finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_bIsDestroyed = true;
		// OpenFile does nothing if a document is already active.
		if (m_bOpenFile)
			OpenFile(m_sFileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CFxFirstRunActivity.PreallocateWebView();

		m_Intent = getIntent();
		String intentAction = m_Intent.getAction();
		m_bOpenFile = false;

		// If local file is to be created, issues the needed rights request
		if (m_Intent != null && intentAction != null && intentAction.compareTo(Intent.ACTION_MAIN) != 0)
		{
			// Any non-MAIN launch marks licensing finished before the intent is examined.
			LicensingAndroidUtils instance = LicensingAndroidUtils.getInstance();
			instance.finishLicensing();

			// False means the copy task or an error dialog now owns the flow; the task reaches
			// ContinueCreation from onPostExecute.
			if (!PathFromIntentDone(m_Intent))
				return;
		}

		ContinueCreation(this);
	}

	/**
	 * Static so the copy task can call it with the activity it carries.
	 */
	private static void ContinueCreation(CFxStartupActivity activity)
	{
		Resources res = CFxApplication.GetApplication().getResources();
		// With the disable-licensing flag at 1, licensing is marked finished unless getProduct()
		// returns 5.
		if (res.getInteger(R.integer.feature_disable_licensing) == 1
				&& CFxApplication.GetApplication().getProduct() != 5)
		{
			LicensingAndroidUtils.getInstance().finishLicensing();
		}

		activity.setContentView(R.layout.splash);

		QtNative.setActivity(activity, new QtActivityDelegate());

		int enableEULA = res.getInteger(R.integer.feature_accept_license);
		int eulaVersion = res.getInteger(R.integer.eula_version);
		int prevEulaVersion = CFxApplication
				.GetApplication()
				.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE",
						Context.MODE_PRIVATE).getInt("accepted_eula_version", 0);

		// The agreement is shown when the resource version exceeds the stored accepted version
		// (default 0); e.g. a resource version of 3 with 2 stored shows it, and 3 stored skips it.
		if (enableEULA == 1 && eulaVersion > prevEulaVersion)
		{
			String language = CFxApplication.GetApplication().GetLanguage();
			String url = "file:///android_asset/Support/messages/" + language + "/Accept_Privacy_Policy.html";
			Intent intent = new Intent(activity, CFxPrivacyStartupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("url", url);
			intent.putExtra("title", res.getString(R.string.privacy_statement));
			// Request code 100010 is handled in onActivityResult, which starts IntentLauncher on
			// acceptance.
			activity.startActivityForResult(intent, 100010);
		}
		else
		{
			activity.new IntentLauncher().start();
		}
	}

	/**
	 * Both callers run on background threads; the result callback and the retry dialog need the UI
	 * thread, so the wait happens elsewhere.
	 */
	private void fetchPermissions()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// Request from a separate thread and block the calling thread until the result arrives
				m_waitForPermissions = new WaitObject();
				new Thread()
				{
					@Override
					public void run()
					{
						m_bWriteStoragePermissionAccepted = false;
						ActivityCompat.requestPermissions(CFxStartupActivity.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4 /*
																								 * 4 right now -
																								 * just a number
																								 */);
					}
				}.start();
				// Released by onRequestPermissionsResult on grant, or by the dialog's cancel
				// button.
				m_waitForPermissions.suspend();
			}
			else
			{
				// we have the permission
				m_bWriteStoragePermissionAccepted = true;
			}
		}
		else
		{
			// no need to ask in older Android versions.
			m_bWriteStoragePermissionAccepted = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
		@NonNull int[] grantResults)
	{
		// A result arriving with no waiter is logged and ignored.
		if (m_waitForPermissions == null)
		{
			Log.e(TAG, "cannot handle permission result without WaitObject!");
			return;
		}
		// An empty grantResults, as for a cancelled request, counts as denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			m_bWriteStoragePermissionAccepted = true;
			m_waitForPermissions.resume();
		}
		else
		{
			m_bWriteStoragePermissionAccepted = false;
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(CFxStartupActivity.this)
							.setTitle(R.string.write_storage_permission_title)
							.setMessage(R.string.write_storage_permission_message)
							.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Retry issues a new request whose result comes back to this
									// method, so the waiter stays suspended until a grant or
									// cancel.
									ActivityCompat
											.requestPermissions(
													CFxStartupActivity.this,
													new String[] {
															Manifest.permission.WRITE_EXTERNAL_STORAGE
													}, 4 /*
														 * 4 right now - just a
														 * number
														 */);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Releases the waiter with the flag false, so the copy task
									// finishes the activity.
									m_waitForPermissions.resume();
								}
							}).show();
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CFxApplication.GetApplication().SetTopActivity(this);
	}

	/**
	 * This creates a valid drawing path from an Intent
	 *
	 * @param intent
	 * @return True if intent handled and UI can be built. False if copy process comes in or the intent cannot be
	 *         handled
	 */
	private boolean PathFromIntentDone(Intent intent)
	{
		// Without an intent or an application there is nothing to copy, so startup proceeds
		// normally.
		if (intent == null || CFxApplication.GetApplication() == null)
			return true;

		String fileName = null;
		InputStream in = null;

		try
		{
			String scheme = intent.getScheme();
			ContentResolver resolver = getContentResolver();

			if (ContentResolver.SCHEME_FILE.equals(scheme))
			{
				Uri uri = intent.getData();
				if (uri == null)
				{
					Log.e(LOG_TAG, "Cannot get file URI");
					return false;
				}

				fileName = uri.getPath();
				in = resolver.openInputStream(uri);
			}
			else if (ContentResolver.SCHEME_CONTENT.equals(scheme))
			{
				Uri uri = intent.getData();
				if (uri == null)
				{
					Log.e(LOG_TAG, "Cannot open null URI");
					return false;
				}

				// Content URIs take the provider's display name, falling back to "imported.dwg".
				fileName = getContentName(resolver, uri);
				if (fileName == null || fileName.isEmpty())
					fileName = "imported.dwg";

				in = resolver.openInputStream(uri);
			}
			else
			{
				Log.e(LOG_TAG, "Unexpected scheme in URI");
				return false;
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing stream leaves fileName null, so the method returns true and startup
			// continues without a file.
			Log.e(LOG_TAG, "Unexpected exception " + e.getMessage());
			in = null;
			fileName = null;
		}

		// Launches new thread if a path is ready
		if (fileName != null)
		{
			// Example: "Plan.DWG" gives "dwg"; a name with no dot such as "readme" makes
			// lastIndexOf return -1, so the whole name becomes the extension and is rejected.
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			if (!"dwg".equals(extension) && !"dxf".equals(extension))
			{
				new AlertDialog.Builder(this).setMessage(R.string.unsupported_file_type)
						.setNeutralButton(R.string.back, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).show();

				// The dialog's back button finishes the activity.
				return false;
			}

			// Example: "/sdcard/a/plan.dwg" becomes "<local dir>/plan.dwg".
			String cacheFileName = ExtendWithDrawingPath(fileName.substring(fileName.lastIndexOf('/') + 1));
			new CopyAndContinueTask().execute(this, in, cacheFileName, fileName);
			return false;
		}

		return true;
	}

	private void OpenFile(String fileName)
	{
		if (CFxApplication.GetApplication() != null)
			if (CFxApplication.GetApplication().GetActiveDocument() == null)
				CFxApplication.GetApplication().OpenDocument(fileName);
	}

	private String getContentName(ContentResolver resolver, Uri uri)
	{
		// Returns null when there is no cursor, no row or no DISPLAY_NAME column; the cursor is
		// closed on every path.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null)
			return null;
		try
		{
			if (!cursor.moveToFirst())
				return null;
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (nameIndex >= 0)
				return cursor.getString(nameIndex);
			else
				return null;
		}
		finally
		{
			cursor.close();
		}
	}

	private static String ExtendWithDrawingPath(String sPath)
	{
		// A null name yields the directory itself, which the copy task uses for mkdirs.
		String sDest = CFxJNIEntryPoint.makeFullPath(2, "local");
		if (sPath != null)
			sDest += File.separator + sPath;

		return sDest;
	}

	private static void InputStreamToFile(InputStream in, String sFile)
	{
		try
		{
			int unique = 0;
			File out;

			// Drops the last character unless it is '/'; e.g. ".../plan.dwg" gives ".../plan.dw",
			// so probes run ".../plan.dw1", ".../plan.dw2", … until a free name is found.
			String filePrefix = sFile.replaceFirst("[^/]$", "");
			do
			{
				out = new File(filePrefix + (++unique));
			}
			while (out.exists());

			OutputStream fos = new FileOutputStream(out);
			try
			{
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1)
				{
					fos.write(buf, 0, len);
				}
			}
			finally
			{
				fos.close();
			}

			// To avoid name conflicts, the data is written to a uniquely numbered file and renamed here
			if (!out.renameTo(new File(sFile)))
				Log.e(LOG_TAG, "Rename failed");
		}
		catch (Exception e)
		{
			// Exceptions are logged but not rethrown, so the caller cannot tell whether the copy
			// succeeded.
			Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage(), e);
		}
		finally
		{
			// The input stream is closed on every path when it is not null.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Cannot close input stream");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// Request code 0 is treated as a licensing result.
		case 0:
			onLicensingFinished(resultCode);
			break;
		case 100010:
			// Declining the privacy statement ends startup, and super is not called.
			if (resultCode != RESULT_OK)
			{
				finish();
				return;
			}
			new IntentLauncher().start();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onLicensingFinished(int resultCode)
	{
		// VIEW and EDIT launches open the copied drawing directly; other launches go to the file
		// browser.
		if (isActionViewOrActionEdit(m_Intent))
		{
			Bundle extras = m_Intent.getExtras();

			String email = null;
			String password = null;
			if (extras != null)
			{
				email = extras.getString("email");
				password = extras.getString("password");
			}

			// Goes ahead unless licensing was aborted with both credentials present.
			if (resultCode != LICENSING_ABORT || email == null || password == null)
			{
				if(CFxApplication.GetApplication().GetActiveDocument() != null)
				{
					// An already open document blocks opening, and this path returns without
					// reaching finish().
					CFxApplication.FailBecauseOtherDocumentIsOpen(this, true);
					return;
				}
				else
				{
					CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
					if (browser != null)
						browser.finish();

					CFxApplication.GetApplication().OpenDocument(getDrawingPath(), m_Intent, this);
				}
			}
			else
			{
				// Cleared so onDestroy opens nothing.
				m_bOpenFile = false;
				this.finish();
				return;
			}
		}
		else if (resultCode != LICENSING_ABORT && LicensingAndroidUtils.getInstance().isLicensingFinished())
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
			// With both browser and document alive, opening is deferred to onDestroy.
			if (browser != null && document != null)
			{
				m_bOpenFile = true;
			}
			else
			{
				Intent intent = new Intent(this, CFxFileBrowser.class);
				intent.putExtra("file", getDrawingPath());
				intent.putExtra("show_subscription", m_bShowSubscription);
				startActivity(intent);
				m_bOpenFile = false;
			}
		}

		// Every path that did not return above ends the activity here.
		this.finish();
	}

	public static boolean isActionViewOrActionEdit(Intent intent)
	{
		// A null action gives false; each comparison is an exact match.
		return intent.getAction() != null
				&& (intent.getAction().compareTo(Intent.ACTION_EDIT) == 0 || intent.getAction().compareTo(Intent.ACTION_VIEW) == 0);
	}

	String getDrawingPath()
	{
		return m_sFileName;
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-inflates the splash for the new configuration.
		setContentView(R.layout.splash);
	}

	/**
	 * Runs on its own thread, so onLicensingFinished and CheckLicense are called from this thread.
	 */
	private class IntentLauncher extends Thread
	{
		@Override
		public void run()
		{
			m_bIsDestroyed = false;

			if (!CFxTimeBomb.IsVersionExpired())
			{
				// Credentials are read only from VIEW or EDIT intents.
				boolean op = isActionViewOrActionEdit(m_Intent);
				String email = null;
				String password = null;

				if (op)
				{
					Bundle extras = m_Intent.getExtras();

					if (extras != null)
					{
						email = extras.getString("email");
						password = extras.getString("password");
					}
				}

				try
				{
					fetchPermissions();

					if (CFxApplication.GetApplication().IsInitialized())
					{
						// True only for ACTION_MAIN launches.
						boolean actionView = Intent.ACTION_MAIN.equals(m_Intent.getAction());

						String drawingPath = getDrawingPath();

						CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
						// A live browser with a non-empty path on a MAIN launch opens the drawing
						// directly, with no licensing step.
						if (browser != null && !browser.isDestroyed() && drawingPath != null
								&& !drawingPath.isEmpty() && actionView)
						{
							CFxApplication.GetApplication().OpenDocument(drawingPath);
						}
						else
						{
							// Licensing already finished without a full credential pair completes
							// at once; otherwise the license is checked.
							if (LicensingAndroidUtils.getInstance().isLicensingFinished()
									&& (email == null || password == null))
							{
								onLicensingFinished(LICENSING_FINISHED);
							}
							else
							{
								CFxApplication.GetApplication().GetLicenseInfo().CheckLicense(CFxStartupActivity.this, true);
							}
						}
						return;
					}
					else
					{
						// The first start initializes here, then falls through to the licensing
						// step below.
						CFxApplication.GetApplication().InitApplication();
					}
				}
				catch (Exception e)
				{
					// An exception is logged and also falls through to the licensing step.
					Log.e(TAG, "IntentLauncher Exception", e);
				}

				if (!m_bIsDestroyed)
				{
					if (LicensingAndroidUtils.getInstance().isLicensingFinished()
							&& (email == null || password == null))
					{
						onLicensingFinished(LICENSING_FINISHED);
					}
					else
					{
						CFxApplication.GetApplication().GetLicenseInfo().CheckLicense(CFxStartupActivity.this, true);
					}
				}
			}
			else
			{
				// An expired version replaces startup with the expiry screen.
				Intent intent = new Intent(CFxStartupActivity.this, CFxTimeBombExpiredActivity.class);
				startActivity(intent);
				CFxStartupActivity.this.finish();
			}
		}
	}
}
