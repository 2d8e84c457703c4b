/*
 * Points the Box account at a temporary folder through the box.root system property and places
 * Plans/House.dwg in it, then drives the browser as a user. One test lists, opens, saves and
 * unlinks. The other creates a drawing from a template, checks that it lands at the account root,
 * and deletes it. The property is set before each test and cleared after it, so other tests see no
 * account.
 */
package com.pelvaria.filebrowser;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Box, on the SDK's stand-in (the account is the folder box.root): from the start, as a user. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest
{
    /**
     * TemporaryFolder gives each test a fresh root and removes it afterwards, so files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder m_Tmp = new TemporaryFolder();
    private File m_House;

    @Before
    public void account() throws IOException
    {
        System.setProperty("box.root", m_Tmp.getRoot().getPath());
        m_House = new File(m_Tmp.newFolder("Plans"), "House.dwg");
        FileOutputStream out = new FileOutputStream(m_House);
        out.write("AC1032 house".getBytes("UTF-8"));
        out.close();
        // Backdating by 60000 ms (one minute) lets the later save show as a strictly greater
        // lastModified, even when it happens within the same second.
        m_House.setLastModified(m_House.lastModified() - 60000);
    }

    @After
    public void noAccount()
    {
        System.clearProperty("box.root");
    }

    @Test
    public void linkBrowseOpenSaveAndUnlink()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Box").step("tap Plans").step("print");
        assertTrue(host.output().contains("\"House.dwg\""));

        long before = m_House.lastModified();
        host.step("tap House.dwg");
        // GetLastCall returns the last OnCommand the app passed to the engine; opening from Box
        // sends _OPENCLOUD with the provider name and a local path under /BOX.
        String open = CadCore.GetLastCall("OnCommand");
        assertTrue(open, open.contains("_OPENCLOUD \"BOX\"") && open.contains("/BOX/Plans/House.dwg"));
        host.step("tap More options").step("pick Save").step("back");
        assertTrue("a new version", m_House.lastModified() > before);

        host.step("back").step("back").step("tap btnDbxUpload").output();
        // After unlinking, the button that opened the account menu no longer appears on the
        // printed screen.
        host.step("pick Unlink account").step("print");
        assertFalse(host.output().contains("btnDbxUpload"));
    }

    @Test
    public void aNewDrawingIsUploadedAndDeleted()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Box").step("tap New").step("pick standardiso.dwt")
                .step("tap More options").step("pick Save").step("back");
        // The new drawing is named Drawing1.dwg and saved at the account root, not inside Plans.
        File uploaded = new File(m_Tmp.getRoot(), "Drawing1.dwg");
        assertTrue(uploaded.isFile());

        host.step("tap btnDbxUpload").step("pick Delete").step("print");
        assertFalse(uploaded.exists());
        assertFalse(host.output().contains("Drawing1.dwg"));
        // Plans still holds only House.dwg, so the delete touched nothing else.
        assertEquals(1, m_House.getParentFile().list().length);
    }
}
