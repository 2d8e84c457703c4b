/*
 * Abstract base for one row of the file list, pairing a file path with the row view built from the
 * listrow layout. CreateView inflates the row and hands it to Initalize, which binds the widgets,
 * hides optional ones and wires the menu, filter and add-storage handlers. It then posts a task
 * that shortens the name once the row is laid out, and calls the subclass's SetData last.
 * Subclasses supply the name, size, date and click behaviour. The overwrite and rename dialogs
 * clear m_AskForOverwrite only while the retry callback runs, and static helpers format sizes and
 * build preview bitmaps.
 */
package com.pelvaria.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All types of file list items must inherit from this class.
 * An instance of one of such classes represents a single file or cloud  item within a file list view. Each item is
 * referenced in the corresponding file list through its associated URI.
 */
public abstract class CFxFileBrowserItem implements View.OnClickListener
{
	/**
	 * Tag used when showing the edit dialog fails in the menu button handler.
	 */
	private static final String LOG_TAG = CFxFileBrowserItem.class.getSimpleName();

	/**
	 * Position from the latest Initalize; the posted name-shortening task compares it with the
	 * position it was created for and stops if the item has since been bound to another row.
	 */
	private int m_Position;
    private String m_sFileUri;
    protected View m_View;
    protected TextView m_Filename;
    protected ImageView m_Preview;
    /**
     * m_bAddStorageInNextRow records whether the add-storage link sits in the second container;
     * the posted task flips it and Initalize uses it to choose which container m_addStorage points
     * at.
     */
    private boolean m_bShowAddStorage,m_bAddStorageInNextRow;
    /**
     * Underlined bold link text built by ShowAddStorage; stays null until that method first
     * changes the flag.
     */
    private CharSequence m_sAddStorageText;
    protected ImageView m_ivDot,m_ivDotFolder,m_arrow;
	protected TextView m_tvInfo,m_tvFilter;
    protected Switch m_swFilter;
    protected ProgressBar m_Progressor;
    protected TextView m_LastUpdated;
    protected TextView m_Size;
    protected ImageButton m_Menu;
    protected LinearLayout m_addStorage,m_addStorage2;
    protected LinearLayout m_FileProperties;
    protected TextView m_ViewOnly;
    protected TextView m_Owner;
    protected RelativeLayout m_rlPreviewContainer;
	
	/**
	 * The given path becomes the item's URI, and overwrite prompts start enabled.
	 */
	public CFxFileBrowserItem(String sFullPathName) 
	{
		m_sFileUri = sFullPathName;
		m_AskForOverwrite = true;
	}
	
	/**
	 * Returns the URI associated with this item.
	 */
    public String GetFileUri() { return m_sFileUri; }
    public void SetFileUri(String sFileUri) { m_sFileUri = sFileUri; }
    
	/**
	 * Called when the user clicks on an item in the list view.
	 */
    public abstract void OnClick();

    @Override
    public void onClick(View sender)
    {
        // Forwards Android clicks on the row, registered in Initalize, to the subclass handler.
        OnClick();
    }

    /**
     * Looks up the type through the provider of the browser's current file list, keyed by the full
     * path name rather than the URI.
     */
    protected CFxFileBrowserContentProvider.CFxFileType GetFileType()
    {
        return CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(GetFullPathName());
    }

    /**
     * Ask the concrete item implementation for the menu items that should be displayed by the edit menu,
     * displayed when a user clicks on the edit item icon.
     * If no edit menu should be displayed
     * for this item (for example a folder) then return null.
     * @return The list of menu items or null if no edit menu should be displayed.
     */
    public String[] GetMenu() { return null; }
    
	/**
	 * Ask the concrete file list item for the modified date.
	 * @return The modified date or null if this item does not have a modified date.
	 */
    public abstract String GetLastModified();

    /**
     * Fills the item specific parts of the row view.
     * Called at the end of {@link #Initalize}.
     */
	public abstract void SetData(View view);

    /**
     * Return whether this item shows the edit menu button.
     * @return True if this item lets the user edit it. False if not.
     */
     boolean HasMenu() { return true; }

    /**
     * Ask the concrete item implementation for the display name of the item.
     * @return The display name of the item.
     */
    public abstract String GetDisplayName();

    /**
     * Ask the concrete item implementation for the full path name of the item.
     * @return The full path name of the item.
     */
    public abstract String GetFullPathName();

    /**
     * Ask the concrete item implementation for the size of the item.
     * @return The size of the item.
     */
    public abstract long GetSize();
    
    /**
     * Notify the concrete item implementation that the item needs to be copied to it's local
     * cache.
     */
    public abstract void SaveLocal();

