/*
 * Lists a remote cloud folder in the file browser and pushes saved cache files back to that cloud.
 * Populate builds the header entry and back target, then a ReadFolderTask calls
 * RequestFolderContentAndFillLists off the UI thread, which sorts the connection's reply into
 * folder, drawing and annotation items and posts a completion Runnable to the UI thread.
 * m_Drawings is shared by listing, OnFileSaved (which matches a saved file to a known drawing and
 * syncs it) and UploadNewFile (which creates the file remotely and appends it). Both save paths
 * suspend on a WaitObject until the network callback, or the dismissal of an error dialog, calls
 * resume.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CFxAresKudoContentProvider extends CFxFileBrowserContentProvider
{
	/**
	 * Callback for ItemForCloudObjectName; onDone receives the chosen entry, or null when the
	 * folder holds no matching cloud item.
	 */
	public interface OnRemoteFileFound
	{
		void onDone(CFxFileBrowserItem remoteFile);
	}

	private static final String LOG_TAG = "CFxAresKudoCntntPrvdr";

	/**
	 * Folder shown by this provider; compared by reference against the connection's root,
	 * integration root and current folder.
	 */
	CFxKudoItem						m_Path;
	/**
	 * Target of the back entry, assigned in Populate, so GetBackButton returns null before the
	 * first Populate.
	 */
	CFxFileBrowserItem				m_BackFolder;
	/**
	 * Drawings from the latest listing plus any created by UploadNewFile; null until Populate
	 * runs, emptied by FreeResources.
	 */
	private List<CFxAresKudoDrawing> m_Drawings;


	public  CFxAresKudoContentProvider(CFxKudoItem path)
	{
		m_Path = path;
	}


	/**
	 * Fills items and drawings when the connection answers. A null reply, or one arriving after
	 * the user moved on (another provider shown, or the connection's current folder no longer this
	 * exact path object), adds nothing, but onReceived is still posted from the finally block, so
	 * it must check staleness itself. A JSONException while sending the request is only logged and
	 * onReceived never runs.
	 */
	public static void RequestFolderContentAndFillLists(final CFxFileBrowserContentProvider thisContentProvider, final CFxKudoItem path, final List<CFxFileBrowserItem> items, final List<CFxAresKudoDrawing> drawings, final Runnable onReceived) {
		final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		final CFxAresKudoConnection kudoConnection = browser.GetAresKudo();
		try {
			kudoConnection.RequestFolderContent(path, new CFxAresKudoConnection.RequestFolderContentListener() {
				@Override
				public void onResult(List<CFxKudoItem> folderItems) {
					try {
						CFxApplication app = CFxApplication.GetApplication();
						// Logged for every reply, before the staleness check, so discarded replies
						// are counted too.
						app.GetAnalytics().logCustom("ARES Kudo", "User Action", "Browse");
						CFxFileBrowser browser = app.GetBrowser();
						CFxFileBrowserContentProvider currentContentProvider = browser.GetFileList().GetProvider();
						if (folderItems == null || currentContentProvider != thisContentProvider || kudoConnection.GetCurrentFolder() != path) {
							return;
						}
						for (CFxKudoItem kudoItem : folderItems) {
							String itemName = kudoItem.name;

							if (kudoItem.isFile) {
								CFxFileType fileType = thisContentProvider.GetFileType(itemName);
								// Drawings go into both lists, Image, Pdf and Other files become
								// annotation entries, and a file type not named here adds no
								// entry.
								switch (fileType) {
									case Drawing:
										CFxAresKudoDrawing newDrawing = new CFxAresKudoDrawing(kudoItem);
										items.add(newDrawing);
										drawings.add(newDrawing);
										break;
									case Image:
									case Pdf:
									case Other:
										CFxAresKudoAnnotationFile newSheet = new CFxAresKudoAnnotationFile(kudoItem);
										items.add(newSheet);
										break;
								}
							} else
								items.add(new CFxAresKudoFolder(kudoItem));
						}

					} finally {
						if (onReceived != null) {
							browser.runOnUiThread(onReceived);
						}
					}
				}
			});
		} catch (JSONException ex) {
			Logger.getLogger(CFxAresKudoContentProvider.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


	/**
	 * Returns at once with a list holding only the header separator; the folder entries are added
	 * to the same list later by the background request, and the completion Runnable copies them
	 * into the visible file list.
	 */
	@Override
	List<CFxFileBrowserItem> Populate()
	{
		FreeResources();

		m_Drawings = new Vector<CFxAresKudoDrawing>();
		List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();

		CFxApplication application = CFxApplication.GetApplication();
		CFxFileBrowser browser = application.GetBrowser();
		CFxAresKudoConnection kudoConnection = browser.GetAresKudo();

		// Cleared before each listing so a cancellation from an earlier folder does not carry
		// over.
		CFxAresKudoConnection.setResolveReferencesCancelled(false);
        String iconName = null;
		boolean showPlusIcon = true;
		CFxKudoItem activeIntegrationRoot = null;

        int feature_cloud_areskudo = browser.getResources().getInteger(R.integer.feature_cloud_areskudo);

		// At the connection's root, back leads to the storage list and the header shows the
		// storages title instead of a folder name.
		if (m_Path == kudoConnection.GetRootFolder())
		{
            m_BackFolder = new CFxStorageFolder("", true);
			iconName = browser.getResources().getString(R.string.file_browser_areskudo_storages);
		}
		else
		{
			// With the feature value 2, the integration root also backs out to the storage list;
			// otherwise back goes to the connection's parent folder.
			if ((m_Path == kudoConnection.GetActiveIntgrationRootFolder()) && feature_cloud_areskudo == 2)
				m_BackFolder  = new CFxStorageFolder("", true);
			else
				m_BackFolder = new CFxAresKudoFolder(kudoConnection.GetBackFolder(), true);

			activeIntegrationRoot = kudoConnection.GetActiveIntgrationRootFolder();

			iconName = m_Path.name;
			// An integration with its own icon gets that icon in the header, which suppresses the
			// default logo separator below.
			if (activeIntegrationRoot != null && activeIntegrationRoot.icon != null)
			{
				items.add(new CFxSeparator(iconName, activeIntegrationRoot.icon));
				showPlusIcon = false;
			}
		}

		if (showPlusIcon)
		{
			items.add(new CFxSeparator(iconName, R.drawable.drawing_logo));
		}

		new ReadFolderTask().execute(this, m_Path, items, m_Drawings, new Runnable() {
			@Override
			public void run() {
				// Needed because the completion is posted even for stale replies; without it
				// another folder's view would be overwritten.
				if (browser.GetFileList().GetProvider()!=CFxAresKudoContentProvider.this) return;
				CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
				list.clear();
				list.addAll(items);

				OnRefreshFinished();

				// A size of 1 means only the header separator arrived, so the root has no entries;
				// closing the dialog with OK runs the back entry.
				if (items.size() == 1 && m_Path == kudoConnection.GetRootFolder())
				{
					CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
					int messageId = LicensingAndroidUtils.isNetworkAvailable()?
							R.string.no_connected_kudo_integrations:
							R.string.offline_kudo_root_is_empty;
					String message = browser.getResources().getString(messageId);
					new AlertDialog.Builder(browser).setTitle("ARES Kudo").setIcon(android.R.drawable.ic_dialog_info).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GetBackButton().OnClick();
							dialog.dismiss();
						}
					}).create().show();
				}
			}
		});

		return items;
	}

	/**
	 * Lists m_Path again into private lists, leaving m_Drawings untouched, takes the first
	 * non-separator item whose display name equals objectName and is available in the cloud, and
	 * prefers an entry with that name already shown in the file list so the caller gets the
	 * visible object.
	 */
	public void ItemForCloudObjectName(final String objectName, final OnRemoteFileFound fileFound)
	{
		final Vector<CFxAresKudoDrawing> drawings = new Vector<CFxAresKudoDrawing>();
		final List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();

		new ReadFolderTask().execute(this, m_Path, items, drawings, new Runnable() {
			@Override
			public void run() {
				CFxFileBrowserItem other = null;
				for (CFxFileBrowserItem item : items)
				{
					boolean isSeparator = item instanceof CFxSeparator;
					boolean isMatchingName = !isSeparator && item.GetDisplayName().equals(objectName);
					if (isMatchingName && item.IsAvailableInCloud())
					{
						CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
						// Once a candidate is held, the first non-matching row ends the scan, so
						// only a run of adjacent same-name rows is considered.
						for (int i = 0; i < list.getCount(); ++i)
						{
							CFxFileBrowserItem file = list.getItem(i);
							if (file == null || file instanceof CFxSeparator || !file.GetDisplayName().equals(objectName))
							{
								if (other != null)
									break;
							}
							else
							{
								// A shown drawing with the same cloud id wins immediately and is
								// flagged as available in the cloud.
								if (item instanceof CFxAresKudoDrawing && file instanceof CFxAresKudoDrawing)
								{
									CFxAresKudoDrawing cloudDrawing = (CFxAresKudoDrawing)item;
									CFxAresKudoDrawing cachedDrawing = (CFxAresKudoDrawing)file;
									if (cloudDrawing.m_Item.id.compareTo(cachedDrawing.m_Item.id) == 0)
									{
										other = file;
										cachedDrawing.m_Item.isAvailableInCloud = true;
										break;
									}
								}
								// Otherwise the first same-name row is kept and replaced by a
								// later one that is in the cloud; for rows A (local), A (cloud), B
								// the result is the second A, and B ends the scan.
								if (other == null || file.IsAvailableInCloud())
									other = file;
							}
						}
						if (other != null)
							fileFound.onDone(other);
						else
						{
							// No shown row matched, so the freshly listed item is returned after
							// flagging it as in the cloud.
							if (item instanceof CFxAresKudoDrawing)
								((CFxAresKudoDrawing)item).m_Item.isAvailableInCloud = true;
							fileFound.onDone(item);
						}
						return;
					}
				}
				fileFound.onDone(null);
			}
		});
	}

	/**
	 * Frees each drawing but keeps the list object, so later adds from UploadNewFile still have a
	 * list to go into.
	 */
	@Override
	public void FreeResources()
	{
		if (m_Drawings != null)
		{
			for (CFxAresKudoDrawing drawing : m_Drawings)
				drawing.Free();
			m_Drawings.clear();
		}
	}

	/**
	 * Shows the dialog on the active document's UI thread; cancelling is routed to the listener as
	 * a neutral click, so dismissing it also releases a waiting save. If no document is active
	 * when the Runnable runs, no dialog appears and the listener is not called.
	 */
	private static void ShowUploadMessage(final boolean ok, final String errorString, final DialogInterface.OnClickListener listener)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CFxDocumentActivity act = CFxApplication.GetApplication().GetActiveDocument();
				if (act == null) {
					return;
				}
				new AlertDialog.Builder(act).setIcon(ok ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setMessage(errorString).setNeutralButton("OK", listener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL); } }).show();
			}
		});
	}

	/**
	 * Creates sFilePath as a new file in the connection's current folder and suspends until
	 * success resumes directly or the error dialog's OK resumes. The name is the text after the
	 * last separator, e.g. "/c/d/name.ext" gives "name.ext".
	 */
	private void UploadNewFile(final String sFilePath)
	{
		Log.d(LOG_TAG, "OnFileSaved: uploading \"" + sFilePath + "\" as new file");
		final CFxFileAttributes attributes = CFxFileAttributes.getInstance();
		final Resources res = CFxApplication.GetApplication().getResources();
		final CFxAresKudoConnection kudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
		final WaitObject wait = new WaitObject();
		final DialogInterface.OnClickListener finishOkListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int which) { wait.resume(); } };
		final String filename = sFilePath.substring(sFilePath.lastIndexOf(java.io.File.separator) +1);

		try
		{
			CFxApplication act = CFxApplication.GetApplication();
			CFxDocumentActivity doc = act.GetActiveDocument();
			doc.showLoadingDialog(filename, res.getString(R.string.saving), null);

			kudo.RequestNewFile(filename, kudo.GetCurrentFolder(), sFilePath, new CFxCloudStorage.OnCreateFileListener() {
				@Override
				public void onResult(boolean result, String id) {
					CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
					if (result)
					{
						Log.v(LOG_TAG, "file upload as new file succeeded");
						// On success the cache file's attributes record the new cloud id and clear
						// the offline flag, so later saves match it by id.
						attributes.setxattr(sFilePath, "availableInCloud", "true");
						attributes.setxattr(sFilePath, "offlineModified", "false");
						attributes.setxattr(sFilePath, "id", id);
						attributes.removexattr(sFilePath, "modificationDate");
						CFxJNIEntryPoint.setDBMOD(0);
						java.io.File cachedFile = new java.io.File(sFilePath);
						// Timestamp one second ahead of now; at 10,000 ms it becomes 11,000 ms.
						cachedFile.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
						wait.resume();
					}
					else
					{
						Log.e(LOG_TAG, "file upload as new file failed");
						attributes.setxattr(sFilePath, "offlineModified", "true");
						ShowUploadMessage(false, res.getString(R.string.upload_error), finishOkListener);
					}
					// Added whether or not the upload succeeded, with isAvailableInCloud set to
					// the result, so the next save of this file is matched in OnFileSaved.
					if (GetFileType(sFilePath) == CFxFileType.Drawing)
					{
						CFxKudoItem ki = new CFxKudoItem(filename);
						ki.isFile = true;
						ki.id = id;
						ki.isAvailableInCache = true;
						ki.isAvailableInCloud = result;
						CFxAresKudoDrawing drawing = new CFxAresKudoDrawing(ki);

						m_Drawings.add(drawing);
					}
				}
			});
			wait.suspend();
		}
		catch (Exception ex)
		{
			Log.v(LOG_TAG, "unexpected exception", ex);
		}
	}

	/**
	 * Acts only on files under the user's cache directory. A known drawing with the same name, and
	 * the same id when one is stored, is synced; any other file is uploaded as new.
	 */
	@Override
	public void OnFileSaved(final String sFilePath)
	{
		final Resources res = CFxApplication.GetApplication().getResources();
		final CFxAresKudoConnection kudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
		final String sCacheDir = CFxAresKudoConnection.GetCacheDirForUser();
		final String sTargetFileName = sFilePath.substring(sFilePath.lastIndexOf(File.separator) + 1);
		final String sTargetId = CFxFileAttributes.getInstance().getxattr(sFilePath, "id");
		// An empty stored id counts as none, so the name alone then selects the drawing.
		final String sTargetIdFinal = sTargetId != null && sTargetId.isEmpty() ? null : sTargetId;

		if (!sFilePath.startsWith(sCacheDir))
			return;

		for (final CFxAresKudoDrawing file : m_Drawings)
		{
			if (file.m_Item.name.equals(sTargetFileName) && (sTargetIdFinal==null || sTargetIdFinal.equals(file.m_Item.id)))
			{
				// Online but missing remotely, the file is created instead of synced; offline, the
				// code goes on to the sync attempt.
				if (LicensingAndroidUtils.isNetworkAvailable() && !kudo.ExistsInCloud(file.m_Item, sFilePath))
				{
					UploadNewFile(sFilePath);
					return;
				}

				//-- Upload current file content to the cloud.
				Log.d(LOG_TAG, "OnFileSaved: syncing \"" + sFilePath + "\"");

				// An edit session is requested first; the wait ends on the callback whatever its
				// result.
				if (!kudo.HasEditFileSession(file.m_Item))
				{
					final WaitObject wait = new WaitObject();
					kudo.requestFileOpen(file.m_Item, new CFxCloudStorage.OnFileOpenListener() {
						@Override
						public void onResult(boolean result, CFxCloudStorage.CFxKudoFileSession session) {
							wait.resume();
						}
					});
					wait.suspend();
				}

				try
				{
					final WaitObject wait = new WaitObject();
					CFxApplication act = CFxApplication.GetApplication();
					CFxDocumentActivity doc = act.GetActiveDocument();
					doc.showLoadingDialog(file.GetDisplayName(), res.getString(R.string.saving), null);

					// OK resumes directly; an error code marks the file offline-modified and
					// resumes only after the dialog is dismissed.
					kudo.SyncAreskudoFile(file.m_Item, sFilePath, new CFxCloudStorage.OnUpdateFileContentListener() {
						@Override
						public void onResult(int responseCode) {
							CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
							if (responseCode != HttpURLConnection.HTTP_OK)
								Log.w(LOG_TAG, "result = " + responseCode);
							DialogInterface.OnClickListener finishOkListener;
							// A 1xx code leaves the wait suspended for a later call; e.g. 100
							// returns before any dialog, then 200 resumes.
							switch (responseCode)
							{
								case HttpURLConnection.HTTP_OK:
									///////////////////////////////////////////////////////////////////////////
									//-- Ok
									//////////////////////////////////////////////////////////////////////////
									CFxJNIEntryPoint.setDBMOD(0); //-- Reset dbmod
									file.m_Item.isAvailableInCloud = true; //-- flag locally as being available in the cloud
									CFxFileAttributes.getInstance().setxattr(sFilePath, "offlineModified", "false"); //-- no longer flag as offlineModified
									java.io.File cachedFile = new java.io.File(sFilePath);
									cachedFile.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000); //-- Set lastModified date minimally newer than current time
									wait.resume();
									return;
								default:
									String error = res.getString(R.string.upload_error);
									if (responseCode >= 100 && responseCode < 200) return; //-- Wait for final response code.
									else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) error = res.getString(R.string.upload_error_500);
									else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) error = res.getString(R.string.upload_error_404);
									else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) error = res.getString(R.string.upload_error_403);
									else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) error = res.getString(R.string.upload_error_401);
									else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) error = res.getString(R.string.upload_error_400);
									Log.w(LOG_TAG, "Upload failed, user interaction required");
									CFxFileAttributes.getInstance().setxattr(sFilePath, "offlineModified", "true");
									finishOkListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int which) { wait.resume(); } };
									ShowUploadMessage(false, String.format(res.getString(R.string.upload_error_format), responseCode, error), finishOkListener);
									break;
							}
						}
					});

					//-- wait until sync finished
					wait.suspend();

				}
				catch (Exception ex)
				{
					Log.w(LOG_TAG, "unexpected exception occurred", ex);
				}

				return;
			}
		}
		// No listed drawing matched, so the file is created remotely.
		UploadNewFile(sFilePath);
	}

	@Override
	public  CFxFileBrowserItem GetBackButton()
	{
		return m_BackFolder;
	}

	/**
	 * Built from the connection's current folder rather than m_Path, so it follows wherever the
	 * connection last navigated.
	 */
	@Override
	public String GetLocalPath()
	{
		CFxApplication application = CFxApplication.GetApplication();
		CFxFileBrowser browser = application.GetBrowser();
		CFxAresKudoConnection kudoConnection = browser.GetAresKudo();

		String currentPath = CFxAresKudoConnection.GetCacheDirForUser() + kudoConnection.GetCurrentFolderVirtualPath();

		return currentPath;
	}


	/**
	 * Parameters must be provider, path, items, drawings and Runnable in that order, matching the
	 * unchecked casts; the background call only sends the request, and the filling happens later
	 * in the connection's callback.
	 */
	private static class ReadFolderTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params) {
			RequestFolderContentAndFillLists((CFxAresKudoContentProvider)params[0], (CFxKudoItem)params[1], (List<CFxFileBrowserItem>)params[2], (List<CFxAresKudoDrawing>)params[3], (Runnable)params[4]);
			return null;
		}
	}

}
