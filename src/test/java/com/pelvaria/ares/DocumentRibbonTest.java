package com.pelvaria.ares;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentRibbonTest
{
    private static String screen(AppHost host)
    {
        host.step("print");
        return host.output();
    }

    @Test
    public void menusPathRowRefusedCommandsAndTheSelectionToolSet()
    {
        AppHost host = FromStart.toSampleDrawing();

        // a menu tool opens its level; the path row goes back to the top
        host.step("tap Draw");
        String out = screen(host);
        assertTrue(out, out.contains("#panel_name \"Draw\"") && out.contains("\"Polyline\""));
        host.step("tap panel_image");
        out = screen(host);
        assertTrue(out, !out.contains("#panel_name") && out.contains("\"Annotate\""));

        // a command outside simple_whitelist is refused while the licence has expired
        host.step("tap Modify").step("tap Erase");
        assertTrue(host.output().contains("[toast] This feature is not available."));
        assertNull(CadCore.GetLastCall("OnCommand _ERASE\\n"));
        host.step("tap panel_image");

        // a line drawn, then tapped: the selection's tool set for lines; Deselect goes back
        host.step("tap Draw").step("tap Line");
        DocumentSteps.tap(host, 60, 60);
        DocumentSteps.tap(host, 120, 60);
        host.step("tap command_bar_ok");
        DocumentSteps.tap(host, 60, 60);
        assertEquals("CFxJNIEntryPoint.SetDeselectVisibile true LINE", CadCore.GetLastCall("CFxJNIEntryPoint.SetDeselectVisibile"));
        out = screen(host);
        assertTrue(out, out.contains("\"Offset\"") && out.contains("\"Deselect\"") && !out.contains("\"Polyline\""));
        host.step("tap Deselect");
        out = screen(host);
        assertTrue(out, out.contains("\"Polyline\"") && !out.contains("\"Deselect\""));
    }
}