    /**
     * These defaults make SetDot return at once, so an item that is not cached shows no dot or
     * info label.
     */
    public boolean IsAvailableInCache() {
        return false;
    }
    public boolean IsAvailableInCloud() {
        return true;
    }
    public boolean IsOfflineFileModified() {
        return false;
    }

    /**
     * nAction is the index of the chosen entry in the GetMenu array, as passed by the edit dialog.
     */
    public void OnMenuAction(int nAction) { }
    public void OnShowMenuItem(View vMenuEntry, int nItem) { }

    /**
     * Ask the concrete item implementation if this item is a file or a folder.
     *
     */
    public boolean IsFolder() { return false; }

    /**
     * True except while a confirm button in the overwrite or rename dialog runs onRetry.doAction,
     * so code running inside that retry sees false.
     */
    protected boolean m_AskForOverwrite;

    /**
     * The message is the resString format filled with the last path segment, e.g.
     * "docs/a/report.pdf" gives "report.pdf"; Cancel closes the dialog without calling the
     * callback.
     */
    protected void AskForOverwriteAndRetry(int resString, final String name, final CFxFileEditDialog.CFxOnNewFileNameDialogResult onRetry)
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder b = new AlertDialog.Builder(browser);
        String[] names = name.split("/");
        String shortName = names[names.length - 1];
        b.setMessage(String.format(browser.getString(resString), shortName));
        b.setTitle(R.string.file_exists_title);
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// Clearing the flag only for the synchronous retry lets that one operation go
            	// through without asking again; restoring it makes later operations prompt as
            	// before.
            	m_AskForOverwrite = false;
                onRetry.doAction(name);
                m_AskForOverwrite = true;
            }
        });
        b.show();
    }

    /**
     * Offers Cancel, Rename and Replace. Rename opens the name dialog prefilled with the last path
     * segment and passes it the same callback, so the new name reaches doAction with the flag
     * still true. Replace retries with the original name exactly as the overwrite dialog does.
     */
    protected void AskForRename(int resString, final String name, final CFxFileEditDialog.CFxOnNewFileNameDialogResult onRetry)
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder b = new AlertDialog.Builder(browser);
        String[] names = name.split("/");
        final String shortName = names[names.length - 1];
        b.setMessage(String.format(browser.getString(resString), shortName));
        b.setTitle(R.string.file_exists_title);

        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        b.setNeutralButton(R.string.rename, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CFxFileEditDialog.NewFileNameDialog(shortName, onRetry);
            }
        });

        b.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_AskForOverwrite = false;
                onRetry.doAction(name);
                m_AskForOverwrite = true;
            }
        });
        b.show();
    }

	/**
	 * Shows the offline state of a cached item. Present in the cloud gives a blue "offline ready"
	 * label; absent gives a red "missing" label. Each case picks a dot drawable, using the _mod
	 * variant when the offline copy was modified. The cloud availability is also written as an
	 * extended attribute on the full path.
	 */
	void SetDot(ImageView dot) 
	{
		if( !IsAvailableInCache() )
			return;
		
		Resources r = CFxApplication.GetApplication().getResources();
		if( !IsAvailableInCloud() )
		{
			m_tvInfo.setText(R.string.missing);					
			m_tvInfo.setTextColor(r.getColor(R.color.red));
		}
		else
		{
			m_tvInfo.setText(R.string.offline_ready);					
			m_tvInfo.setTextColor(r.getColor(R.color.blue));					
		}
		m_tvInfo.setVisibility(View.VISIBLE);		
		boolean isModified = IsOfflineFileModified();    			
		if( !IsAvailableInCloud() )
		{
			if( isModified )
				dot.setBackgroundResource(R.drawable.offline_not_available_mod);
			else
				dot.setBackgroundResource(R.drawable.offline_not_available);
		}
		else
		{
			if( isModified )				
				dot.setBackgroundResource(R.drawable.offline_available_mod);
			else
				dot.setBackgroundResource(R.drawable.offline_available);
		}

        CFxFileAttributes fileAttrs = CFxFileAttributes.getInstance();
        fileAttrs.setxattr(GetFullPathName(), "availableInCloud", String.valueOf(IsAvailableInCloud()));

		dot.setVisibility(View.VISIBLE);    				
	}
	
	/**
	 * Does nothing when the flag is unchanged; otherwise it rebuilds the link text and asks the
	 * browser to refresh the list so rows are rebuilt with the new flag.
	 */
	public void ShowAddStorage(boolean bShowAddStorage)
	{
		if( m_bShowAddStorage == bShowAddStorage )
			return;
		m_sAddStorageText = CFxApplication.GetApplication().getResources().getString(R.string.add_storage);
		m_sAddStorageText = Html.fromHtml("<u><b>"+m_sAddStorageText+"</b></u>");
		m_bShowAddStorage = bShowAddStorage;
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		browser.NotifyDataSetChanged();		
	}
    
    /**
     * Sizes up to 1 MiB are shown in KB and larger ones in MB, with one decimal in the default
     * locale. For example, 1536 gives "1.5 KB", 1048576 gives "1024.0 KB" and 3145728 gives "3.0
     * MB".
     */
    public static String GetFileSize(float size_bytes) {        
    	String size_unit = "KB";    	    	     	   
    	float size = size_bytes / 1024.0f;    	    	     	    	    	    
    	if( size_bytes > (1024.0f * 1024.0f) )
    	{
    		size_unit = "MB";
    		size = size_bytes / (1024.0f * 1024.0f);
    	}
    	return String.format("%.1f", size) + " " + size_unit;        	    	
    }
    
    /** Creates the row view for this item and initializes it.
     */
    public View CreateView(ViewGroup parent, int position)
    {
    	View view = InflateView(parent);
    	Initalize(view, position);
    	return view;
    }
        
    /**
     * Inflates without attaching; parent only supplies layout parameters.
     */
    View InflateView(ViewGroup parent) 
    {
        LayoutInflater libs = (LayoutInflater) CFxApplication.GetApplication()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return libs.inflate(R.layout.listrow, parent, false);    	
    }
    
    /**
     * Even positions get the shaded background, so rows alternate.
     */
    public void Initalize(View view, final int position)
    {
    	m_View = view;
    	m_Position = position;
    	m_View.setEnabled(true);
    	boolean even = (position & 1) == 0;    	
    	m_View.setOnClickListener(this);  
    	m_Filename = (TextView)view.findViewById(R.id.filename);
        m_Preview = (ImageView)view.findViewById(R.id.cb_icon);
        m_ivDot = (ImageView)view.findViewById(R.id.ivDot);
		m_ivDotFolder = (ImageView)view.findViewById(R.id.ivDotFolder);
        m_LastUpdated = (TextView)view.findViewById(R.id.lastUpdated);
        m_Size = (TextView)view.findViewById(R.id.fileSize);
        m_Progressor = (ProgressBar)view.findViewById(R.id.file_list_progress);
        m_Menu = (ImageButton)view.findViewById(R.id.btnDbxUpload);
        m_arrow = (ImageView)view.findViewById(R.id.iv_arrow);
        m_FileProperties = (LinearLayout)view.findViewById(R.id.fileProperties);
        m_ViewOnly =(TextView)view.findViewById(R.id.viewOnly);
        m_Owner = (TextView)view.findViewById(R.id.owner);
        m_tvInfo = (TextView)view.findViewById(R.id.tvInfo);
        m_tvFilter = (TextView)view.findViewById(R.id.tvFilter);
        m_swFilter = (Switch)view.findViewById(R.id.swFilter);
        m_rlPreviewContainer = (RelativeLayout)view.findViewById(R.id.iconContainer);
        // Choosing the containers by the flag keeps the link in the row position the posted task
        // last measured.
        m_addStorage = (LinearLayout)view.findViewById(m_bAddStorageInNextRow ? R.id.add_storage_2 : R.id.add_storage);
        m_addStorage2 = (LinearLayout)view.findViewById(m_bAddStorageInNextRow ? R.id.add_storage : R.id.add_storage_2);
        // Optional widgets start hidden; subclasses can show them in SetData, which runs last.
        m_tvInfo.setVisibility(View.GONE);
		m_ivDot.setVisibility(View.GONE);
		m_ivDotFolder.setVisibility(View.GONE);
		m_tvFilter.setVisibility(View.GONE);
		m_swFilter.setVisibility(View.GONE);
		m_rlPreviewContainer.setVisibility(View.VISIBLE);

		final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
    	// The edit button shows only when HasMenu is true; the dialog factory returns null when
    	// GetMenu is null, so such a click does nothing.
    	if( !HasMenu() )
        	m_Menu.setVisibility(View.GONE);
        else
        	m_Menu.setVisibility(View.VISIBLE);
        if( HasMenu() )
        {
	        m_Menu.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{				
			        CFxFileEditDialog d = CFxFileEditDialog.newInstance(CFxFileBrowserItem.this);
					if( d == null )
						return;					
					
					FragmentTransaction ft = browser.getFragmentManager().beginTransaction();
		            // Removing an earlier dialog with the same tag keeps at most one edit dialog;
		            // if show throws IllegalStateException, it is logged instead of crashing.
		            Fragment prev = browser.getFragmentManager().findFragmentByTag("fileEditDialog");
		            if (prev != null) 
		            {
		                ft.remove(prev);
		            }		            

		            ft.addToBackStack(null);
		            try
		            {
		            	d.show(ft, "fileEditDialog");
		            }
		            catch(IllegalStateException e)
		            {
		            	Log.e(LOG_TAG, "Exception", e);
		            }
				}
			});
        }
        
        m_Filename.setText(GetDisplayName());
        // Once the view is laid out, shorten the name in the middle so the extension stays visible.
        m_Filename.post(new Runnable() 
        {			
			@Override
			public void run() 
			{
				// Stops if the item was rebound to another position or the text was replaced, so a
				// stale task never overwrites a newer row.
				if( m_Position != position )
					return;
				String sDisplayName = GetDisplayName();
				if (!m_Filename.getText().equals(sDisplayName))
					return;
				float plainTextWidth = m_Filename.getPaint().measureText(sDisplayName);
				// Usable width is the measured width minus right padding, so the task relies on
				// the view already being laid out.
				float availableTextWidth = m_Filename.getMeasuredWidth() - m_Filename.getPaddingRight();                
				if(plainTextWidth > availableTextWidth)
				{
					// With an extension, ".." goes before the last dot and code points are deleted
					// backwards from there, e.g. "longname.txt" becomes "longname...txt" and then
					// "lon...txt". Without a dot, "..." is appended and the end is cut, e.g.
					// "abcdefgh..." becomes "abc...". Each deletion is measured again.
					int lastDotIdx = sDisplayName.lastIndexOf(".");

                    StringBuilder stringBuilder = new StringBuilder(sDisplayName);
                    int i = lastDotIdx;

					if (lastDotIdx == -1)
					{
						i = sDisplayName.length();
						stringBuilder.append("...");
					}
					else
						stringBuilder.insert(i, "..");

				    while (plainTextWidth > availableTextWidth)
				    {
                        // When every character before the marker has been removed, the task
                        // restarts from the full name with "..." at the end and cuts from there,
                        // unless only four or fewer characters remain.
                        if (i == 0)
                        {
                            if (stringBuilder.length() <= 4)
                                break;

                            stringBuilder = new StringBuilder(GetDisplayName());
                            i = stringBuilder.length();
                            stringBuilder.append("...");
                        }

                        // Stepping back by a code point removes a surrogate pair as a whole
                        // instead of splitting it.
                        int prev = stringBuilder.offsetByCodePoints(i, -1);

                        // The range is [prev, i), i.e. exactly one code point.
                        stringBuilder.delete(prev, i - prev + prev);
                        sDisplayName = stringBuilder.toString();


                        plainTextWidth = m_Filename.getPaint().measureText(sDisplayName);
                        i = prev;
				    }
					
					m_Filename.setText(sDisplayName);
				}

				if (!m_bShowAddStorage)
					return;

				// plainTextWidth is the width after shortening; the link moves to the other
				// container only when the overlap test (name end plus 10 px past the link's x) no
				// longer matches the current placement.
				if ((m_Filename.getX() + plainTextWidth + 10 > m_addStorage.getX()) != m_bAddStorageInNextRow)
				{
					LinearLayout arg = m_addStorage;
					m_addStorage = m_addStorage2;
					m_addStorage2 = arg;
					m_bAddStorageInNextRow = !m_bAddStorageInNextRow;
					m_addStorage2.setVisibility(View.GONE);
					m_addStorage.setVisibility(View.VISIBLE);
					TextView tv = (TextView) m_addStorage.findViewById(R.id.add_storage_text);
					if (tv != null)
						tv.setText(m_sAddStorageText);
				}
			}
		});

        // A size of -1 means the item has no size and leaves the field blank.
        long size = GetSize();
        String sizeStr = "";
        if(size != -1) {
            sizeStr = GetFileSize(size);
        }
        m_Size.setText(sizeStr);
        // A null or empty date leaves the field blank; any other value gets the localized "last
        // modified" prefix.
        String lastModified = GetLastModified();
        if(lastModified == null)
        	lastModified = "";
        else if(lastModified.length() != 0)
            lastModified = CFxApplication.GetApplication().getResources().getString(R.string.last_modified) + ": " + lastModified;
        m_LastUpdated.setText(lastModified);
		
    	int color = R.color.white;
    	if( even == true )
    		color = R.color.shaded_white;	    	    	    	

		m_View.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(color));

        LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams)m_Filename.getLayoutParams();
        flp.setMargins(0, 0, 0, 0);
        
        m_Filename.setTypeface(null, Typeface.NORMAL);
        m_Filename.setSingleLine();
		
        m_ViewOnly.setVisibility(View.GONE);
        m_Owner.setVisibility(View.GONE);

		// The hidden filter switch, when shown and toggled, filters the browser's current file
		// list.
		m_swFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                browser.GetFileList().FilterItems(isChecked);
            }
        });
		// The link text is applied and only the chosen container can be visible; the other is
		// always hidden here.
		TextView tv = (TextView) m_addStorage.findViewById(R.id.add_storage_text);
		if (tv != null)
			tv.setText(m_sAddStorageText);
		m_addStorage.setVisibility(m_bShowAddStorage ? View.VISIBLE : View.GONE);
		m_addStorage2.setVisibility(View.GONE);
		if (m_bShowAddStorage)
			m_addStorage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the add-storage URL from resources, with the cloud storage session id
					// appended, through an ACTION_VIEW intent.
					String sUrl = browser.getString(R.string.kudo_storages_url);
					sUrl += CFxCloudStorage.getInstance().getKudoSessionID();

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
					browser.startActivity(i);
				}
			});

    	// Called last so that subclass settings override the defaults set above.
    	SetData(m_View);
    }
    
    /**
     * Returns null for Other, a subsampled decode for images, and a native preview for every other
     * type.
     */
    public static Bitmap GetPreview(String filename)
    {
    	CFxFileBrowserContentProvider.CFxFileType type = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(filename);
    	switch (type) 
    	{
			case Other:
	    	{
	    		Bitmap bi = null;
	    		return bi;
	    	}
	    	case Image:
	    	{
	    		try   
	    		{  
	    			InputStream is = new FileInputStream(filename);
	        		
	    			BitmapFactory.Options dbfo = new BitmapFactory.Options();
	    			dbfo.inJustDecodeBounds = true;
	    			BitmapFactory.decodeStream(is, null, dbfo);
	    			is.close();
	    			// Bounds are 80 px high and 120 px wide. A 1000×800 image is halved to
	    			// 500×400, and the loop doubles the factor through 2, 4 and 8 until 400/8 = 50
	    			// falls below 80. It is then decoded at 1/8, giving 125×100.
	    			int nMaxSize = 80;
	    			int nMaxWidth = nMaxSize * 3 / 2;
	    			int nImageHeight = dbfo.outHeight;
	    			int nImageWidth = dbfo.outWidth;
	    			int nSubSampleSize = 1;	    			
	    			if( nImageHeight > nMaxSize || nImageWidth > nMaxWidth )
	    			{
	    				nImageHeight /= 2;
	    				nImageWidth /= 2;
	    				while( (nImageHeight / nSubSampleSize) >= nMaxSize
	    						&& (nImageWidth / nSubSampleSize) >= nMaxWidth )
	    				{
	    					nSubSampleSize *= 2;
	    				}
	    			}
	    			dbfo.inSampleSize = nSubSampleSize;
	    			dbfo.inJustDecodeBounds = false;
	    				    			
	    			// The first stream was only used to read the bounds and is closed, so the file
	    			// is opened again here for the real decode.
	    			return BitmapFactory.decodeFile(filename, dbfo);
	    		}   
	        	catch (FileNotFoundException ex)   
	        	{   
	        		// A missing or unreadable file is logged and yields null.
	        		Logger.getLogger(CFxFileBrowserItem.class.getName()).log(Level.SEVERE, null, ex);
	        	}   
	        	catch (IOException ex)   
	        	{   
	        		Logger.getLogger(CFxFileBrowserItem.class.getName()).log(Level.SEVERE, null, ex);
	        	}   
	    		return null;
	    	}
			default:
			{
				// The native call writes the width and height into the first two slots and returns
				// the pixels; if either is zero, no bitmap is built and null is returned.
				int[] bitmap = new int[3];
	    		bitmap[0] = 0;
	    		bitmap[1] = 0;
	    		bitmap[2] = 0;
	    		int[] nativePreview = CFxJNIEntryPoint.GetPreviewBitmap(filename, bitmap);
	    		if( bitmap[0] != 0 && bitmap[1] != 0)
	    		{
	    			Bitmap bi = Bitmap.createBitmap(nativePreview, bitmap[0], bitmap[1], Bitmap.Config.ARGB_8888);	    			  			
	    			return bi;
	    		}
 			}
		}
		return null;
    }
}
