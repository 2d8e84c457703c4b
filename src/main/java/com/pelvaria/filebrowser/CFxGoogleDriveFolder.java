/*
 * A list entry in the file browser for one Google Drive folder: the root app folder when built
 * without a Drive file, or a "back" entry when bReturnToParent is set. Clicking it first makes
 * sure the shared Drive connection is linked. If it is not, it registers a one-shot connected
 * listener, starts connecting and shows the progress spinner; a successful link replays the click
 * on the UI thread. Once linked, the click pushes or pops the connection's folder stack and
 * rebuilds the content list for this folder's URI. Only the linked root entry offers a menu, whose
 * single action unlinks the account.
 */
package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.google.api.services.drive.model.File;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;

public class CFxGoogleDriveFolder extends CFxFileBrowserItem
{
	private static final String LOG_TAG = "CFxGoogleDriveFolder";

	File m_File;
	private boolean m_bReturnToParent;

	public CFxGoogleDriveFolder()
	{
		this(null);
	}

	public CFxGoogleDriveFolder( File file )
	{
		this( file, false );
	}

	public CFxGoogleDriveFolder(File file, boolean bReturnToParent)
	{
		// The item's file URI is the Drive file id, or the app folder id for the root entry, which
		// has no File.
		super((file == null) ? CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().GetAppFolderId() : file.getId());
		m_bReturnToParent = bReturnToParent;
		m_File = file;
	}

	@Override
	public void OnClick()
	{
		final CFxGoogleDriveConnection driveConnection =  CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		if(!driveConnection.IsLinked())
		{
			// While a connect is already running, a second click must not register another
			// listener or start another connect.
			if(driveConnection.IsConnecting())
				return;
			
			driveConnection.SetOnConnectedListener(new CFxGoogleDriveConnection.OnConnectedListener() {
				
				@Override
				public void onConnected(String fileuri, boolean bLinked)
				{
					// The URI reported by the connection replaces the one set in the constructor.
					SetFileUri(fileuri);
					// The listener is removed on its first call, so later connects do not replay
					// this click.
					driveConnection.SetOnConnectedListener(null);
					if(bLinked)
					{
						CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The link state is checked again because it can change before
								// this runnable reaches the UI thread.
								if(driveConnection.IsLinked() && !driveConnection.IsConnecting())
									OnClick();
							}
						});
					}
					else
					{
						CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								m_Progressor.setVisibility(View.GONE);
							}
						});
					}
				}
			});
			driveConnection.Connect();
			
			// The spinner stays visible until the failure path hides it, or until SetData binds
			// the view again.
			m_Progressor.setVisibility(View.VISIBLE);
			
			return;
		}
		if(driveConnection.IsConnecting())
			return;

		driveConnection.ExecCreateAppFolderTask();
		CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		// A back entry pops the connection's folder stack and any other entry pushes its File, so
		// the stack follows how deep the user has navigated.
		if(m_bReturnToParent)
		{
			driveConnection.PopFolder();
		}
		else
		{
			driveConnection.PushFolder(m_File);
		}
		// The new provider lists the folder identified by this item's URI, and Rebuild refreshes
		// the visible list from it.
		list.SetProvider(new CFxGoogleDriveContentProvider(GetFileUri()));
		list.Rebuild();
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

		m_Preview.setScaleType(ImageView.ScaleType.CENTER);
		// The icon is chosen in this order: back arrow for the parent entry, the Drive logo for
		// the root (null File), and the open-folder icon otherwise.
		if(m_bReturnToParent)
		{
			m_Preview.setImageResource(R.drawable.back);
		}
		else if(m_File == null)
		{
			m_Preview.setImageResource(R.drawable.ic_google_drive);
		}
		else
		{
			m_Preview.setImageResource(R.drawable.open);
		}
	}

	@Override
	public String GetDisplayName()
	{
		if(m_File == null)
			return "Google Drive";
		return m_File.getTitle();
	}

	@Override
	public long GetSize()
	{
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

	@Override
	public String GetFullPathName()
	{
		return null;
	}
	
	@Override
	public void SaveLocal()
	{
	}
	

	@Override
	boolean HasMenu()
	{
		CFxGoogleDriveConnection driveConnection =  CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		boolean bLinked = driveConnection.IsLinked();
		// Only the non-back entry whose URI equals the app folder id, while linked, has a menu.
		// GetMenu applies the same test, so the two always agree.
		return !m_bReturnToParent && GetFileUri().compareTo(driveConnection.GetAppFolderId()) == 0 && bLinked;
	}

	@Override
	public String[] GetMenu()
	{
		CFxGoogleDriveConnection driveConnection =  CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		boolean bLinked = driveConnection.IsLinked();
		if(!m_bReturnToParent && GetFileUri().compareTo(driveConnection.GetAppFolderId()) == 0 && bLinked)
		{
			return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};
		}
		return null;
	}
	
	@Override
	public void OnMenuAction(int item)
	{
		// Index 0 is the only entry GetMenu offers: unlink account.
		if(item == 0)
		{
			CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().Disconnect();
		}
	}
}
