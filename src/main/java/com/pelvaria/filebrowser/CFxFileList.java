/*
 * Adapts a content provider's items to a list view and, when filtering is on, keeps only folders,
 * separators and names the provider classifies as drawings. Rebuild asks the provider to populate,
 * keeps the full result in m_unfilteredItems and fills the adapter, so FilterItems can re-apply
 * the filter to that result without querying the provider again. Rebuild reports the start of a
 * refresh, and the listener hooked into the provider in SetProvider reports its end.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.util.Collection;
import java.util.List;

public class CFxFileList extends ArrayAdapter<CFxFileBrowserItem>
{

    public boolean m_filtered;
    List<CFxFileBrowserItem> m_unfilteredItems;

    public CFxFileList(Context context)
    {
        super(context, R.layout.listrow);
    }

    public interface OnRefreshListener
    {
        void onRefreshBegin();
        void onRefreshEnd();
    }
    private OnRefreshListener m_Listener;
    public void SetOnRefreshListener(OnRefreshListener listener)
    {
        this.m_Listener = listener;
    }

    private CFxFileBrowserContentProvider m_Provider;

    public void SetProvider(CFxFileBrowserContentProvider provider)
    {
        // The old provider is detached and freed first, so a late refresh from it cannot report an
        // end to this list.
        if (m_Provider != null)
        {
            m_Provider.SetOnRefreshFinishedListener(null);
            m_Provider.FreeResources();
        }
        m_Provider = provider;
        m_Provider.SetOnRefreshFinishedListener(new CFxFileBrowserContentProvider.OnRefreshFinishedListener() {
            @Override
            public void onRefreshFinished() {
                if(CFxFileList.this.m_Listener != null)
                    CFxFileList.this.m_Listener.onRefreshEnd();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CFxFileBrowserItem item = getItem(position);


        if (null != convertView) {
            //Recycling
            item.Initalize(convertView, position);
            return convertView;
        } else {
            return item.CreateView(parent, position);
       }

    }

    @Override
    public void addAll(@NonNull Collection<? extends CFxFileBrowserItem> collection) {
        // Folders and separators always pass; any other item passes only when its display name is
        // classified as Drawing, so a name classified as Pdf or Image is dropped.
        if (m_filtered) {
            for (CFxFileBrowserItem item : collection)
                if (item.IsFolder() || item instanceof CFxSeparator)
                    this.add(item);
                else
                    switch (m_Provider.GetFileType(item.GetDisplayName())) {
                        case Drawing:
                            this.add(item);
                            break;
                    }
        } else
            super.addAll(collection);
    }

    public void Rebuild()
    {
        if (m_Listener != null)
            m_Listener.onRefreshBegin();
        synchronized (this)
        {
            clear();
            // The stored list is the provider's own list object, so entries a provider appends to
            // it later are also seen by FilterItems.
            addAll(m_unfilteredItems = m_Provider.Populate());
        }

        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        browser.SetBackButton();

        // The New button is hidden only for the storage provider at its empty top-level folder.
        if(m_Provider instanceof CFxStorageContentProvider && ((CFxStorageContentProvider) m_Provider).m_Folder.isEmpty())
            browser.ShowNewButton(View.GONE);
        else
            browser.ShowNewButton(View.VISIBLE);


    }

    public void FilterItems(boolean filtered) {
        m_filtered = filtered;
        clear();
        addAll(m_unfilteredItems);
    }

    public CFxFileBrowserContentProvider GetProvider()
    {
        return m_Provider;
    }
}
