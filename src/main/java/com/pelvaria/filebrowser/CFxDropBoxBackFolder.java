/*
 * Represents the back row in a Dropbox listing. A click pops the connection's folder stack and
 * rebuilds the list for the lower-case path of the folder the row was built with, using "" for the
 * root when that path is null.
 */
package com.pelvaria.filebrowser;

import android.view.View;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class CFxDropBoxBackFolder extends CFxDropBoxFolder {

	public CFxDropBoxBackFolder(FolderMetadata path) {
		super(path);
	}

	@Override
	public void OnClick() {
		CFxApplication.GetApplication().GetBrowser().GetDropbox().PopFolder();

		CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		list.SetProvider(new CFxDropBoxContentProvider(m_Path.getPathLower()==null?"":m_Path.getPathLower()));
		list.Rebuild();
	}
	@Override 
	boolean HasMenu() {
		return false;
	}

	@Override
	public String[] GetMenu() {
		return null;
	}

	@Override
	public void SetData(View fileItem) {
		super.SetData(fileItem);
		m_Preview.setImageResource(R.drawable.back);
	}

	/**
	 * A null folder shows the start-page label, and a folder with an empty name shows "Dropbox".
	 */
	@Override
	public String GetDisplayName() {
		if (m_Path==null)
			return CFxApplication.GetApplication().getResources().getString(R.string.start_page);
		String name = m_Path.getName();
		if (name.isEmpty()) {
			return "Dropbox";
		}
		return name;
	}
}
