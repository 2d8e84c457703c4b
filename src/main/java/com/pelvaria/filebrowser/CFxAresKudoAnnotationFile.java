/*
 * Drives one cloud or cached file entry. GetMenu builds the menu from the file's cloud, cache and
 * offline-modified state, stores the choices in m_MenuChoices and returns their localized labels.
 * OnShowMenuItem and OnMenuAction index that same array, so GetMenu must run first. A tap starts a
 * background ShareTask unless the type is Other or progress is showing. SetIcon shows a bitmap
 * preview for cached images and a type drawable otherwise.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxAresKudoAnnotationFile extends CFxAresKudoDrawing
{
	private static final String LOG_TAG = "CFxAresKudoAnnotationFile";

	public CFxAresKudoAnnotationFile( CFxKudoItem kudoInfo )
	{
		super( kudoInfo );
	}
	
	@Override
	public void OnClick( )
	{
		if( GetFileType( ) == CFxFileBrowserContentProvider.CFxFileType.Other )
		{
			// Other file types cannot be opened
			return;
		}
		// A visible progress bar means an operation is running, so a repeated tap starts nothing.
		if( m_Progressor.getVisibility( ) != View.VISIBLE )
		{
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them.
			new ShareTask( this, R.string.open_with_title, Intent.ACTION_VIEW ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}

	@Override
	public String[ ] GetMenu( )
	{
		// The cloud check comes first. A file that is cached and modified but not in the cloud
		// gets Upload, not Sync.
		if( !IsAvailableInCloud( ) )
		{
			m_MenuChoices = new MenuChoice[ ]
				{
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_RemoveFromDevice,
					MenuChoice.menu_UploadToCloud
				};
		}
		else if( !IsAvailableInCache( ) )
		{
			m_MenuChoices = new MenuChoice[ ]
				{
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendLink,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Delete,
					MenuChoice.menu_MakeAvailableOffline
				};
		}
		else if( IsOfflineFileModified( ) )
		{
			m_MenuChoices = new MenuChoice[ ]
				{
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendLink,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Delete,
					MenuChoice.menu_RemoveFromDevice,
					MenuChoice.menu_SyncWithCloud
				};
		}
		else
		{
			m_MenuChoices = new MenuChoice[ ]
				{
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendLink,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Delete,
					MenuChoice.menu_RemoveFromDevice
				};
		}

		final String[ ] menuTxt = new String[ m_MenuChoices.length ];
		final Resources res = CFxApplication.GetApplication( ).getResources( );
		for( int ii = 0; ii < menuTxt.length; ii++ )
		{
			// The label id is looked up by enum ordinal, so m_MenuIds must follow the MenuChoice
			// declaration order.
			menuTxt[ ii ] = res.getString( m_MenuIds[ m_MenuChoices[ ii ].ordinal( ) ] );
		}
		return( menuTxt );
	}
	
	@Override
	public void OnShowMenuItem( View menuItem, final int menuIndex )
	{
		// With no network, every entry except RemoveFromDevice is grayed. While progress shows,
		// all entries are grayed.
		if( m_Progressor.getVisibility( ) == View.VISIBLE ||
				( !LicensingAndroidUtils.isNetworkAvailable( ) &&
					m_MenuChoices[ menuIndex ] != MenuChoice.menu_RemoveFromDevice ) )
		{
			// Gray-out this menu
			menuItem.setAlpha( 0.3f );
			// Clearing the listener makes a tap on the grayed entry do nothing.
			menuItem.setOnClickListener( null );
		}
	}

	@Override
	public void OnMenuAction( final int menuIndex )
	{
		// menuIndex must be valid for the array stored by the most recent GetMenu call.
		switch( m_MenuChoices[ menuIndex ] )
		{
		case menu_SaveToMyLocalFiles:
			SaveLocal( );
			break;
		case menu_SendLink:
			SendLink( );
			break;
		case menu_SendTo:
			SendTo( );
			break;
		case menu_OpenWith:
			OpenWith( );
			break;
		case menu_Delete:
			Delete( );
			break;
		case menu_RemoveFromDevice:
			RemoveFromDevice( );
			break;
		case menu_MakeAvailableOffline:
			MakeAvailableOffline( );
			break;
		case menu_UploadToCloud:
			UploadToCloud( );
			break;
		case menu_SyncWithCloud:
			SyncWithCloud( );
			break;
		}
	}

	@Override
	protected void SetIcon()
	{
		final CFxFileBrowserContentProvider.CFxFileType fileType = GetFileType( );
		switch( fileType )
		{
		case Image:
			// A preview is only tried for a cached file. A null bitmap falls back to the generic
			// image icon.
			final Bitmap bmp = IsAvailableInCache( ) ? GetPreview( GetFullPathName( ) ) : null;
			if( bmp != null )
			{
				m_Preview.setImageBitmap( bmp );
			}
			else
			{
				m_Preview.setImageResource( R.drawable.imagefile );
			}
			break;
		case Pdf:
			m_Preview.setImageResource( R.drawable.pdffile );
			break;
		case Other:
			m_Preview.setImageResource( R.drawable.dwgfile );
			break;
			// Any other type keeps the image the view already had.
			default:
				break;
		}
		m_Preview.setScaleType( ImageView.ScaleType.FIT_CENTER );
	}

}
