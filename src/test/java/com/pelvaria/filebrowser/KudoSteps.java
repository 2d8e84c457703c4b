package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ListView;

import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.host.AppHost;
import com.pelvaria.kudoserver.KudoServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** What the Kudo tests share: a Kudo folder on the server stand-in, and the steps behind the licence check. */
final class KudoSteps
{
    static final String TOKEN = "kudo-login-token";
    static final byte[] HOUSE = "AC1032 house drawing".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SITE = "AC1027 site plan".getBytes(StandardCharsets.US_ASCII);
    static final byte[] XREF = "AC1032 a referenced drawing".getBytes(StandardCharsets.US_ASCII);
    static byte[] s_Thumb;
    static File s_Root;

    private KudoSteps()
    {
    }

    /** The server's folder: Storage/alice/{house.dwg (with a thumbnail), xref.dwg, Plans/site.dwg}. */
    static File serve() throws IOException
    {
        s_Root = Files.createTempDirectory("kudo").toFile();
        File alice = new File(s_Root, "Storage/alice");
        new File(alice, "Plans").mkdirs();
        new File(alice, ".thumbnails").mkdirs();
        Files.write(new File(alice, "house.dwg").toPath(), HOUSE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        s_Thumb = png.toByteArray();
        Files.write(new File(alice, ".thumbnails/house.dwg.png").toPath(), s_Thumb);
        Files.write(new File(alice, "Plans/site.dwg").toPath(), SITE);
        Files.write(new File(alice, "xref.dwg").toPath(), XREF);
        KudoServerStandIn.start(s_Root, TOKEN, "alice@example.com");
        return s_Root;
    }

    static File file(String path)
    {
        return new File(s_Root, path);
    }

    /**
     * From the start (no licence allows Kudo), the connection logs in to the stand-in with a login
     * token, as CFxAresKudoConnection.LinkAccount does with the licence's one.
     */
    static AppHost loggedIn() throws IOException
    {
        serve();
        AppHost host = FromStart.toBrowser();
        CFxApplication app = CFxApplication.GetApplication();
        CFxKudoAccountManager.getInstance().startLink(app.getString(R.string.kudo_url), app.hostUtils().getHostId(), TOKEN);
        host.settle();
        assertTrue(host.output(), CFxKudoAccountManager.hasLinkedAccount());
        return host;
    }

    /** Logged in, the Kudo storages (the root folder's entry, as the start list offers it with a licence), then Storage - alice. */
    static AppHost inStorage() throws IOException
    {
        AppHost host = loggedIn();
        new CFxAresKudoFolder().OnClick();
        host.settle();
        host.step("tap Storage - alice");
        return host;
    }

    /** The cached copy of a file of Storage - alice. */
    static File cached(String name)
    {
        return new File(com.pelvaria.ares.CFxAresKudoConnection.GetCacheDirForUser() + "Storage - alice/" + name);
    }

    /** Has the core resolve or upload references (CloudCommands), as it does while it loads or saves a drawing. */
    static void run(AppHost host, String command)
    {
        com.pelvaria.engine.CadCore.Post(command);
        host.settle();
    }

    static CFxFileBrowserItem item(AppHost host, String name)
    {
        CFxFileList list = ((CFxFileBrowser) host.top()).GetFileList();
        for (int i = 0; i < list.getCount(); i++)
            if (!(list.getItem(i) instanceof CFxSeparator) && name.equals(list.getItem(i).GetDisplayName()))
                return list.getItem(i);
        throw new AssertionError("no entry " + name);
    }

    /** Opens the file menu of the entry named name (its row's menu button) and picks choice. */
    static AppHost menu(AppHost host, String name, String choice)
    {
        CFxFileBrowserItem item = item(host, name);
        ListView lv = host.top().findViewById(R.id.filelist);
        int pos = ((CFxFileBrowser) host.top()).GetFileList().getPosition(item);
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        row.findViewById(R.id.btnDbxUpload).performClick();
        host.settle();
        return host.step("pick " + choice);
    }
}
