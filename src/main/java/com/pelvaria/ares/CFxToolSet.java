package com.pelvaria.ares;

import android.content.res.Resources;
import android.view.View;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class CFxToolSet
 *
 * Builds the ribbon's tools from the UI description (CFxUILoader): the tool set of a context (0:
 * nothing selected, 1: a selection, per selected class) and the tools of a menu. The special
 * tools (run command, layers, layout, plugins) exist once per ribbon; their panels are added to
 * the ribbon's container once.
 */
public class CFxToolSet
{
    public enum UnavailabilityReason
    {
        AVAILABLE,
        NOT_ALLOWED_WL,     // the licence has expired and the command is not on simple_whitelist
        NOT_ALLOWED_BL      // the file comes from another app and the command is on external_intent_blacklist
    }

    private CFxDocumentActivity m_Document;
    private CFxRunCommandTool m_RunCommandTool;
    private CFxListTool m_LayerTool;
    private CFxListTool m_LayoutTool;
    private CFxPluginTool m_PluginTool;
    private CFxSelectionModeTool m_SelectionTool;

    public CFxToolSet(CFxDocumentActivity doc)
    {
        m_Document = doc;
        CFxUILoader ui = CFxApplication.GetApplication().GetUI();

        m_RunCommandTool = new CFxRunCommandTool(doc);
        CFxMenuItemInfo def = ui.FindTaggedItem(CFxUILoader.TAG_RUNCOMMAND);
        if (def != null)
        {
            m_RunCommandTool.setCaption(def.m_Label);
            if (def.m_IconId > 0)
                m_RunCommandTool.setIcon(def.m_IconId);
        }
        m_RunCommandTool.setTag(CFxUILoader.TAG_RUNCOMMAND);

        def = ui.FindTaggedItem(CFxUILoader.TAG_LAYERS);
        m_LayerTool = def != null ? new CFxListTool(doc, def.m_Label, def.m_IconId, def.m_IconName)
                : new CFxListTool(doc, "Layers", 0, "");
        m_LayerTool.setTag(CFxUILoader.TAG_LAYERS);

        def = ui.FindTaggedItem(CFxUILoader.TAG_LAYOUT);
        m_LayoutTool = def != null ? new CFxListTool(doc, def.m_Label, def.m_IconId, def.m_IconName)
                : new CFxListTool(doc, "Sheets", 0, "");
        m_LayoutTool.setTag(CFxUILoader.TAG_LAYOUT);

        def = ui.FindTaggedItem(CFxUILoader.TAG_PLUGINS);
        m_PluginTool = def != null ? new CFxPluginTool(doc, def.m_Label, def.m_IconId, def.m_IconName)
                : new CFxPluginTool(doc, "Plugins", 0, "");
        m_PluginTool.setTag(CFxUILoader.TAG_PLUGINS);

        m_SelectionTool = new CFxSelectionModeTool(doc);
    }

    public CFxRunCommandTool GetRunCommandTool()
    {
        return m_RunCommandTool;
    }

    public CFxListTool GetLayerTool()
    {
        return m_LayerTool;
    }

    public CFxListTool GetLayoutTool()
    {
        return m_LayoutTool;
    }

    public CFxPluginTool GetPluginTool()
    {
        return m_PluginTool;
    }

    public List<CFxTool> GetToolSet(int context)
    {
        return GetToolSet(context, null);
    }

    /**
     * The top-level tools of a context. Context 1 starts with the selection mode tool (add to or
     * remove from the selection).
     */
    public List<CFxTool> GetToolSet(int context, String className)
    {
        List<CFxTool> tools = new ArrayList<>();

        if (context == 1)
        {
            m_SelectionTool.Update();
            tools.add(m_SelectionTool);
        }

        CFxMenuItemInfo ribbon = CFxApplication.GetApplication().GetUI().GetRibbon(context, className);
        if (ribbon != null)
            tools.addAll(PopulateRibbonTools(ribbon));

        return tools;
    }

