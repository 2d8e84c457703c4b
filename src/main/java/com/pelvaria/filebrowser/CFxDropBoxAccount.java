/*
 * Represents the Dropbox storage root row, reusing the Dropbox folder row layout with the Dropbox
 * logo and the fixed name "Dropbox". When the account is not linked, a click registers a one-shot
 * connection listener and starts linking, and that listener runs OnClick again on the UI thread
 * once linking succeeds. When linked, a click pushes the root folder onto the connection's folder
 * stack and rebuilds the list with a provider for path "".
 */
package com.pelvaria.filebrowser;

import android.view.View;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.R;

public class CFxDropBoxAccount extends CFxDropBoxFolder {

	@Override
	public void SetData(View fileItem) {
		super.SetData(fileItem);
		m_Preview.setImageResource(R.drawable.dropbox_logo);
	}

	@Override
	public void OnClick() {
		final CFxDropboxConnection connection = CFxApplication.GetApplication().GetBrowser().GetDropbox();
		if (!connection.IsLinked()) {
			// The listener removes itself on its first call, so it fires once per link attempt. A
			// failed link does nothing further.
			connection.SetOnConnectedListener(new CFxDropboxConnection.OnConnectedListener() {
				@Override
				public void onConnected(boolean result) {
					connection.SetOnConnectedListener(null);
					if (result) {
						CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (connection.IsLinked()) {
									CFxDropBoxAccount.this.OnClick();
								}
							}
						});						
					}
				}});
			connection.LinkAccount();
			return;
		}
		// The root is modelled as folder metadata with an empty name and the id "root".
		CFxApplication.GetApplication().GetBrowser().GetDropbox().PushFolder(FolderMetadata.newBuilder("", "root").build());
		
		CFxApplication.GetApplication().GetAnalytics().logContent("Accessing Storage", "Storage", "Dropbox");
		CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Access Storage");
		CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		list.SetProvider(new CFxDropBoxContentProvider(""));
		list.Rebuild();
	}

	@Override
	boolean HasMenu() {
		return CFxApplication.GetApplication().GetBrowser().GetDropbox().IsLinked();
	}

	@Override
	public String[] GetMenu() {
		if (CFxApplication.GetApplication().GetBrowser().GetDropbox().IsLinked()) {
			return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};
		}
		return null;
	}

	@Override
	public void OnMenuAction(int pos) {
		// Every menu position unlinks, because GetMenu offers only the unlink entry.
		CFxApplication.GetApplication().GetAnalytics().logCustom("Dropbox", "User Action", "Unlink");
		CFxApplication.GetApplication().GetBrowser().GetDropbox().Unlink();
	}

	@Override
	public String GetDisplayName() {
		return "Dropbox";
	}

	
}
