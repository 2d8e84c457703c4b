/*
 * Lists the current Box folder for the file browser. Populate returns at once with only a title
 * separator and sets a back item, then asks the connection to query the folder. OnResultReadyBox
 * later fills that same list on the UI thread with folder and file rows. File rows are also kept
 * in m_Drawings so that a saved file can be matched to its remote copy. m_bDone is cleared by
 * Populate and set by FreeResources, so a result that arrives after the provider was dropped is
 * ignored.
 */
package com.pelvaria.filebrowser;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CFxBoxContentProvider extends CFxFileBrowserContentProvider
{

	CFxFileBrowserItem m_BackFolder;
	boolean m_bDone;

	@Override
	List<CFxFileBrowserItem> Populate()
	{
		// Frees the drawings of the previous listing before the vector is replaced.
		if (m_Drawings != null)
		{
			for (CFxBoxDrawing drawing : m_Drawings)
				drawing.Free();
			m_Drawings.clear();
		}
		m_Drawings = new Vector<CFxBoxDrawing>();
		List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		CFxBoxConnection connection = browser.GetBoxConnection();
		String sTitle = browser.getResources().getString(R.string.file_browser_box);


		//BACK button

		if(connection.GetCurrentFolderVirtualPath().isEmpty()) {
			m_BackFolder = new CFxStorageFolder("", true);
			connection.RequestLinkedUser();
		}
		else {
			m_BackFolder = new CFxBoxFolder(connection.GetBackFolder(), true);
			BoxFolder boxFolder = connection.PeekFolder();
			sTitle = boxFolder.getName();
		}

		items.add(new CFxSeparator(sTitle, R.drawable.box_logo));
		connection.QueryFolderBox(new OnResultReadyBox(items, this));
		// Cleared so the pending query's result is accepted.
		m_bDone = false;
		return items;
	}

	@Override
	public void FreeResources()
	{
		super.FreeResources();
		for (CFxBoxDrawing drawing : m_Drawings)
			drawing.Free();
		m_Drawings.clear();
		m_bDone = true;
	}

	@Override
	public void OnFileSaved(String localFileName)
	{
		// Check if file already exists on Box
		// If so, upload new version. Otherwise upload new file
		String sName = localFileName.substring(localFileName.lastIndexOf('/') + 1);
		for (CFxBoxDrawing drawing : m_Drawings)
		{
			if (drawing.GetDisplayName().equals(sName))
			{
				if (drawing.SyncOnSave(localFileName))
				{
					drawing.m_CachedFileName = localFileName;
				}
				return;
			}
		}

		CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		String sCaption = CFxApplication.GetApplication().getResources().getString(R.string.saving);
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(sName, sCaption, null);
		connection.UploadNewFile(localFileName);

		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		Populate();
	}

	@Override
	public CFxFileBrowserItem GetBackButton() {
		return m_BackFolder;
	}

	private List<CFxBoxDrawing> m_Drawings;

	@Override
	public String GetLocalPath() {
		// The result is the app cache directory, then "BOX", then the current virtual path, joined
		// with separators.
		String sPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath()+File.separatorChar
				+"BOX"+File.separatorChar;
		CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		sPath += connection.GetCurrentFolderVirtualPath();
		return sPath;
	}

	public class OnResultReadyBox {
		List<CFxFileBrowserItem> m_items;
		CFxBoxContentProvider m_Provider;
		public OnResultReadyBox(List<CFxFileBrowserItem> items, CFxBoxContentProvider provider) {
			m_Provider = provider;
			m_items = items;
		}
		public void OnResultReadyBox(final List<BoxItem> result) {
			// Checked here and again on the UI thread, because FreeResources can run between the
			// post and the run.
			if (m_Provider.m_bDone)
				return; //Box query is being canceled and dropped by user. User has made a different selection;
			final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			browser.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_Provider.m_bDone)
						return;
					m_Drawings = new Vector<CFxBoxDrawing>();
					CFxFileList list = browser.GetFileList();
					int n = result.size();
					CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();

					// An empty result right after the app folder was created shows a warning, and
					// clearing the flag keeps that warning from repeating.
					if(n == 0 && connection.IsAppFolderCreated())
					{
						CFxApplication.GetApplication().GetBrowser().ShowEmptyCloudStorageWarning("Box");
						connection.setAppFolderCreated(false);
					}

					CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Browse");

					for (int i = 0; i < n; i++) {
						BoxItem item = result.get(i);
						String s = item.getName();
						if(item instanceof BoxFile) {
							// Files of the four listed types become rows; any other type from
							// GetFileType is skipped.
							switch (GetFileType(s)) {
							case Drawing:
							case Image:
							case Pdf:
							case Other:
								CFxBoxDrawing drawing = new CFxBoxDrawing(item);
								m_Drawings.add(drawing);
								m_items.add(drawing);
								break;
							}
						}
						else if(item instanceof BoxFolder) {
							CFxBoxFolder folder = new CFxBoxFolder(item);
							m_items.add(folder);
						}
					}
					// Replaces the visible rows with the collected items, which still begin with
					// the separator that Populate added.
					list.clear();
					list.addAll(m_items);
					OnRefreshFinished();
				}
			});
		}
	}
}
