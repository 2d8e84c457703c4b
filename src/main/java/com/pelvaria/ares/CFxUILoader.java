package com.pelvaria.ares;

import android.content.res.Resources;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Class CFxUILoader
 *
 * Reads the UI description (ui/<language>/application.xml) into CFxMenuItemInfo trees: the
 * document menu (action bar) and the ribbon's tools per context and selected object class.
 *
 * <application>
 *   <documentmenu>
 *     <item uid="DM_SAVE" label="Save" command="_QSAVE&#10;" icon="dm_save" disable="$M=..."/>
 *   </documentmenu>
 *   <ribbon context="0">                       context 0: nothing selected
 *     <item label="Draw" icon="tool_menu">     an item with child items is a menu
 *       <item label="Line" command="_LINE&#10;" icon="tool_command"/>
 *     </item>
 *     <item tag="layers" label="Layers" icon="tool_layers"/>   special tools: layers, layout,
 *   </ribbon>                                                  plugins, runcommand
 *   <ribbon context="1" class="LINE"> ... </ribbon>   context 1: a selection of that DXF class
 *   <ribbon context="1"> ... </ribbon>                context 1: any other selection
 * </application>
 *
 * Item attributes: uid, label, command, icon (a drawable name, a "$M=" DIESEL expression or an
 * image file), disable (DIESEL; "~" disables), visibility (name of an integer resource, a
 * feature flag: 0 hides the entry), tag.
 */
public class CFxUILoader
{
    private static final String LOG_TAG = "CFxUILoader";

    public static final String TAG_LAYERS = "layers";
    public static final String TAG_LAYOUT = "layout";
    public static final String TAG_PLUGINS = "plugins";
    public static final String TAG_RUNCOMMAND = "runcommand";

    private List<CFxMenuItemInfo> m_DocumentMenu;
    // ribbon roots: m_Type holds the context, m_ClassName the selected class ("" for any)
    private List<CFxMenuItemInfo> m_Ribbons;
    // every item's children in file order; CheckForInvisibleRibbonEntries splits them into
    // m_Children and m_InvisibleChildren
    private Map<CFxMenuItemInfo, List<CFxMenuItemInfo>> m_AllChildren;

    /**
     * Loads the UI description from the assets or, when fromFile is set, from a file.
     */
    public boolean Load(String path, boolean fromFile)
    {
        m_DocumentMenu = new ArrayList<>();
        m_Ribbons = new ArrayList<>();
        m_AllChildren = new IdentityHashMap<>();

        InputStream in = null;
        try
        {
            if (fromFile)
                in = new FileInputStream(path);
            else
                in = CFxApplication.GetApplication().getAssets().open(path);

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();

            for (Element section : ChildElements(root, null))
            {
                if (section.getTagName().equals("documentmenu"))
                {
                    for (Element item : ChildElements(section, "item"))
                        m_DocumentMenu.add(ReadItem(item, null, ""));
                }
                else if (section.getTagName().equals("ribbon"))
                {
                    CFxMenuItemInfo ribbon = new CFxMenuItemInfo();
                    ribbon.m_IconName = "";
                    ribbon.m_Type = ParseInt(section.getAttribute("context"));
                    ribbon.m_ClassName = section.getAttribute("class");
                    ReadChildren(section, ribbon);
                    m_Ribbons.add(ribbon);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "cannot load the UI description " + path + ": " + e);
            return false;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (java.io.IOException e)
                {
                    // nothing to do
                }
            }
        }
    }

    private CFxMenuItemInfo ReadItem(Element element, CFxMenuItemInfo parent, String className)
    {
        CFxMenuItemInfo item = new CFxMenuItemInfo();
        item.m_UID = element.hasAttribute("uid") ? element.getAttribute("uid") : null;
        item.m_Label = element.getAttribute("label");
        item.m_Command = element.getAttribute("command");
        item.m_IconName = element.getAttribute("icon");
        item.m_IconId = GetIconId(item.m_IconName);
        item.m_DisableDIESELExpr = element.hasAttribute("disable") ? element.getAttribute("disable") : null;
        item.m_Visibility = element.hasAttribute("visibility") ? element.getAttribute("visibility") : null;
        item.m_Tag = element.getAttribute("tag");
        item.m_ClassName = className;
        item.m_Parent = parent;

        ReadChildren(element, item);

        return item;
    }