    /**
     * The tools of a menu: a submenu for each child with children, the special tool for a tagged
     * child, a command button for the others.
     */
    public List<CFxTool> PopulateRibbonTools(CFxMenuItemInfo menu)
    {
        List<CFxTool> tools = new ArrayList<>();

        for (CFxMenuItemInfo item : menu.m_Children)
        {
            CFxTool tool = GetSpecialTool(item.m_Tag);
            if (tool == null)
            {
                if (!item.m_Children.isEmpty())
                    tool = new CFxMenuTool(m_Document, item);
                else
                    tool = new CFxButtonTool(m_Document, item.m_Command, item.m_Label, item.m_IconId, item.m_IconName);
            }
            tools.add(tool);
        }
        return tools;
    }

    private CFxTool GetSpecialTool(String tag)
    {
        if (tag == null || tag.isEmpty())
            return null;
        if (tag.equalsIgnoreCase(CFxUILoader.TAG_LAYERS))
            return m_LayerTool;
        if (tag.equalsIgnoreCase(CFxUILoader.TAG_LAYOUT))
            return m_LayoutTool;
        if (tag.equalsIgnoreCase(CFxUILoader.TAG_PLUGINS))
            return m_PluginTool;
        if (tag.equalsIgnoreCase(CFxUILoader.TAG_RUNCOMMAND))
            return m_RunCommandTool;
        return null;
    }

    /**
     * While hot grips are shown, taps edit the grips: the selection mode tool is hidden.
     */
    public void SwitchSelectionTool(boolean bHotGrips)
    {
        m_SelectionTool.setVisibility(bHotGrips ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether the active document may run a command now. Only the first command of a command
     * string counts, without its "^C" cancels, transparency quote, "." and "_" prefixes: for
     * "'._ZOOM\n_FIT\n" it is "ZOOM". A bare cancel ("^C^C") is always available.
     */
    public static UnavailabilityReason CommandAvailability(String cmd)
    {
        String name = GetCommandName(cmd);
        if (name.isEmpty())
            return UnavailabilityReason.AVAILABLE;

        CFxApplication app = CFxApplication.GetApplication();
        Resources res = app.getResources();

        CFxDocumentActivity doc = app.GetActiveDocument();
        if (doc != null && doc.IsFileSentFromOtherApp()
                && IsInList(name, res.getString(R.string.external_intent_blacklist)))
            return UnavailabilityReason.NOT_ALLOWED_BL;

        if (LicensingAndroidUtils.getInstance().isExpired()
                && !IsInList(name, res.getString(R.string.simple_whitelist)))
            return UnavailabilityReason.NOT_ALLOWED_WL;

        return UnavailabilityReason.AVAILABLE;
    }

    private static String GetCommandName(String cmd)
    {
        String first = cmd;
        int end = first.indexOf('\n');
        if (end >= 0)
            first = first.substring(0, end);

        first = first.replace("^C", "").trim();

        int start = 0;
        while (start < first.length() && "'._".indexOf(first.charAt(start)) >= 0)
            start++;
        first = first.substring(start);

        int space = first.indexOf(' ');
        if (space >= 0)
            first = first.substring(0, space);
        return first;
    }

    private static boolean IsInList(String name, String list)
    {
        for (String entry : list.split(" "))
        {
            if (entry.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * The first tool of a selection's tool set: switches the document between adding to and
     * removing from the selection.
     */
    private static class CFxSelectionModeTool extends CFxButtonTool
    {
        private final CFxDocumentActivity m_Doc;

        CFxSelectionModeTool(CFxDocumentActivity doc)
        {
            super(doc, "", "Select: add", 0, "");
            m_Doc = doc;
        }

        void Update()
        {
            setCaption(m_Doc.GetSelectionMode() == CFxDocumentActivity.eAddMode ? "Select: add" : "Select: remove");
            setVisibility(m_Doc.GetHotGripPointCount() > 0 ? GONE : VISIBLE);
        }

        @Override
        public void DoAction()
        {
            m_Doc.SwitchSelectionMode();
            Update();
            if (m_Doc.GetRibbonBar().getActiveTool() == this)
                m_Doc.GetRibbonBar().SetActiveTool(null);
        }
    }
}
