package com.pelvaria.ares;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.MenuItem;

import java.util.List;

/**
 * Class CFxDocumentMenu
 *
 * Helpers over the document's action bar items, each paired with its definition from the UI
 * description. Every method accepts a null list (no options menu created yet).
 */
public class CFxDocumentMenu
{
    /**
     * Disables every item, e.g. while a prompt or a dialog takes the input. RefreshActionBar
     * enables them again.
     */
    public static void DisableAllItems(List<Pair<CFxMenuItemInfo, MenuItem>> items)
    {
        if (items == null)
            return;

        for (Pair<CFxMenuItemInfo, MenuItem> pair : items)
            pair.second.setEnabled(false);
    }

    /**
     * Items with an icon go to the action bar when there is room, with their titles on wide
     * screens; items without an icon stay in the overflow menu.
     */
    public static void UpdateShowAsAction(List<Pair<CFxMenuItemInfo, MenuItem>> items)
    {
        if (items == null)
            return;

        Configuration config = CFxApplication.GetApplication().getResources().getConfiguration();
        boolean bWide = config.screenWidthDp >= 720;

        for (Pair<CFxMenuItemInfo, MenuItem> pair : items)
        {
            CFxMenuItemInfo definition = pair.first;
            boolean bHasIcon = definition.m_IconId != 0 || definition.m_IconName.startsWith("$M=");

            if (bHasIcon)
                pair.second.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | (bWide ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
            else
                pair.second.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * The item whose definition has the UID (ignoring case), or null.
     */
    public static MenuItem FindItem(String uid, List<Pair<CFxMenuItemInfo, MenuItem>> items)
    {
        if (items == null || uid == null)
            return null;

        for (Pair<CFxMenuItemInfo, MenuItem> pair : items)
        {
            if (pair.first.m_UID != null && pair.first.m_UID.equalsIgnoreCase(uid))
                return pair.second;
        }
        return null;
    }
}