    private void ReadChildren(Element element, CFxMenuItemInfo item)
    {
        List<CFxMenuItemInfo> all = new ArrayList<>();
        for (Element child : ChildElements(element, "item"))
            all.add(ReadItem(child, item, item.m_ClassName));
        m_AllChildren.put(item, all);
        item.m_Children.addAll(all);
    }

    private static List<Element> ChildElements(Element parent, String name)
    {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || ((Element) node).getTagName().equals(name)))
                list.add((Element) node);
        }
        return list;
    }

    private static int ParseInt(String value)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Resolves a drawable name. DIESEL icons ("$M=...") are resolved when the menu is refreshed,
     * and image files are loaded by the tools themselves: both keep 0 here.
     */
    private static int GetIconId(String iconName)
    {
        if (iconName.isEmpty() || iconName.startsWith("$") || iconName.contains("/"))
            return 0;

        CFxApplication app = CFxApplication.GetApplication();
        return app.getResources().getIdentifier(iconName, "drawable", app.GetResourcePackageName());
    }

    public List<CFxMenuItemInfo> GetDocumentMenu()
    {
        return m_DocumentMenu;
    }

    /**
     * The ribbon root of a context: the one for the selected class when the description has one,
     * otherwise the one for any class. Null when the context has no ribbon.
     */
    public CFxMenuItemInfo GetRibbon(int context, String className)
    {
        CFxMenuItemInfo general = null;
        for (CFxMenuItemInfo ribbon : m_Ribbons)
        {
            if (ribbon.m_Type != context)
                continue;
            if (ribbon.m_ClassName.isEmpty())
            {
                if (general == null)
                    general = ribbon;
            }
            else if (className != null && ribbon.m_ClassName.equalsIgnoreCase(className))
                return ribbon;
        }
        return general;
    }

    /**
     * The first ribbon item carrying the tag (special tools: layers, layout, plugins, runcommand).
     */
    public CFxMenuItemInfo FindTaggedItem(String tag)
    {
        for (CFxMenuItemInfo ribbon : m_Ribbons)
        {
            CFxMenuItemInfo item = FindTaggedItem(tag, m_AllChildren.get(ribbon));
            if (item != null)
                return item;
        }
        return null;
    }

    private CFxMenuItemInfo FindTaggedItem(String tag, List<CFxMenuItemInfo> items)
    {
        if (items == null)
            return null;
        for (CFxMenuItemInfo item : items)
        {
            if (item.m_Tag != null && item.m_Tag.equalsIgnoreCase(tag))
                return item;
            CFxMenuItemInfo found = FindTaggedItem(tag, m_AllChildren.get(item));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Filters the ribbon for the document being opened: entries whose feature flag is off, and
     * entries whose command the document may not run (a file sent from another app), move from
     * m_Children to m_InvisibleChildren; entries that became visible again move back.
     */
    public void CheckForInvisibleRibbonEntries()
    {
        for (CFxMenuItemInfo ribbon : m_Ribbons)
            Filter(ribbon);
    }

    private void Filter(CFxMenuItemInfo item)
    {
        List<CFxMenuItemInfo> all = m_AllChildren.get(item);
        if (all == null)
            return;

        item.m_Children.clear();
        item.m_InvisibleChildren.clear();
        for (CFxMenuItemInfo child : all)
        {
            if (IsVisible(child))
                item.m_Children.add(child);
            else
                item.m_InvisibleChildren.add(child);
            Filter(child);
        }
    }

    private boolean IsVisible(CFxMenuItemInfo item)
    {
        if (item.m_Visibility != null && !item.m_Visibility.isEmpty())
        {
            CFxApplication app = CFxApplication.GetApplication();
            Resources res = app.getResources();
            int id = res.getIdentifier(item.m_Visibility, "integer", app.GetResourcePackageName());
            if (id != 0 && res.getInteger(id) == 0)
                return false;
        }

        if (!item.m_Command.isEmpty()
                && CFxToolSet.CommandAvailability(item.m_Command) == CFxToolSet.UnavailabilityReason.NOT_ALLOWED_BL)
            return false;

        return true;
    }
}
