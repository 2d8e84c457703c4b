/*
 * Covers the plugin screens of the open sample drawing. One test seeds the stored plugin state and
 * checks that a loaded plugin offers Unload, which the expired licence then refuses. Another
 * installs and uninstalls through CFxJNIEntryPoint and checks the application's plugin list after
 * the host settles. A third runs the Run command list: a search filter, a pick and the command's
 * end.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentPluginsTest
{
    /**
     * A plugin loaded in an earlier session: its row offers Unload. The plugin list read the loaded
     * states from another preferences file than the application writes ("com.pelvaria.ares.PLUGINS").
     */
    @Test
    public void loadedPluginOffersUnloadAndFreeModeRefusesIt()
    {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // The application's MAIN preferences list the plugin, and the PLUGINS file marks it as
        // loaded, both written before the app starts.
        app.getSharedPreferences(pkg + ".MAIN", Context.MODE_PRIVATE).edit()
                .putStringSet("plugins", Collections.singleton("Survey")).commit();
        app.getSharedPreferences(pkg + ".PLUGINS", Context.MODE_PRIVATE).edit().putBoolean("Survey", true).commit();

        AppHost host = FromStart.toSampleDrawing();
        // The core already reports the plugin as loaded before any plugin screen is opened.
        assertTrue(CadCore.GetLoadedPlugins().contains("Survey"));
        host.step("tap Plugins");
        ListView list = (ListView) DocumentSteps.doc(host).GetRibbonBar().GetTools().GetPluginTool().GetChildView();
        assertEquals("Survey", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
        // Reading the output drains what came before, so the next check sees only what the Unload
        // tap printed.
        host.output();
        host.step("tap Unload");
        // plugins are not on simple_whitelist: refused while the licence has expired
        assertTrue(host.output().contains("[toast] This feature is not available."));
        // A refused command never reaches the core, so no OnCommand call is logged for it.
        assertNull(CadCore.GetLastCall("OnCommand _UNLOADPLUGIN\\nSurvey\\n"));
    }

    /** The core installs a plugin from a lib<name>.so file only. */
    @Test
    public void installOnlyFromALibSoFile() throws IOException
    {
        AppHost host = FromStart.toSampleDrawing();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File lib = new File(dir, "libSurvey.so");
        File other = new File(dir, "survey.bin");
        // Both files are empty: only the name decides, libSurvey.so yields "Survey" and survey.bin
        // yields an empty name.
        new FileOutputStream(lib).close();
        new FileOutputStream(other).close();
        assertEquals("Survey", CFxJNIEntryPoint.InstallPlugin(lib.getPath()));
        assertEquals("", CFxJNIEntryPoint.InstallPlugin(other.getPath()));
        // The plugin list is updated only after the host settles.
        host.settle();
        assertEquals(Collections.singleton("Survey"), CFxApplication.GetApplication().GetPluginList());

        CFxJNIEntryPoint.UninstallPlugin("Survey");
        host.settle();
        assertTrue(CFxApplication.GetApplication().GetPluginList().isEmpty());
        // Uninstalling leaves no libSurvey.so in the app's files directory.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "libSurvey.so").exists());
    }

    /** Run command: the core's list, the search filter, running one. */
    @Test
    public void runCommandListFilterAndRun()
    {
        AppHost host = FromStart.toSampleDrawing();
        // The filter "cir" keeps CIRCLE and drops LINE, as the printed screen shows.
        host.step("tap Run command").step("type cmd_search cir");
        host.step("print");
        String out = host.output();
        assertTrue(out, out.contains("\"CIRCLE\"") && !out.contains("\"LINE\""));
        host.step("pick CIRCLE");
        assertEquals("OnCommand _CIRCLE\\n", CadCore.GetLastCall("OnCommand"));
        // Going back ends the running command, which the core reports through OnCommandEnded.
        host.step("back");
        assertEquals("CFxReactor.OnCommandEnded _CIRCLE", CadCore.GetLastCall("CFxReactor.OnCommandEnded"));
    }
}
