/*
 * Runs the browser against Google Drive with the account in a temporary folder named by
 * drive.root, where an app folder holds Plans and House.dwg; startOnce is called on the Drive
 * server class before each test. linked taps Google Drive and answers two started activities, the
 * account picker and then the permission prompt, with RESULT_OK. Tests then open and save, open a
 * file deleted behind the list, create and delete a drawing, and refuse the permission.
 */
package com.pelvaria.filebrowser;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.driveserver.DriveServerStandIn;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive, on the Drive v2 stand-in (the account is the folder drive.root). The account picker
 * and the permission prompt are another app's activities: the test answers them as the user.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest
{
    @Rule
    public TemporaryFolder m_Tmp = new TemporaryFolder();
    private File m_AppFolder;
    private File m_House;

    @Before
    public void account() throws IOException
    {
        System.setProperty("drive.root", m_Tmp.getRoot().getPath());
        m_AppFolder = m_Tmp.newFolder("Pelvaria CAD");
        new File(m_AppFolder, "Plans").mkdir();
        m_House = new File(m_AppFolder, "House.dwg");
        FileOutputStream out = new FileOutputStream(m_House);
        out.write("AC1032 house".getBytes("UTF-8"));
        out.close();
        // Backdated one minute (60000 ms) so that the upload's new time is strictly greater.
        m_House.setLastModified(m_House.lastModified() - 60000);
        DriveServerStandIn.startOnce();
    }

    @After
    public void noAccount()
    {
        System.clearProperty("drive.root");
    }

    /** Answers the account picker or the permission prompt that the browser has just started. */
    private static void answer(AppHost host, int resultCode, String account)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent asked = shadowOf(app).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
        // Asserts that a prompt was started for a result and consumes it, so the next call finds
        // the following prompt.
        assertTrue(asked != null && forResult != null);
        Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        // receiveResult delivers the code and the account name to the top activity as the result
        // for that intent, as the other app would.
        shadowOf(host.top()).receiveResult(forResult.intent, resultCode, data);
    }

    private static AppHost linked(String account)
    {
        AppHost host = FromStart.toBrowser();
        host.tap("Google Drive");
        answer(host, Activity.RESULT_OK, account);
        answer(host, Activity.RESULT_OK, account);
        host.settle();
        return host;
    }

    @Test
    public void linkListOpenAndSave()
    {
        AppHost host = linked("me@example.com");
        host.step("print");
        String list = host.output();
        assertTrue(list, list.contains("\"Plans\"") && list.contains("\"House.dwg\""));

        long before = m_House.lastModified();
        host.step("tap House.dwg");
        String open = CadCore.GetLastCall("OnCommand");
        // Drive files are opened through _OPENCLOUD with a local copy under /GDR.
        assertTrue(open, open.contains("_OPENCLOUD \"Google Drive\"") && open.contains("/GDR/House.dwg"));
        host.step("tap More options").step("pick Save").step("back");
        assertTrue("uploaded", m_House.lastModified() > before);
    }

    @Test
    public void aFileGoneFromDriveOpensNothing()
    {
        AppHost host = linked("me@example.com");
        // House.dwg stays listed but is gone from Drive; tapping it must keep the browser on top
        // and send either no engine command or one without CLOUD.
        assertTrue(m_House.delete());
        host.step("tap House.dwg");
        FromStart.expect(host, CFxFileBrowser.class);
        String open = CadCore.GetLastCall("OnCommand");
        assertTrue(open, open == null || !open.contains("CLOUD"));
    }

    @Test
    public void aNewDrawingIsUploadedAndDeleted()
    {
        assertTrue(m_House.delete());   // the new drawing is the last row
        AppHost host = linked("me@example.com");
        host.step("tap New").step("pick standardiso.dwt").step("tap More options").step("pick Save").step("back");
        // The new drawing is saved as Drawing1.dwg inside the app folder.
        File uploaded = new File(m_AppFolder, "Drawing1.dwg");
        assertTrue(uploaded.isFile());

        host.step("tap btnDbxUpload").step("pick Delete").output();
        host.step("print");
        assertFalse(uploaded.exists());
        assertFalse(host.output().contains("Drawing1.dwg"));
    }

    @Test
    public void aRefusedPermissionIsShownAndLinksNothing()
    {
        AppHost host = FromStart.toBrowser();
        host.tap("Google Drive");
        answer(host, Activity.RESULT_OK, "me@example.com");
        // RESULT_CANCELED with null data answers the permission prompt as refused; the browser
        // then shows the message and stays unlinked.
        answer(host, Activity.RESULT_CANCELED, null);
        host.settle();
        host.step("print");
        String shown = host.output();
        assertTrue(shown, shown.contains("The permission was not granted."));
        assertFalse(((CFxFileBrowser) host.top()).GetGoogleDrive().IsLinked());
    }
}
