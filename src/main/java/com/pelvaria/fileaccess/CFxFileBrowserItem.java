/*
 * Abstract base for one entry in a file browser list. It holds protected references to the entry's
 * widgets (name, preview, date, size, owner, menu button, progress bar and filter controls) for
 * subclasses to fill and read. Every method gives a fixed default that subclasses override: not
 * cached, available in the cloud, has a menu, not a folder and not modified offline. It returns
 * null for the URI, file type, view and menu labels, and row clicks do nothing.
 */
package com.pelvaria.fileaccess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileEditDialog;

public abstract class CFxFileBrowserItem implements View.OnClickListener
{
	protected View                              m_View;
	protected TextView                          m_Filename;
	protected ImageView                         m_Preview;
	protected TextView                          m_LastUpdated;
	protected TextView                          m_Size;
	protected TextView                          m_Owner;
	protected TextView                          m_ViewOnly;
	protected ImageButton                       m_Menu;
	/**
	 * The shown subclass treats a visible progress bar as work in progress: it ignores taps and
	 * grays out menu entries.
	 */
	protected ProgressBar                       m_Progressor;
	
	protected LinearLayout                      m_addStorage;
	protected LinearLayout                      m_FileProperties;
	protected RelativeLayout                    m_rlPreviewContainer;
	protected boolean                           m_AskForOverwrite;
	
	protected ImageView                         m_ivDot;
	protected ImageView                         m_arrow;
	protected ImageView                         m_ivDotFolder;
	protected TextView                          m_tvInfo;
	protected TextView                          m_tvFilter;
	protected Switch                            m_swFilter;

	@Override
	public void onClick( View view )
	{
	}

	public CFxFileBrowserItem( )
	{
	}

	public CFxFileBrowserItem( String fileUri )
	{
	}
	
	public void SetFileUri( String fileUri )
	{
	}

	public String GetFileUri( )
	{
		return( null );
	}
	
	public void ShowAddStorage( boolean isShwingLease ) 
	{
	}
	
	protected CFxFileBrowserContentProvider.CFxFileType GetFileType( )
	{
		return( null );
	}
	
	public boolean IsAvailableInCache( )
	{
		return( false );
	}

	public boolean IsAvailableInCloud( )
	{
		// Defaults to true, so a subclass that relies on it gets the cloud-backed menu layouts
		// rather than the local-only one.
		return( true );
	}

	 public View CreateView( ViewGroup parent, boolean reuseIfPossible )
	{
		return( null );
	}

	public boolean HasMenu( )
	{
		return( true );
	}

	public String[ ] GetMenu( )
	{
		// Overrides return one label per menu entry. The position of each label is the menuIndex
		// later passed to OnShowMenuItem and OnMenuAction.
		return( null );
	}

	public void OnMenuAction( final int menuIndex )
	{
	}
	
	/**
	 * Called once for each label returned by GetMenu, so an override can disable the view of an
	 * entry.
	 */
	public void OnShowMenuItem( View menuItem, final int menuIndex )
	{
	}
	
	public boolean IsFolder( )
	{
		// Defaults to false, so entries are treated as files unless a subclass says otherwise.
		return( false );
	}
	
	protected void AskForOverwriteAndRetry( final int ii, String fileName, CFxFileEditDialog.CFxOnNewFileNameDialogResult dlgResult )
	{
	}
	
	protected void AskForRename( final int ii, String oldFileName, CFxFileEditDialog.CFxOnNewFileNameDialogResult dlgResult )
	{
	}

	public boolean IsOfflineFileModified( )
	{
		return( false );
	}

}
