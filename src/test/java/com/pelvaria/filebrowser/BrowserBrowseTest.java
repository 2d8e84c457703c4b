/*
 * Checks local browsing through the file list held by the application's browser. It covers the
 * start list with its storage entries, entering Drawings/Samples and returning by the back button
 * or the back key, files written from outside reaching the list, and the drawings-only switch.
 * Three static helpers are shared with other tests in the package: Browser fetches the current
 * browser, Names reads the display names in list order, and Write creates a file whose content is
 * its own name.
 */
package com.pelvaria.filebrowser;

import android.os.FileObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Browsing local storage: the start list, folders and back, refreshing, the drawings-only filter. */
@RunWith(RobolectricTestRunner.class)
public class BrowserBrowseTest
{
    @Test
    public void theStartListLeadsIntoFoldersAndBackByButtonAndKey()
    {
        AppHost host = FromStart.toBrowser();
        assertEquals(Arrays.asList("On this device", "Drawings", "Cloud storage", "Dropbox", "Google Drive", "Box"), Names());
        assertEquals(View.GONE, Browser().findViewById(R.id.btn_back).getVisibility());

        host.step("tap Drawings").step("tap Samples");
        // Inside a folder, the first row is the folder's own name, followed by its entries, and
        // the new-file button becomes visible.
        assertEquals(Arrays.asList("Samples", "Sample.dwg"), Names());
        assertEquals(View.VISIBLE, Browser().findViewById(R.id.btn_newfile).getVisibility());

        host.step("tap btn_back");
        // btn_back goes up one level to Drawings; the back key from there reaches the start list
        // without leaving the browser activity.
        assertEquals(Arrays.asList("Drawings", "Samples"), Names());
        host.step("back");
        assertEquals("On this device", Names().get(0));
        assertEquals(View.GONE, Browser().findViewById(R.id.btn_back).getVisibility());
        assertTrue(host.top() instanceof CFxFileBrowser);
    }

    @Test
    public void aFileWrittenFromOutsideShowsUpByTheFolderObserverAndByAPull() throws Exception
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Drawings").step("tap Samples");
        File samples = new File(CFxApplication.GetApplication().GetDrawingPath(), "Samples");

        // Robolectric's FileObserver does not report CLOSE_WRITE, so the host's event is handed over here
        Write(new File(samples, "Later.dwg"));
        CFxStorageContentProvider provider = (CFxStorageContentProvider) Browser().GetFileList().GetProvider();
        // m_FolderListener is the provider's FileObserver; calling onEvent with CLOSE_WRITE and
        // the file name triggers the reload a real write event would.
        provider.m_FolderListener.onEvent(FileObserver.CLOSE_WRITE, "Later.dwg");
        host.settle();
        assertEquals(Arrays.asList("Samples", "Later.dwg", "Sample.dwg"), Names());

        // the pull (no swipe step): the layout's refresh listener
        Write(new File(samples, "Pulled.dwg"));
        SwipeRefreshLayout layout = Browser().findViewById(R.id.file_browser_refresh_list);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call the same callback a pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        host.settle();
        assertTrue(Names().contains("Pulled.dwg"));
        // After the reload the spinner is off again, so the refresh path clears the refreshing
        // state itself.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void theDrawingsOnlySwitchHidesOtherFilesButKeepsFolders() throws IOException
    {
        AppHost host = FromStart.toBrowser();
        File drawings = new File(CFxApplication.GetApplication().GetDrawingPath());
        for (String name : new String[] { "a.png", "b.PDF", "c.txt", "d.dxf", "e.xyz" })
            Write(new File(drawings, name));

        host.step("tap Drawings");
        // e.xyz is absent even with the filter off, while a.png, b.PDF and c.txt are listed.
        assertEquals(Arrays.asList("Drawings", "Samples", "a.png", "b.PDF", "c.txt", "d.dxf"), Names());
        host.step("tap swFilter");
        // With the filter on, only folders and drawing files remain; d.dxf stays, so DXF counts as
        // a drawing.
        assertEquals(Arrays.asList("Drawings", "Samples", "d.dxf"), Names());
        host.step("tap swFilter");
        // Turning the filter off again restores the same six rows.
        assertEquals(6, Names().size());
    }

    static CFxFileBrowser Browser()
    {
        return CFxApplication.GetApplication().GetBrowser();
    }

    static List<String> Names()
    {
        CFxFileList list = Browser().GetFileList();
        List<String> names = new ArrayList<>();
        // Reads getItem(i) for 0 to getCount()-1, keeping the adapter's order so callers can
        // compare exact sequences.
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getItem(i).GetDisplayName());
        return names;
    }

    static void Write(File f) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(f))
        {
            // Each file holds its own name in UTF-8; for example Copy.dwg contains the text
            // Copy.dwg, which the rename test reads back.
            out.write(f.getName().getBytes("UTF-8"));
        }
    }
}
