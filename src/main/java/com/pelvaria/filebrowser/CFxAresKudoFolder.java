/*
 * Shows one ARES Kudo cloud folder as a row in the file browser, or the row that goes back up one
 * level. A click pushes its CFxKudoItem onto the shared connection's folder stack, or pops it, and
 * then points the browser's content adapter at a provider for that item. The menu offers deletion
 * from the cloud and removal of the local cached copy, depending on the item's isAvailableInCloud
 * and isAvailableInCache flags. Deletion runs DeleteFolderTask, whose callback can lead into
 * RemoveTreeTask. A visible progress view acts as the busy flag that blocks a second operation on
 * the row.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;

public class CFxAresKudoFolder extends CFxFileBrowserItem
{
	/**
	 * When true, this is the back row: a click pops the connection's folder stack instead of
	 * pushing m_Path, and the row shows the back icon.
	 */
	boolean m_bReturnToParent;
	/**
	 * Set by GetMenu from the item's flags. OnShowMenuItem and OnMenuAction read these flags to
	 * map a menu index to an action, so GetMenu must run before either of them.
	 */
	boolean m_bMenuHasRemoveFromDevice;
	boolean m_bMenuHasDelete;
	CFxKudoItem m_Path;
	/**
	 * Root row: it has an empty name and takes the connection's root item as its path, and
	 * m_bReturnToParent keeps its default of false.
	 */
	public CFxAresKudoFolder()
	{
		super("");
		m_Path = CFxApplication.GetApplication().GetBrowser().GetAresKudo().GetRootFolder();
	}

	public CFxAresKudoFolder(CFxKudoItem path)
	{
		super(path.name);
		m_Path = path;
		m_bReturnToParent = false;
	}

	public CFxAresKudoFolder(CFxKudoItem path, boolean bReturnToParent)
	{
		super(path.name);
		m_Path = path;
		m_bReturnToParent = bReturnToParent;
	}

	@Override
	public void OnClick()
	{
		CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();

		// Both branches build the provider from m_Path, so for a back row m_Path must be the
		// folder whose contents should appear after the pop.
		if (m_bReturnToParent)
			connection.PopFolder();
		else
			connection.PushFolder(m_Path);

		CFxFileList contentAdapter = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		// The provider must be set before Rebuild so that the rebuild lists the new folder.
		contentAdapter.SetProvider(new CFxAresKudoContentProvider(m_Path));
		contentAdapter.Rebuild();
	}

	View m_View;

	@Override
	public void SetData(View data)
	{
		m_View = data;
		data.setOnClickListener(this);

		m_Filename.setVisibility(View.VISIBLE);
		m_Preview.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.GONE);
		m_Progressor.setVisibility(View.GONE);
		m_arrow.setVisibility(View.VISIBLE);

		m_Preview.setScaleType(ImageView.ScaleType.CENTER);
		// Icon precedence: the back row first, then the root row with an empty URI, then
		// integration items with their own bitmap. FIT_CENTER scales that bitmap into the view,
		// whereas CENTER leaves it at its own size. Every other folder gets the generic open icon.
		if (m_bReturnToParent)
			m_Preview.setImageResource(R.drawable.back);
		else if (GetFileUri().isEmpty())
			m_Preview.setImageResource(R.drawable.drawing_logo);
		else if (m_Path.isIntegration)
		{
			if (m_Path.icon != null)
			{
				m_Preview.setImageBitmap(m_Path.icon);
				m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else
				m_Preview.setImageResource(R.drawable.open);
		}
		else
			m_Preview.setImageResource(R.drawable.open);
		SetDot(m_ivDotFolder);
	}

	@Override
	public String GetDisplayName()
	{
		// A back row with no item is labelled with the start page string. A root row with an empty
		// URI shows the fixed service name.
		if (m_bReturnToParent)
		{
			if(m_Path == null)
			{
				return CFxApplication.GetApplication().getResources().getString(R.string.start_page);
			}
			else
			{
				return m_Path.name;
			}
		}
		else if(GetFileUri().isEmpty()) {
			return "ARES Kudo";
		}
		else
			return m_Path.name;
	}

	@Override
	public String GetFullPathName()
	{
		// Joins the user cache directory, the connection's current virtual path, a separator and
		// the display name. For example, "/c/u", "/A" and "B" give "/c/u/A/B". The result depends
		// on which folder is open now, not on m_Path.
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		String sPath = CFxAresKudoConnection.GetCacheDirForUser();
		sPath += browser.GetAresKudo().GetCurrentFolderVirtualPath();
		sPath += File.separator;
		sPath += GetDisplayName();
		return sPath;
	}

	@Override
	boolean HasMenu()
	{
		CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
		// The root check compares by reference with the connection's root item. Integration items
		// and the root get no menu.
		return !m_Path.isIntegration && m_Path != connection.GetRootFolder();
	}

	@Override
	public String[] GetMenu()
	{
		if(HasMenu()) {
			Resources res = CFxApplication.GetApplication().GetBrowser().getResources();
			m_bMenuHasDelete = IsAvailableInCloud();
			m_bMenuHasRemoveFromDevice = IsAvailableInCache();
			// The length is 2 only when both actions apply; otherwise it is 1. Entries fill from
			// index 0, so delete, when present, is always at index 0.
			String[] aMenu = new String[m_bMenuHasDelete && m_bMenuHasRemoveFromDevice ? 2 : 1];
			int i=0;
			if (m_bMenuHasDelete)
				aMenu[i++] = res.getString(R.string.browsermenu_delete);
			if (m_bMenuHasRemoveFromDevice)
				aMenu[i++] = res.getString(R.string.browsermenu_remove_from_device);
			return aMenu;
		}
		return null;
	}

	@Override
	public void OnShowMenuItem(View v, int index)
	{
		// While an operation runs, every item is dimmed and unclickable. When offline, only
		// delete, at index 0 when present, is disabled; removal from the device still works
		// offline.
		if (m_Progressor.getVisibility() == View.VISIBLE || (!LicensingAndroidUtils.isNetworkAvailable() &&  index == 0 && m_bMenuHasDelete))
		{
			v.setAlpha(.3f);
			v.setOnClickListener(null);
		}
	}

	@Override
	public void OnMenuAction(int index)
	{
		// Follows the order GetMenu used. Index 0 deletes when delete is offered. Otherwise index
		// 0, or index 1 when both are offered, removes the local copy.
		if (index == 0 && m_bMenuHasDelete)
			Delete();
		else if(index<=1 && m_bMenuHasRemoveFromDevice)
			RemoveFromDevice();
	}

	@Override
	public void SaveLocal()
	{

	}

	private void Delete()
	{
		// A visible progress view means a delete or removal is already running on this row.
		if (m_Progressor.getVisibility() == View.VISIBLE)
			return; //operation in progress. Ignore request

		final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

		AlertDialog.Builder builder = new AlertDialog.Builder(browser);
		builder.setTitle(String.format(browser.getResources().getString(R.string.kudo_really_delete_folder), m_Path.name));
		// The real listener is attached after show(), because getButton returns the button only
		// once the dialog has been shown. A listener set this way stops the automatic dismissal,
		// so onClick dismisses the dialog itself.
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				m_Progressor.setVisibility(View.VISIBLE);
				// The parent path is captured at confirmation. A later cache removal then targets
				// this folder's location even if the user has moved to another folder by the time
				// the callback runs.
				new DeleteFolderTask().execute(CFxAresKudoFolder.this, browser.GetAresKudo().GetCurrentFolderVirtualPath());
			}
		});
	}

	/**
	 * Takes the folder as params[0] and the virtual path of the folder listing it as params[1].
	 * The background thread only sends the request; the result is
	 * applied on the UI thread.
	 */
	private static class DeleteFolderTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoFolder thisFolder = (CFxAresKudoFolder)params[0];
			final String sParentPath = (String)params[1];
			connection.requestDeleteFolder(thisFolder.m_Path, new CFxCloudStorage.OnDeleteFolderListener() {
				@Override
				public void onResult(final boolean result) {
					// The result is posted to the UI thread before any view or the browser list is
					// touched.
					browser.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thisFolder.m_Progressor.setVisibility(View.GONE);
							// On success the cloud flag is cleared first. With a cached copy,
							// RemoveFromDevice then removes the row once the cache is gone,
							// because the cloud flag is now false. Without one, the row is removed
							// at once. On failure an alert is shown and the row stays.
							if (result) {
								thisFolder.m_Path.isAvailableInCloud = false;
								if (thisFolder.m_Path.isAvailableInCache) {
									thisFolder.RemoveFromDevice(sParentPath);
								} else {
									CFxApplication.GetApplication().GetBrowser().RemoveEntry(thisFolder);
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(browser);
								builder.setTitle(R.string.kudo_cannot_delete_folder);
								builder.setPositiveButton(R.string.ok, null);
								builder.show();
							}
						}
					});
				}
			});
			return null;
		}
	}

	@Override
	public long GetSize() {
		// Folders report zero size and an empty modification date.
		return 0;
	}

	@Override
	public String GetLastModified()
	{
		return "";
	}

	@Override
	public boolean IsFolder()
	{
		return true;
	}

	/**
	 * Used by the menu action; it takes the connection's current folder as the parent of this row.
	 */
	void RemoveFromDevice()
	{
		RemoveFromDevice(CFxApplication.GetApplication().GetBrowser().GetAresKudo().GetCurrentFolderVirtualPath());
	}

	private void RemoveFromDevice(String sParentPath)
	{
		new RemoveTreeTask(sParentPath).execute();
	}

	@Override
	public boolean IsAvailableInCache() {
		return m_Path.isAvailableInCache;
	}

	@Override
	public boolean IsAvailableInCloud() { return m_Path.isAvailableInCloud; }

	/**
	 * An inner class, so it can read m_Path and remove this row from the browser.
	 */
	private class RemoveTreeTask extends AsyncTask<Void, Void, Void>
	{
		private final String m_sParentPath;

		RemoveTreeTask(String sParentPath)
		{
			m_sParentPath = sParentPath;
		}

		/**
		 * Deletes depth-first, children before the directory, and keeps going after a failure. It
		 * returns false if any removal failed. listFiles gives null for a non-directory or an I/O
		 * error, and then only the path itself is deleted.
		 */
		private boolean deleteDir(File dir)
		{
			File[] files = dir.listFiles();
			if (files == null)
				return dir.delete();
			boolean success = true;
			for (File file : files)
			{
				if (file.isDirectory())
				{
					if (!deleteDir(file))
						success = false;
				}
				else if (!file.delete())
				{
					success = false;
				}
			}
			return dir.delete() && success;
		}

		/**
		 * Returns true as soon as any file in the tree has the offlineModified attribute set to
		 * "true". A missing or unreadable directory counts as having no changes.
		 */
		private boolean hasLocalChanges(final File dir)
		{
			File[] files = dir.listFiles();
			if (files == null)
				return false;
			CFxFileAttributes attributes = CFxFileAttributes.getInstance();
			for (File file : files)
			{
				if (file.isDirectory())
				{
					if (hasLocalChanges(file))
						return true;
				}
				else
				{
					String s = attributes.getxattr(file.getAbsolutePath(), "offlineModified");
					// This comparison also gives false when the attribute is absent and getxattr
					// returns null.
					if ("true".equals(s))
						return true;
				}
			}
			return false;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxAresKudoConnection connection = browser.GetAresKudo();

			// Uses the same layout as GetFullPathName, but with the parent path fixed when the
			// task was built instead of the current folder.
			String sPath = CFxAresKudoConnection.GetCacheDirForUser();
			sPath += m_sParentPath;
			sPath += File.separator + m_Path.name;

			final File dir = new File(sPath);
			// A tree without offline edits is deleted silently. One with offline edits is kept
			// until the user confirms.
			if (!hasLocalChanges(dir))
			{
				if (deleteDir(dir))
				{
					// If the cloud cannot be reached or no longer holds the folder, the row is
					// removed. Otherwise the row stays, marked as cloud-only, and the list is
					// refreshed.
					if (!LicensingAndroidUtils.isNetworkAvailable() || !m_Path.isAvailableInCloud)
						browser.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								browser.RemoveEntry(CFxAresKudoFolder.this);
							}
						});
					else
					{
						m_Path.isAvailableInCache = false;
						browser.NotifyDataSetChanged();
					}
				}
			}
			else
			{
				// The dialog must be built on the UI thread. Its Yes handler already runs there,
				// so in that path the tree is deleted on the UI thread.
				browser.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reuses the delete-folder message, formatted with the cache directory's
						// name.
						String text = browser.getResources().getString(R.string.kudo_really_delete_folder);
						String message = String.format(text, dir.getName());
						new AlertDialog.Builder(browser)
								.setTitle(R.string.file_exists_title)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(message)
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									// Choosing No keeps the cached copy untouched.
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (deleteDir(dir))
										{
											if (!LicensingAndroidUtils.isNetworkAvailable() || !m_Path.isAvailableInCloud)
												browser.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														browser.RemoveEntry(CFxAresKudoFolder.this);
													}
												});
											else
											{
												m_Path.isAvailableInCache = false;
												browser.NotifyDataSetChanged();
											}
										}
									}
								}).show();
					}
				});
			}
			return null;
		}
	}
}
