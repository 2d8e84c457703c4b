/*
 * Builds the list of items for the local-storage browser. With a folder path set, Populate lists
 * that folder's subfolders and accepted files, folders first and then by name ignoring case, and
 * starts a FileObserver that rebuilds the list when a file written in the folder is closed. With
 * no path, PopulateStartup returns a three-item root and starts FillWithCloudsTask. That task
 * waits for the AresKudo capability check, then adds Kudo items on the UI thread, or adds the
 * native cloud entries through addNativeClouds. FreeResources stops the observer, and the next
 * Populate of a folder starts a new one.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.view.View;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;
import com.pelvaria.licensing.utils.LicensingUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CFxStorageContentProvider extends CFxFileBrowserContentProvider
{
	private static final String LOG_TAG = "CFxStorgeCntntProvidr";
	
	/**
	 * Null or empty selects the startup root in Populate; any other value is listed as a
	 * directory.
	 */
	String 					m_Folder;
	/**
	 * Created on the first Populate of a real folder and kept until FreeResources, so repeated
	 * refreshes don't stack observers.
	 */
	CFxFodlerObserver 		m_FolderListener;
	/**
	 * Recomputed on every Populate; null at the startup root, so no back button is offered there.
	 */
	CFxStorageFolder 		m_BackFolder;
	/**
	 * Shared by FillWithCloudsTask and the dialog's listeners so only one licensing dialog is
	 * built; both listeners reset it to null when the dialog closes.
	 */
	AlertDialog 			m_alertDialog = null;
	
	public CFxStorageContentProvider(String folder)
	{
		m_Folder = folder;
	}

	List <CFxFileBrowserItem> Populate()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

		// The AresKudo button is shown only when the feature integer is at least 1, the capability
		// is held, the license is not expired and the account is linked; otherwise it is set to
		// GONE.
		if (browser.getResources().getInteger(R.integer.feature_cloud_areskudo) >= 1)
		{
			View Button = browser.findViewById(R.id.btn_areskudo);
			if (CFxCapabilities.getInstance().HasCapability("arestouch.areskudo") && !LicensingAndroidUtils.getInstance().isExpired() && browser.GetAresKudo().IsLinked())
				Button.setVisibility(View.VISIBLE);
			else
				Button.setVisibility(View.GONE);
		}

		if (m_Folder != null && !m_Folder.isEmpty())
		{
			browser.SetBackgroundText(0);
			List <CFxFileBrowserItem> rv = new Vector<>();
			File root = new File(m_Folder);
			rv.add(new CFxSeparator(root.getName()));

			// Inside the drawing root, back returns to the startup list (an empty path makes
			// Populate call PopulateStartup). Elsewhere it goes to the parent, e.g.
			// "/sdcard/Drawings/sub" backs to "/sdcard/Drawings".
			if (CFxApplication.GetApplication().GetDrawingPath().compareTo(m_Folder) == 0)
				m_BackFolder = new CFxStorageFolder("", true);   // back to cloud folders
			else
				m_BackFolder = new CFxStorageFolder(root.getParent(), true);   // back to parent folder

			// A missing path or a plain file yields just the header separator, but
			// OnRefreshFinished is still called so the refresh completes.
			if(!root.isDirectory())
			{
				OnRefreshFinished();
				return rv;
			}


			File [] list = root.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					// Only these five types pass the filter; any other type GetFileType returns is
					// hidden from the listing.
					switch(GetFileType(file.getAbsolutePath()))
					{
						case Drawing:
						case Image:
						case Pdf:
						case Other:
						case Folder:
							return true;
					}				
					return false;
				}	
			});
			
			// listFiles returns null on an I/O error, leaving only the header.
			if(list!= null)
			{

				ArrayList <File> files = new ArrayList <File>(Arrays.asList(list));
				Collections.sort(files, new FileComparator());
				
				for(File srcFile : files)
				{
					if(srcFile.isDirectory())
					{
						rv.add(new CFxStorageFolder(srcFile.getAbsolutePath()));	
					}
					else
					{
						rv.add(new CFxStorageDrawing(srcFile.getAbsolutePath()));
					}
				}
			}
			
			// Watching starts only after the first successful listing, and only once per provider.
			if (m_FolderListener == null)
			{
				m_FolderListener = new CFxFodlerObserver(m_Folder);
				m_FolderListener.startWatching();
			}
			
			OnRefreshFinished();
		
			return rv;
		}
		else
		{
			m_BackFolder = null;
			return PopulateStartup();
		}
	}

	@Override
	public void FreeResources()
	{
		if (m_FolderListener != null)
		{
			m_FolderListener.stopWatching();
			m_FolderListener = null;
		}
	}

	/**
	 * The three items returned here are what addNativeClouds and onPostExecute test with
	 * getCount() == 3 to know the root list is still untouched. Index 2, the cloud separator, is
	 * where onProgressUpdate shows the add-storage control.
	 */
	private List<CFxFileBrowserItem> PopulateStartup()
	{
		Resources res = CFxApplication.GetApplication().GetBrowser().getResources();

		List <CFxFileBrowserItem> rv = new Vector<>();

		rv.add(new CFxSeparator(res.getString(R.string.file_browser_local)));
		rv.add(new CFxStorageFolder(CFxApplication.GetApplication().GetDrawingPath()));

		rv.add(new CFxSeparator(res.getString(R.string.file_browser_cloud)));
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queuing on the default serial executor; the provider is passed as params[0].
		new FillWithCloudsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

		return rv;
	}
	
	/**
	 * Orders directories before files, and two entries of the same kind by name ignoring case;
	 * e.g. dir "b", file "A.dwg", dir "a" sort to a, b, A.dwg.
	 */
	public class FileComparator implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
		    if (file1.isDirectory() && file2.isFile())
		        return -1;
		    else if (file2.isDirectory() && file1.isFile())
		        return 1;
		    else
		        return file1.getName().compareToIgnoreCase(file2.getName());
		}
	}
	
	/**
	 * Called from the background task, so the list change is posted to the UI thread and rechecked
	 * there.
	 */
	private void addNativeClouds()
	{
		final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		browser.runOnUiThread(new Runnable() {			
			@Override
			public void run()
			{
				final CFxFileList fl = browser.GetFileList();				
				
				// native clouds may only be added into the empty root directory
				if (fl.GetProvider() != CFxStorageContentProvider.this || fl.getCount() != 3)
					return;
				
				// Locks the same list monitor as onPostExecute's addAll, so the two appends don't
				// interleave.
				synchronized (fl)
				{				
					Resources res = browser.getResources();
					
					// A cloud entry is added only when its feature integer is exactly 1.
					final int nDropbox =    res.getInteger(R.integer.feature_cloud_dropbox);
					final int nGoogleDrive =    res.getInteger(R.integer.feature_cloud_googledrive);
					final int nBox =    res.getInteger(R.integer.feature_cloud_box);

					if (nDropbox == 1)
						fl.add(new CFxDropBoxAccount());

					if (nGoogleDrive == 1)
						fl.add(new CFxGoogleDriveFolder());

					if (nBox == 1)
						fl.add(new CFxBoxFolder());
				}
			}
		});					
	}

	@Override
	public CFxFileBrowserItem GetBackButton()
	{
		return m_BackFolder;
	}

	@Override
	public String GetLocalPath()
	{
		return m_Folder;
	}

	/**
	 * Reacts only to CLOSE_WRITE. onEvent runs on the observer's own thread, so the rebuild is
	 * posted to the UI thread. Events are dropped while a document is open.
	 */
	public class CFxFodlerObserver extends FileObserver
	{
		public CFxFodlerObserver(String path)
		{
			super(path, CLOSE_WRITE);
		}
		
		@Override
		public void onEvent(int event, String path)
		{
			if (CFxApplication.GetApplication().IsDocumentOpened())
				return;

			final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			browser.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
				}
			});
		}
	}

	/**
	 * Static task that reaches its provider only through doInBackground's argument. onPreExecute
	 * runs first on the UI thread and either requests the capability or resumes
	 * waitForKudoCapability at once. doInBackground blocks on that object, then fills items.
	 * onPostExecute appends them only if the root list is still showing.
	 */
	private static class FillWithCloudsTask extends AsyncTask <Object, Void, Boolean>
	{
		WaitObject waitForKudoCapability = new WaitObject();
		int featureCloudAresKudo;
		List<CFxFileBrowserItem> items = new Vector<>();
		CFxStorageContentProvider thisStorageContentProvider;
		/**
		 * Set in the background when the first link attempt fails; read on the UI thread in
		 * onPostExecute to show the licensing dialog instead of adding items.
		 */
		boolean kudoLoginFailed = false;

		@Override
		protected void onPreExecute()
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			featureCloudAresKudo = browser.getResources().getInteger(R.integer.feature_cloud_areskudo);

			browser.SetBackgroundText(R.string.checking_storages);

			// The capability request is posted only when the feature is enabled and the capability
			// is missing; its callback resumes the background wait, otherwise the wait is released
			// immediately.
			if (featureCloudAresKudo >= 1 && !CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"))
			{
				LicensingAndroidUtils t = LicensingAndroidUtils.getInstance();
					BusProvider.getInstance().post(new CapabilitiesEvent("arestouch.areskudo",
							t.getLoginToken(),
							new Runnable() {
								@Override
								public void run() {
									waitForKudoCapability.resume();
								}
							}));
			}
			else
				waitForKudoCapability.resume();
		}

		/**
		 * Triggered by publishProgress once Kudo content will be shown. It marks the cloud
		 * separator (index 2) with the add-storage control, if the root list is still current, and
		 * reveals the Kudo button.
		 */
		protected void onProgressUpdate(Void... progress)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxFileList fl = browser.GetFileList();

			if (browser.GetContentAdapter().GetProvider() == thisStorageContentProvider && fl.getCount() >= 3)
			{
				fl.getItem(2).ShowAddStorage(true);
			}

			View Btn = browser.findViewById(R.id.btn_areskudo);
			Btn.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxFileList fl = browser.GetFileList();

			browser.SetBackgroundText(0);

			// If the user navigated away meanwhile, the list belongs to another provider and is
			// left alone.
			if (fl.GetProvider() != thisStorageContentProvider)
			{
				thisStorageContentProvider.OnRefreshFinished();
				return;
			}

			if (kudoLoginFailed)
			{
				final LicensingUtils licensingUtils = LicensingUtils.getInstance();
				final CFxFileBrowser fileBrowser = browser;
				// The dialog appears at most until the user dismisses it once: OK and cancel both
				// set mKudoMessageLocked.
				if (!licensingUtils.mKudoMessageLocked && !fileBrowser.isFinishing() && !fileBrowser.isDestroyed()) {
					if (thisStorageContentProvider.m_alertDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(fileBrowser);
						builder.setMessage(R.string.kudo_no_valid_license);
						builder.setTitle(R.string.licensing_error_title);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								licensingUtils.mKudoMessageLocked = true;
								thisStorageContentProvider.m_alertDialog = null;

							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								licensingUtils.mKudoMessageLocked = true;
								thisStorageContentProvider.m_alertDialog = null;
							}
						});
						thisStorageContentProvider.m_alertDialog = builder.create();
					}
					if (!thisStorageContentProvider.m_alertDialog.isShowing())
						thisStorageContentProvider.m_alertDialog.show();
				}
			}
			else
			{
				// Items are appended only while the list still holds just the three startup
				// entries. With nothing to add, the background text tells "no integrations" apart
				// from "offline".
				if (fl.getCount() == 3)
				{
					if (items.size() == 0 && thisStorageContentProvider == browser.GetFileList().GetProvider())
						browser.SetBackgroundText(LicensingAndroidUtils.isNetworkAvailable() ? R.string.no_connected_kudo_integrations : R.string.offline_kudo_root_is_empty);
					else
					{
						synchronized (fl)
						{
							fl.addAll(items);
						}
					}
				}
			}

			thisStorageContentProvider.OnRefreshFinished();
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			thisStorageContentProvider = (CFxStorageContentProvider)params[0];
			final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			// Blocks until onPreExecute or the capability reply resumes the wait.
			waitForKudoCapability.suspend();

			boolean bOfflineCapAresKudo = false;
			{
				// "kudo_cap" is a cached capability flag that lets Kudo content be shown while
				// offline.
				SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
				bOfflineCapAresKudo = pref.getBoolean("kudo_cap", false);
			}

			LicensingAndroidUtils t = LicensingAndroidUtils.getInstance();
			if (featureCloudAresKudo >= 1 &&
					((CFxCapabilities.getInstance().HasCapability("arestouch.areskudo")) ||
							(!LicensingAndroidUtils.isNetworkAvailable() && bOfflineCapAresKudo)) &&
					!t.isExpired())
			{
				class ResultHelper
				{
					boolean bConnected;
				}

				final CFxAresKudoConnection Connection = browser.GetAresKudo();

				boolean check_cached = false;
				// First pass, online and unlinked: LinkAccount runs, and on success the loop
				// repeats to fill items as linked. Offline with the cached flag: items are filled,
				// then a link is attempted and its result ignored.
				while (true)
				{
					boolean bLinked = Connection.IsLinked();
					if (bLinked || (!LicensingAndroidUtils.isNetworkAvailable() && bOfflineCapAresKudo))
					{
						publishProgress();
						// Feature value 1 shows a single Kudo folder entry; higher values list the
						// Kudo root's contents inline.
						if (featureCloudAresKudo == 1)
						{
							items.add(new CFxAresKudoFolder());
						}
						else
						{
							CFxKudoItem rootFolder = Connection.GetRootFolder();

							// Go back to root to ensure list consistency
							CFxKudoItem Current = Connection.GetCurrentFolder();
							// Pops the connection's folder stack down to the root; if the root was
							// never on it the stack ends empty and the root is pushed.
							while (Current != null && Current != rootFolder)
								Current = Connection.PopFolder();

							if (Connection.GetCurrentFolder() == null) // Current folder was not found in stack
								Connection.PushFolder(rootFolder);

							// A manual refresh while online deletes the cached .png previews so
							// they are fetched again.
							if (browser.IsManualRefresh())
							{
								if (LicensingAndroidUtils.isNetworkAvailable())
								{
									// clean up the cached previews when refreshed manually
									File cacheDir = new File(CFxAresKudoConnection.GetCacheDirForUser());
									File []  list = cacheDir.listFiles();
									if (list != null)
									{
										for (File file : list)
										{
											if (file.isFile() && file.getName().endsWith(".png"))
												file.delete();
										}

									}
								}
							}

							final WaitObject Wait2 = new WaitObject();
							Vector<CFxAresKudoDrawing> SharedDocs = new Vector<>();
							CFxAresKudoContentProvider.RequestFolderContentAndFillLists(thisStorageContentProvider, rootFolder, items, SharedDocs,
									new Runnable()
									{
										@Override
										public void run()
										{
											Wait2.resume();
										}
									});
							// Blocks the background thread until the folder request's callback
							// runs.
							Wait2.suspend();
						}

						if (bLinked)
							return true;

						check_cached = true;
					}

					final ResultHelper rv = new ResultHelper();

					final WaitObject Wait = new WaitObject();
					Connection.SetOnConnectedListener(new CFxAresKudoConnection.OnConnectedListener()
					{
						@Override
						public void onConnected(boolean bConnected)
						{
							Connection.SetOnConnectedListener(null);
							rv.bConnected = bConnected;
							Wait.resume();
						}
					});
					Connection.LinkAccount();
					Wait.suspend();

					// A failed first link drops the capability and its cached flag, falls back to
					// native clouds and flags the dialog; the offline path skips this.
					if (!check_cached)
					{
						if (rv.bConnected)
							continue;

						CFxCapabilities.getInstance().RemoveCapability("arestouch.areskudo");
						SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
						SharedPreferences.Editor Editor = pref.edit();
						Editor.remove("kudo_cap");
						Editor.commit();
						thisStorageContentProvider.addNativeClouds();
						kudoLoginFailed = true;
					}

					return true;
				}
			}

			// Kudo doesn't apply here, so only the native cloud entries are added; onPostExecute
			// ignores the returned value.
			thisStorageContentProvider.addNativeClouds();
			return false;
		}
	}
}
