/*
 * Builds a vertical, right-aligned menu panel from a CFxMenuItemInfo tree. A child without
 * children of its own becomes a CFxButtonTool that runs its command. A child with children becomes
 * a nested CFxMenuTool built the same way, so the whole subtree is built recursively when the tool
 * is created. The panel starts GONE. Activating a menu tool hands it to the ribbon bar as the
 * active tool set, and deactivating it does nothing here.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Class CFxMenuTool
 *
 */
public class CFxMenuTool extends CFxTool
{
    //Get the specifications of this menu;
    public CFxMenuItemInfo m_Definition;

    //Define sets of menu items. Data will be coming from items.
    private List<CFxMenuItemInfo> m_menuItems;

    /**
     * definition and its m_Children must be non-null; every CFxMenuItemInfo constructor starts
     * m_Children as an empty list, and an empty list gives an empty panel.
     */
    public CFxMenuTool (Context context, CFxMenuItemInfo definition)
    {
        super(context, definition.m_Label, definition.m_IconId, definition.m_IconName);
        m_Definition  = definition;
        m_View = new LinearLayout(context);
        m_View.setBackgroundResource(R.drawable.menu_tool_background);
        m_View.setVisibility(GONE);
        ((LinearLayout)m_View).setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        m_View.setLayoutParams(params);
        //Populate the menu!
        setMenuItems(m_Definition.m_Children);
    }

    private void setMenuItems(List<CFxMenuItemInfo> items)
    {
        CFxButtonTool button;
        Context ctx = getContext();

        // Keeps the caller's list itself, so getMenuItems returns the same list object as the
        // definition's children.
        m_menuItems = items;
        int iCount = items.size();
        for (int i = 0; i < iCount; i++)
        {
            final CFxMenuItemInfo item = items.get(i);
            if (item.m_Children.isEmpty())
            {
                button = new CFxButtonTool(ctx, item.m_Command, item.m_Label, item.m_IconId, item.m_IconName);
                button.setCommand(item.m_Command);
                addButton(button);
            }
            else
            {
                //For menu tools we use an extended class which handles the child items.
                CFxMenuTool submenu = new CFxMenuTool(ctx, item);
                addButton(submenu);
            }
        }
    }

    public
    @Override
    View GetChildView()
    {
        return m_View;
    }

    public void addButton(CFxTool button)
    {
        // Buttons stack top to bottom in the vertical LinearLayout in the order they are added,
        // which follows the item list.
        m_View.addView(button);
    }

    public List<CFxMenuItemInfo> getMenuItems()
    {
        return m_menuItems;
    }

    @Override
    public void DoAction()
    {

    }

    public void Activate(Animation anim)
    {
        CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveToolSet(this);
    }

    public void Deactivate(Animation anim)
    {
    }


}
