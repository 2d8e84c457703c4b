package com.pelvaria.ares;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Class CFxMenuItemInfo
 * 
 * This simple data structure is used by menu management related classes.
 * It contains information needed to instantiate a menu item and keep it attached
 * to the Express Command it represents
 * 
 */
public class CFxMenuItemInfo implements Comparable, Cloneable
{
    public int m_Type;          // type of this item
    public int m_IconId;        // resource ID of an icon
    public String m_IconName;        //name of icon
    /**
     * Second icon, used by layer rows for the freeze state.
     */
    public int m_IconId2 = 0; //For sharing meuitem info in Layer Tool.
    public String m_Command;    // Command string
    /**
     * Defaults to "". A non-empty value marks a layer-tool row with a second button.
     */
    public String m_Command2 = "";
    public String m_Label;      // Label string
    public String m_Tag;

    public boolean m_active;
    public String  m_Visibility;
    public String m_DisableDIESELExpr;
    public String m_UID;
    public String m_ClassName;
    public CFxMenuItemInfo m_Parent;
    public List<CFxMenuItemInfo> m_Children;
    public List<CFxMenuItemInfo> m_InvisibleChildren;       //This list is populated with children that are filtered by automatic filtering

    public CFxMenuItemInfo()
    {
        m_Type = 0;
        m_IconId = 0;
        m_Command = "";
        m_Label = "";
        m_Tag="";

        m_active = false;
        m_Visibility = null;

        m_UID = null;
        m_ClassName = "";

        m_Children = new ArrayList<>();
        m_InvisibleChildren = new ArrayList<>();
    }

    /**
     * This constructor leaves m_Label and m_Tag null and m_Type at 0. Only the no-argument
     * constructor sets them.
     */
    public CFxMenuItemInfo (String commandstr, int iconid)
    {
        // ctor of the payload menu item;
        // payload is a menu item that executes a command and has no "child" menu items
        m_IconId = iconid;
        m_Command = commandstr;
        m_active = false;
        m_Visibility = null;

        m_UID = null;
        m_ClassName = "";

        m_Children = new ArrayList<>();
        m_InvisibleChildren = new ArrayList<>();
    }

    /**
     * Sets the label over the delegated constructor's fields and allocates new child lists.
     */
    public CFxMenuItemInfo(String commandstr, int iconid, String label) {
        this(commandstr, iconid);
        m_Label = label;
        m_active = false;
        m_Visibility = null;

        m_UID = null;
        m_ClassName = "";

        m_Children = new ArrayList<>();
        m_InvisibleChildren = new ArrayList<>();
    }

    @Override
    public int compareTo(@NonNull Object o)
    {
        // A non-menu-item compares as equal.
        CFxMenuItemInfo toCompare = (o instanceof CFxMenuItemInfo) ? (CFxMenuItemInfo)o : null;

        if (toCompare == null)
        {
            return 0;
        }
        else
        {
            // UIDs decide the order only when both are set. Otherwise labels decide it, and they
            // must not be null.
            if ((this.m_UID != null) && (toCompare.m_UID != null))
            {
                return this.m_UID.compareTo(toCompare.m_UID);
            }
            else
            {
                return this.m_Label.compareTo(toCompare.m_Label);
            }
        }
    }

    @Override
    public CFxMenuItemInfo clone()
    {
        try
        {
            // A shallow copy: the clone shares m_Parent and both child lists with this item.
            return (CFxMenuItemInfo) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Reached only if clone() throws CloneNotSupportedException; callers then receive
            // null.
            return null;
        }
    }
}
