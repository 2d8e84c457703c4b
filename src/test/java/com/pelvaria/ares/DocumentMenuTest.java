package com.pelvaria.ares;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentMenuTest
{
    /** Chooses a document menu item as the action bar's overflow does (opened, then the item performed). */
    static void menu(AppHost host, String title)
    {
        android.view.Menu menu = DocumentSteps.doc(host).GetActionBar();
        DocumentSteps.doc(host).onMenuOpened(android.support.v7.app.AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
            {
                ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                host.settle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void itemsRunTheirCommandsOrJavaActions()
    {
        AppHost host = FromStart.toSampleDrawing();
        CFxDocumentActivity doc = DocumentSteps.doc(host);
        // a screen narrower than 480dp hides the action bar's title
        assertFalse((doc.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE) != 0);

        // Java-side items go through the core (_ACTIONBAR uid), which calls OnActionBarActivated
        menu(host, "Run command");
        assertEquals("CFxJNIEntryPoint.OnActionBarActivated DM_RUN", CadCore.GetLastCall("CFxJNIEntryPoint.OnActionBarActivated"));
        assertEquals(View.VISIBLE, doc.GetRibbonBar().GetTools().GetRunCommandTool().GetChildView().getVisibility());
        host.step("tap Run command");

        // the ribbon toggle: view mode hides the ribbon, full mode shows it again
        host.step("tap Edit");
        assertTrue(host.output().contains("[toast] View mode: the ribbon is hidden."));
        assertEquals(View.GONE, doc.GetRibbonBar().getVisibility());
        host.step("tap View");
        assertEquals(host.output() + CadCore.GetCalls("OnCommand"), View.VISIBLE, doc.GetRibbonBar().getVisibility());

        menu(host, "Send to");
        String out = host.output();
        assertTrue(out, out.contains("[host] intent for another app") && out.contains("android.intent.action.CHOOSER"));

        menu(host, "About");
        assertNotNull(doc.getFragmentManager().findFragmentByTag("Dialog"));
        host.step("back");

        menu(host, "Feedback");
        assertEquals("CFxJNIEntryPoint.OnActionBarActivated DM_FEEDBACK", CadCore.GetLastCall("CFxJNIEntryPoint.OnActionBarActivated"));

        // items that run a core command: PDF export is greyed and refused in simple mode
        menu(host, "Export PDF");
        assertTrue(host.output().contains("[toast] This feature is not available."));
        assertNull(CadCore.GetLastCall("OnCommand _PDFEXPORT\\n"));
        menu(host, "Save");
        assertEquals("OnCommand _QSAVE\\n", CadCore.GetLastCall("OnCommand"));
        // the drawing is written and the browser hears of it
        assertNotNull(CadCore.GetLastCall("CFxReactor.OnDrawingSaved"));
    }

    /** Comments are refused in simple mode; behind the check the core shows the panel, and the item then hides it. */
    @Test
    public void commentsAreRefusedThenShownAndHiddenBehindTheCheck()
    {
        AppHost host = FromStart.toSampleDrawing();
        menu(host, "Comments");
        assertTrue(host.output().contains("[toast] This feature is not available."));
        assertNull(CadCore.GetLastCall("OnCommand ^C^C_COMMENTS"));

        com.pelvaria.ui.CFxDockWidgetArea left = com.pelvaria.ui.CFxDockWidgetFrame.GetDockWidgetPlaceHolder(1);
        com.pelvaria.engine.CadCore.PostBehindCheck("^C^C_COMMENTS\n");
        host.settle();
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(java.util.Collections.singletonList("Comments"), left.GetTabs());

        // with the panel shown the item asks to hide it (refused too); the core's HIDECOMMENTS hides it
        menu(host, "Comments");
        assertEquals(View.VISIBLE, left.getVisibility());
        com.pelvaria.engine.CadCore.PostBehindCheck("^C^C_HIDECOMMENTS");
        host.settle();
        assertEquals(View.GONE, left.getVisibility());
    }
}
