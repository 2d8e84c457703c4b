package com.pelvaria.filebrowser;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;

/**
 * Section header row of the file list: a bold title with an optional icon, no menu and no click
 * action. The title is the item's URI, so SetFileUri renames the header (the Box connection puts
 * the user's login there). The header that heads a folder listing also shows the drawings-only
 * filter switch.
 */
public class CFxSeparator extends CFxFileBrowserItem
{
    private int m_IconId = 0;
    private Bitmap m_Icon = null;

    public CFxSeparator(String title)
    {
        super(title);
    }

    public CFxSeparator(String title, int iconId)
    {
        super(title);
        m_IconId = iconId;
    }

    public CFxSeparator(String title, Bitmap icon)
    {
        super(title);
        m_Icon = icon;
    }

    @Override
    public void OnClick()
    {
    }

    @Override
    boolean HasMenu()
    {
        return false;
    }

    @Override
    public void SetData(View view)
    {
        m_Filename.setVisibility(View.VISIBLE);
        m_Filename.setTypeface(null, Typeface.BOLD);

        m_FileProperties.setVisibility(View.GONE);
        m_Progressor.setVisibility(View.GONE);
        m_arrow.setVisibility(View.GONE);

        // Without an icon the icon column is left out, so the title starts at the row's edge.
        if (m_Icon != null)
        {
            m_Preview.setImageBitmap(m_Icon);
            m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else if (m_IconId != 0)
        {
            m_Preview.setImageResource(m_IconId);
            m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else
        {
            m_rlPreviewContainer.setVisibility(View.GONE);
        }

        // The filter is offered on the header of a folder listing, not on the start page's
        // "local" and "cloud" headers.
        final CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
        CFxFileBrowserContentProvider provider = list.GetProvider();
        String sFolder = (provider instanceof CFxStorageContentProvider) ? ((CFxStorageContentProvider) provider).m_Folder : null;
        boolean bStartPage = (provider instanceof CFxStorageContentProvider) && (sFolder == null || sFolder.isEmpty());
        if (!bStartPage && list.getCount() > 0 && list.getItem(0) == this)
        {
            // The listener set by Initalize is taken off while the recycled switch gets the
            // list's state, so binding the row does not filter the list again.
            m_swFilter.setOnCheckedChangeListener(null);
            m_swFilter.setChecked(list.m_filtered);
            m_swFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    list.FilterItems(isChecked);
                }
            });
            m_tvFilter.setVisibility(View.VISIBLE);
            m_swFilter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String GetLastModified()
    {
        return "";
    }

    @Override
    public String GetDisplayName()
    {
        return GetFileUri();
    }

    @Override
    public String GetFullPathName()
    {
        return GetFileUri();
    }

    /**
     * -1: a header has no size, so the size text stays empty.
     */
    @Override
    public long GetSize()
    {
        return -1;
    }

    @Override
    public void SaveLocal()
    {
    }
}
