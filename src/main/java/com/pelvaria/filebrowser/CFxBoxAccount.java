/*
 * Adds the Box entry to the file browser as a row with the Box logo; a click starts Box
 * authentication when the connection is not yet linked. The row has no path, size or date of its
 * own.
 */
package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.box.androidsdk.content.models.BoxSession;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.R;

public class CFxBoxAccount extends CFxFileBrowserItem
{
	BoxSession m_Session;

	public CFxBoxAccount()
	{
		super("");
	}

	@Override
	public void SetData(View view)
	{
		view.setOnClickListener(this);
		m_Filename.setVisibility(View.VISIBLE);
		m_Preview.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.GONE);
		m_Progressor.setVisibility(View.GONE);
		m_arrow.setVisibility(View.VISIBLE);
		m_Preview.setImageResource(R.drawable.boxlogo_white);
		m_Preview.setScaleType(ImageView.ScaleType.CENTER);
	}

	@Override
	public void OnClick()
	{
		CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		// When already linked, a click does nothing here, and the authentication callback ignores
		// its success flag.
		if (!connection.IsLinked())
		{
			connection.RequestAuthentication(new CFxBoxConnection.OnConnectedListener() {
				@Override
				public void onConnected(boolean success)
				{
				}

			});
		}
	}

	@Override
	public void SaveLocal()
	{

	}

	@Override
	public String GetDisplayName()
	{
		return "Box";
	}

	@Override
	public String GetFullPathName()
	{
		return null;
	}

	@Override
	public long GetSize()
	{
		return 0;
	}

	@Override
	public String GetLastModified()
	{
		return null;
	}

}
