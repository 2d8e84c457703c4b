/*
 * Represents a Box folder row, or the Box storage root row when built without an item, which shows
 * the Box logo and the name "Box". A click first makes sure the account is linked: if not, it
 * starts authentication and returns, and the connection callback runs OnClick again on the UI
 * thread after a successful link. Once linked, it sets the connection's parent folder id ("0" for
 * the root), pushes or pops the connection's folder stack, and rebuilds the browser list with a
 * new CFxBoxContentProvider.
 */
package com.pelvaria.filebrowser;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView.ScaleType;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.Calendar;

public class CFxBoxFolder  extends CFxFileBrowserItem {
	BoxItem m_BoxItem;
	BoxFolder m_Folder;
	/**
	 * When true, a click pops the connection's folder stack instead of pushing this folder, so the
	 * row acts as a back entry.
	 */
	private boolean m_bReturnToParent;
	
	public CFxBoxFolder() {
		this(null);
	}

	public CFxBoxFolder(BoxItem item) {
		this(item,false);
	}
	/**
	 * The item is cast to BoxFolder, so it must be a folder or null. Null makes this the root row.
	 */
	public CFxBoxFolder(BoxItem item,boolean bReturnToParent) {
		super(item==null?"":item.getName());
		m_BoxItem = item;
		m_Folder = (BoxFolder)m_BoxItem;
		m_bReturnToParent = bReturnToParent;
	}
	@Override
	public void SetData(View fileItem) {
		fileItem.setOnClickListener(this);
		m_Filename.setVisibility(View.VISIBLE);
		m_Preview.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.GONE);
		m_Progressor.setVisibility(View.GONE);
		m_arrow.setVisibility(View.VISIBLE);
		if (m_BoxItem==null)
			m_Preview.setImageResource(R.drawable.box_logo);
		else
			m_Preview.setImageResource(R.drawable.open);
		m_Preview.setScaleType(ScaleType.CENTER);
	}
	@Override
	public long GetSize() {
		if(m_BoxItem!=null)
			return m_BoxItem.getSize();
		return 0;
	}
	@Override
	public void SaveLocal() {
	}
	@Override
	public String GetDisplayName() {
		if (m_BoxItem!=null)
			return m_BoxItem.getName();
		return "Box";
	}
	@Override
	public String GetFullPathName() {
		File cacheDir = CFxApplication.GetApplication().getCacheDir();
		CFxBoxConnection browser = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		// A folder row gets exactly one slash before its name. The root row has its trailing
		// slashes removed instead, so ".../BOX/Docs//" becomes ".../BOX/Docs" and an empty virtual
		// path gives ".../BOX".
		String Path = cacheDir.getAbsolutePath() + "/BOX/" + browser.GetCurrentFolderVirtualPath();
		if(m_BoxItem!=null)
			return Path.replaceFirst("/*$", "/") + this.m_BoxItem.getName();
		return Path.replaceFirst("/+$", "");
	}
	@Override
	public String GetLastModified() {
		if (m_BoxItem!=null){
			Calendar now = Calendar.getInstance();
			String str = (String) DateUtils.getRelativeTimeSpanString(m_BoxItem.getModifiedAt().getTime(),now.getTimeInMillis(),0);
			return str;
		}
		// The root row has no date and returns null.
		return null;
	}

	@Override
	public void OnClick() {
		final CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		// When not linked, a click returns at once if authentication is already in progress.
		// Otherwise it starts authentication and marks the connection as connecting, so the check
		// below returns and the listener resumes navigation later.
		if (!connection.IsLinked()) {
			if (connection.IsConnecting())
				return;
			connection.RequestAuthentication(new CFxBoxConnection.OnConnectedListener() {
				@Override
				public void onConnected(boolean success) {
					connection.SetOnConnectedListener(null);
					if (success) {
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "Link", "Success");
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Link");
						CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checks the link state again before calling OnClick, because it
								// may have changed by the time the Runnable runs.
								if (connection.IsLinked() && !connection.IsConnecting()) {
									CFxBoxFolder.this.OnClick();
								}
							}
						});						
					} else {
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "Link", "Failed");
						CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Link");
					}
				}
			});
			connection.setConnecting(true);
		}
		else {
			connection.RequestParentFolderIdUpdation();
		}
		if (connection.IsConnecting())
			return;

		if (m_Folder==null) {
			CFxApplication.GetApplication().GetAnalytics().logContent("Accessing Storage", "Storage", "BOX");
			CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Access Storage");
			// The root row uses "0" as the parent folder id.
			connection.setParentFolderId("0");
		}
		else {
			m_Folder.getName();
			connection.setParentFolderId(m_Folder.getId());
		}
		
		// Back rows pop the folder stack and normal rows push their folder. The new provider
		// builds its listing from this connection state.
		if(m_bReturnToParent)
			connection.PopFolder();
		else
			connection.PushFolder(m_Folder);
		CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		list.SetProvider(new CFxBoxContentProvider());
		list.Rebuild();
	}
	@Override
	boolean HasMenu() {
		return CFxApplication.GetApplication().GetBrowser().GetBoxConnection().IsLinked();
	}
	@Override
	public String[] GetMenu() {
		if (CFxApplication.GetApplication().GetBrowser().GetBoxConnection().IsLinked()) {
			return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};
		}
		return null;
	}
	@Override
	public void OnMenuAction(int pos) {
		// Position 0 is the single unlink entry from GetMenu. After requesting unauthentication,
		// this does not return until IsLinked reports false, and only then refreshes the menu.
		if (pos == 0) {
			CFxApplication.GetApplication().GetAnalytics().logCustom("BOX", "User Action", "Unlink");
			CFxBoxConnection Con = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
			Con.RequestUnAuthentication();
			// Wait until the account is unlinked
			while(Con.IsLinked()){				
			}
			Con.updateMenu();			
		}
	}
	@Override
	public boolean IsFolder() {
		return true;
	}	
}
