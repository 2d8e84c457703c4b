/*
 * Opens the layer and sheet panels of the ribbon and drives their rows. The rows turn layers on or
 * off, freeze and thaw them, set the current layer, and activate a sheet, and the core's state is
 * checked after each step. row finds a row by its label text.
 */
package com.pelvaria.ares;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentLayersTest
{
    /** The row of the shown list whose label is name. */
    private static ViewGroup row(ListView list, String name)
    {
        // Searches only the rows the ListView currently has as children, and throws if none has
        // that label.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null && name.equals(((TextView) label).getText().toString()))
                return (ViewGroup) list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void layersAndSheetsFromTheCore()
    {
        AppHost host = FromStart.toSampleDrawing();
        CFxToolSet tools = DocumentSteps.doc(host).GetRibbonBar().GetTools();
        host.step("tap Layers");
        ListView layers = (ListView) tools.GetLayerTool().GetChildView();
        assertEquals(View.VISIBLE, layers.getVisibility());

        // on/off and freeze/thaw: each button shows the core's new state (its command toggles back)
        CFxButtonTool show = (CFxButtonTool) row(layers, "Dimensions").getChildAt(0);
        show.performClick();
        host.settle();
        // Dimensions is layer 2 in the core, and Construction is layer 1.
        assertFalse(CadCore.GetLayerState(2));
        // Once the layer is off, the button's command turns it back on.
        assertTrue(show.getCommand(), show.getCommand().contains("_ON\n"));
        CFxButtonTool freeze = (CFxButtonTool) row(layers, "Construction").getChildAt(1);
        freeze.performClick();
        host.settle();
        assertTrue(CadCore.GetLayerFrozen(1));
        assertTrue(freeze.getCommand(), freeze.getCommand().contains("_THAW\n"));
        // A second click thaws the layer again.
        freeze.performClick();
        host.settle();
        assertFalse(CadCore.GetLayerFrozen(1));

        // set current by its name
        row(layers, "Dimensions").findViewById(R.id.label).performClick();
        host.settle();
        assertEquals("Dimensions", CadCore.GetCurrentLayer());

        // sheets: the list, activating one
        host.step("tap Sheets");
        ListView sheets = (ListView) tools.GetLayoutTool().GetChildView();
        assertEquals(View.VISIBLE, sheets.getVisibility());
        // Used as an assertion: row throws if the Model sheet is missing.
        row(sheets, "Model");
        row(sheets, "Layout1").findViewById(R.id.label).performClick();
        host.settle();
        assertEquals("Layout1", CadCore.GetActiveSheet());
    }
}
