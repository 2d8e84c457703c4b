/*
 * Runs commands from the command bar and checks the core's calls and prompts. The input covers
 * absolute and polar-relative coordinates, keywords, a tapped point, Enter, a typed distance,
 * cancel, refused help, and the get-string dialog. prompt reads the prompt text shown in the bar.
 */
package com.pelvaria.ares;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.engine.ShadowCallbacks;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentInputTest
{
    private static String prompt(AppHost host)
    {
        return ((TextView) host.find("command_bar_prompt")).getText().toString();
    }

    /** Points typed as coordinates and as "@len<angle", a keyword, a tap, Enter; a distance typed. */
    @Test
    public void pointsKeywordsAndDistanceFromTheCommandBar()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("tap Draw").step("tap Line");
        assertEquals("Specify start point:", prompt(host));

        // Opens coordinate entry, types X and Y, and confirms; the point is recorded with a zero
        // z.
        host.step("tap dynamic_enter_coords").step("type command_bar_edit_X 10").step("type command_bar_edit_Y 20").step("tap command_bar_ok");
        FromStart.until(host, () -> CadCore.GetLastCall("point") != null);
        assertEquals("point [10.0, 20.0, 0.0]", CadCore.GetLastCall("point"));
        assertEquals("Specify next point or [Undo]:", prompt(host));

        // polar and relative: "@10<90" from (10,20)
        host.step("tap command_bar_switch_coords").step("tap command_bar_relative").step("tap dynamic_enter_coords")
                .step("type command_bar_edit_X 10").step("type command_bar_edit_Y 90").step("tap command_bar_ok");
        // The second MessageLoop result belongs to the relative point; the first was the start
        // point.
        FromStart.until(host, () -> CadCore.GetCalls("MessageLoop result").size() > 1);
        assertEquals("MessageLoop result 5005 @10<90", CadCore.GetCalls("MessageLoop result").get(1));
        assertEquals("LINE [10.0, 20.0, 0.0] [10.0, 30.0, 0.0]", CadCore.GetLastCall("LINE"));
        host.settle();   // the next prompt sets absolute input again
        // The command bar's SetRelative counter must read exactly 1 after the next prompt.
        assertEquals(1, ShadowCallbacks.ShadowCFxCommandBar.s_SetRelativeCalls.get());

        // the keyword pad, then a point tapped on the view, then Enter ends the command
        host.step("tap Undo");
        // Undo drops the last segment, so the tapped point starts from (10, 20) again.
        assertEquals("LINE undone", CadCore.GetLastCall("LINE undone"));
        DocumentSteps.tap(host, 100, 50);
        assertEquals("LINE [10.0, 20.0, 0.0] [100.0, 50.0, 0.0]", CadCore.GetLastCall("LINE"));
        host.step("tap dynamic_enter_coords").step("type command_bar_edit_X 30").step("type command_bar_edit_Y 40").step("tap command_bar_ok");
        assertEquals("LINE [100.0, 50.0, 0.0] [30.0, 40.0, 0.0]", CadCore.GetLastCall("LINE"));
        // OK with nothing entered acts as Enter and ends LINE.
        host.step("tap command_bar_ok");
        assertEquals("CFxReactor.OnCommandEnded _LINE", CadCore.GetLastCall("CFxReactor.OnCommandEnded"));

        // a distance typed into the text field
        host.step("tap Circle");
        // The tap sets the centre, after which a radius is asked and typed as text.
        DocumentSteps.tap(host, 50, 50);
        assertEquals("Specify radius:", prompt(host));
        host.step("type command_bar_text 5").step("tap command_bar_ok");
        assertEquals("CIRCLE [50.0, 50.0, 0.0] 5.0", CadCore.GetLastCall("CIRCLE"));
    }

    /** Cancel stops a command; help is refused while the licence has expired (not on simple_whitelist). */
    @Test
    public void cancelAndHelp()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("tap Draw").step("tap Line").step("tap command_bar_help");
        assertTrue(host.output().contains("[toast] This feature is not available."));
        // No help command may reach the core.
        assertNull(CadCore.GetLastCall("OnCommand '_HELP\\n"));
        host.step("tap command_bar_cancel");
        // Cancel gives the -5002 result, ends LINE and shows the *Cancel* toast.
        assertEquals("MessageLoop result -5002 ", CadCore.GetLastCall("MessageLoop result"));
        assertEquals("CFxReactor.OnCommandEnded _LINE", CadCore.GetLastCall("CFxReactor.OnCommandEnded"));
        assertTrue(host.output().contains("[toast] *Cancel*"));
    }

    /** LAYER: an option from the keyword pad, a name typed as text, a new layer's name in the get-string dialog. */
    @Test
    public void typedTextAndTheGetStringDialog()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("tap Run command").step("type cmd_search layer").step("pick LAYER");
        assertEquals("Enter an option [Set/New/ON/OFF/Freeze/Thaw]:", prompt(host));
        host.step("tap OFF");
        assertEquals("Enter name of layer:", prompt(host));
        host.step("type command_bar_text Dimensions").step("tap command_bar_ok");
        assertEquals("LAYER OFF Dimensions", CadCore.GetLastCall("LAYER"));
        // The layer named Dimensions must now be off in the core.
        assertTrue(!CadCore.GetLayerState(CadCore.GetLayerIndex("Dimensions")));

        host.step("tap New");
        // New opens a dialog found by the "getstring" tag.
        DialogFragment dialog = (DialogFragment) DocumentSteps.doc(host).getFragmentManager().findFragmentByTag("getstring");
        assertNotNull(dialog);
        // The new layer's name goes into the dialog's first EditText.
        FromStart.first(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText("Walls");
        host.step("tap OK");
        assertTrue(CadCore.GetLayerIndex("Walls") >= 0);
        // OK with no input ends LAYER.
        host.step("tap command_bar_ok");
        assertEquals("CFxReactor.OnCommandEnded _LAYER", CadCore.GetLastCall("CFxReactor.OnCommandEnded"));
    }
}
