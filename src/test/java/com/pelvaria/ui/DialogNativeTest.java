/*
 * Runs the core's DOCINIT command on the sample drawing to bring up its native setup dialog, then
 * drives each kind of widget and checks the core's call journal. openSetup, which
 * DialogButtonsTest also uses, reaches the dialog from the start through Run command. The test
 * taps and types into the widgets and moves the slider one step with the keyboard. It then looks
 * for each expected callback with its widget id and value. Finally it presses OK, which must
 * accept the dialog, end the command, show a toast and hide the dialog panel.
 */
package com.pelvaria.ui;

import android.view.KeyEvent;
import android.view.View;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogNativeTest
{
    /** From the start, the sample drawing's setup dialog (the core's DOCINIT) through Run command. */
    static AppHost openSetup()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("tap Run command").step("type cmd_search DOC").step("tap DOCINIT");
        assertNotNull(CadCore.GetLastCall("CFxJavaDialog.showEvent"));
        return host;
    }

    @Test
    public void eachWidgetReachesItsCallbackAndOkEndsTheCommand()
    {
        AppHost host = openSetup();
        View panel = host.find("native_dialog");
        assertEquals("DRAWING SETUP", ((android.widget.TextView) host.find("dlgName")).getText().toString());

        host.step("tap Frozen").step("tap On").step("tap No plot").step("tap Construction").step("tap Layout1")
                .step("tap Collapse").step("tap Display").step("tap Open list").step("back")
                .step("tap Open list").step("pick Dashed");
        assertTrue(host.find("Display options").isShown());
        FromStart.first(panel, CFxTextEdit.class).setText("Walls");
        FromStart.first(panel, CFxTextView.class).setText("Walls");
        CFxSlider slider = FromStart.first(panel, CFxSlider.class);
        assertEquals(20, slider.getProgress());   // value 30 within 10..90
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        // Progress counts from the slider's minimum, so the value is progress plus 10; before the
        // key press, progress 20 gave value 30.
        int value = slider.getProgress() + 10;

        String[] expected = { "CFxCheckBox.onToggled 0x10005 true", "CFxSwitchButton.onToggled 0x10006 false",
                "CFxRadioButton.onClicked 0x10009", "CFxListBox.onSelectionChanged 0x1000c 1 false",
                "CFxSegmentedControl.onCurrentIndexChanged 0x1000d 1", "CFxGroupBox.OnCollapsedStateChanged 0x10013 true",
                "CFxStackedWidget.onTabChanged 0x1000e 1", "CFxComboBox.onCurrentIndexChanged 0x1000a 1 Dashed", "CFxTextEdit.textChanged 0x10003 Walls",
                "CFxTextView.textChanged 0x10014 Walls", "CFxSlider.onValueChanged 0x1000b " + value };
        String calls = String.join("\n", CadCore.GetCalls());
        // Only presence is checked, not order or count, so other journal entries may come in
        // between.
        for (String e : expected)
            assertTrue(e + " in\n" + calls, CadCore.GetCalls().contains(e));

        host.step("tap OK");
        assertNotNull(CadCore.GetLastCall("CFxJavaDialog.accepted"));
        assertNotNull(CadCore.GetLastCall("CFxReactor.OnCommandEnded _DOCINIT"));
        assertTrue(host.output().contains("[toast] Layer 0 updated"));
        assertFalse(host.find("main_layout").findViewById(com.pelvaria.ares.R.id.native_dialog).isShown());
    }
}
