/*
 * Shows a list tool whose rows come from either the layer manager or the layout (sheet) manager,
 * chosen by the view's tag when the tool is activated. Activate fills the list through
 * setMenuItems, which installs a new CFxListAdapter, checks the item flagged m_active and scrolls
 * to it. Each row is inflated from the row layout with one or two CFxButtonTool buttons prepended.
 * Layer rows carry a second (freeze) command and get two buttons; layout rows get one. Tapping a
 * row label either makes that layer current or runs the item's command. List positions are always
 * adapter indices plus the header count.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Class CFxListTool
 *
 */
public class CFxListTool extends CFxTool
{

    /**
     * The header height is 60 scaled by xdpi/160. For example, 320 xdpi gives a scale of 2 and a
     * 120 pixel header. The list starts GONE until it is activated.
     */
    public CFxListTool(Context context, String label, int iconid, String icon)
    {
        super(context, label, iconid, icon);
        ListView lv = new ListView(context);
        final float scale = context.getResources().getDisplayMetrics().xdpi/160;

        AbsListView.LayoutParams relParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(60*scale));
        header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(relParams);

        // The non-selectable header takes list position 0, which is why every checked position
        // adds getHeaderViewsCount.
        lv.addHeaderView(header, 0, false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        m_View = lv;
        m_View.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        m_View.setLayoutParams(params);

        m_View.setBackgroundColor(getResources().getColor(R.color.vader200));
    }

    public void DoAction()
    {
    }


    /**
     * Only the first constructor creates the header; Activate calls setText on it, so a tool built
     * through the AttributeSet constructors must not be activated.
     */
    private TextView header;
    public CFxListTool(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CFxListTool(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public void Activate(Animation anim)
    {
        // The tag picks the content without regard to case. Any other tag leaves the list content
        // as it is. getTag must be non-null here.
        if(getTag().toString().compareToIgnoreCase("layers")==0)
        {
            header.setText(R.string.layerlist);
            setMenuItems(GetLayersMenuContent());
        }
        else if(getTag().toString().compareToIgnoreCase("layout")==0)
        {
            header.setText(R.string.sheetmanager);
            setMenuItems(GetLayoutMenuContent());
        }
        super.Activate(anim);
    }

    // sets the list's content
    public void setMenuItems(CFxMenuItemInfo[]items)
    {
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        ListView lv = (ListView)m_View;

        CFxListAdapter l_ca = new CFxListAdapter(doc, items);
        lv.setAdapter(l_ca);
        // Runs after setAdapter so the check belongs to the new adapter; getCheckedItemPosition
        // then gives the row to scroll to.
        setCheckedItem(items);
        lv.smoothScrollToPosition(lv.getCheckedItemPosition());// scroll to active item
    }
    /**
     * Moves the checked mark and the layout_on icon from the previously active sheet to the sheet
     * the layout manager now reports as active. It edits the existing item objects in place
     * instead of replacing the adapter. A checked row is expected both before and after the call.
     * getItemAtPosition counts the header, so the checked position is passed in unchanged.
     */
    public void OnSheetChanged()
    {
        //In this case the List already contains all information that is needed to update the menu.
        ListView id = (ListView)m_View;
        //Set the old active item to false
        int idx = id.getCheckedItemPosition();
        CFxMenuItemInfo item = (CFxMenuItemInfo)id.getItemAtPosition(idx);
        item.m_active = false;
        item.m_IconId = R.drawable.layout_off;

        // The freshly fetched array is used only to find the new active index. Its objects are not
        // installed, so the flags set below land on the adapter's own items.
        setCheckedItem(GetLayoutMenuContent());

        //Set new item to active
        idx = id.getCheckedItemPosition();
        item = (CFxMenuItemInfo)id.getItemAtPosition(idx);
        item.m_active = true;
        item.m_IconId = R.drawable.layout_on;
    }

    /**
     * Checks only the first item with m_active set, offset by the header count. For example,
     * active item 2 with one header checks list position 3.
     */
    private void setCheckedItem(CFxMenuItemInfo[]items)
    {
        ListView id = (ListView)m_View;
        for(int i = 0;i<items.length;i++)
        {
            if(items[i].m_active)
            {
                id.setItemChecked(id.getHeaderViewsCount()+i,true);
                break;
            }
        }
    }
    /**
     * Builds rows whose buttons are 40dp squares; the dp value is converted to pixels once, using
     * the active document's display metrics.
     */
    public class CFxListAdapter extends ArrayAdapter<CFxMenuItemInfo>
    {
        private int m_iWidth;

        public CFxListAdapter(Context ctx, CFxMenuItemInfo[] items)
        {
            super(ctx, R.layout.layersmenurow, items);

            float sizeinDP = 40f;
            m_iWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeinDP,
                    (CFxApplication.GetApplication().GetActiveDocument()).getResources().getDisplayMetrics());
        }

        public View getView(final int iRow, View arg1, final ViewGroup parent)
        {
            View row = null;
            final CFxMenuItemInfo item = getItem(iRow);
            CFxButtonTool show = null;
            CFxButtonTool freeze = null;
            // Layer items from GetLayersMenuContent always get a non-empty m_Command2, while
            // layout items keep the default empty string. This decides whether a row has one
            // button or two.
            boolean bLayerTool = !item.m_Command2.isEmpty();

            // Reuse expects the recycled row to have been built for the same kind of item, because
            // the buttons are read back by child index 0 and 1.
            if (arg1 != null)
            {
                // We already have a row, reuse its buttons
                row = arg1;
                LinearLayout lay = (LinearLayout)row;
                show = (CFxButtonTool) lay.getChildAt(0);

                if(bLayerTool)
                {
                    freeze = (CFxButtonTool) lay.getChildAt(1);
                }

            }
            else
            {
                // Grab the inflater from the parent, which knows about the correct theme to be used
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(m_iWidth,
                        m_iWidth);

                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layersmenurow, parent, false);


                // onClick reads the button's m_Command when it is clicked instead of capturing the
                // item, so a reused row needs no new button.
                show = new CFxButtonTool(parent.getContext())
                {
                    @Override
                    public void onClick(View v)
                    {
                        CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(m_Command);
                    }
                    @Override
                    public void Activate(Animation anim)
                    {
                        super.Activate(anim);
                    }

                    @Override
                    public void Deactivate(Animation anim)
                    {
                        super.Deactivate(anim);
                    }
                };
                // The button is inserted at index 0, and the freeze button at 1, ahead of the
                // inflated content; the reuse branch relies on this.
                layout.addView(show,0, params);

                if(bLayerTool)
                {
                    freeze = new CFxButtonTool(parent.getContext())
                    {
                        @Override
                        public void onClick(View v)
                        {
                            CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(m_Command);
                        }
                        @Override
                        public void Activate(Animation anim)
                        {
                            super.Activate(anim);
                        }

                        @Override
                        public void Deactivate(Animation anim)
                        {
                            super.Deactivate(anim);
                        }

                    };
                    layout.addView(freeze,1, params);
                }

                row = layout;

            }


            TextView label = (TextView) row.findViewById(R.id.label);
            label.setText(item.m_Label);
            //Attach a custom click listener on the group name
            label.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A new listener, capturing this bind's item and bLayerTool, replaces the old
                    // one each time the row is rebound.
                    if(bLayerTool)
                    {
                        // Makes the tapped layer current by setting CLAYER to the quoted label. It
                        // then checks the row by hand, adding the header count, because the tap is
                        // handled by the label's own listener.
                        String commandString = "_SETVARIABLE\nCLAYER\n\"" + item.m_Label + "\"\n";
                        CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(commandString);

                        ListView list = (ListView)parent;
                        list.setItemChecked(list.getHeaderViewsCount()+iRow,true);
                    }
                    else
                    {
                        CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(item.m_Command);
                    }
                }
            });

            // finally update the contents of the button...
            show.setCommand(item.m_Command);
            show.setIcon(item.m_IconId);
            show.setVisibility(VISIBLE);

            if(bLayerTool)
            {
                freeze.setCommand(item.m_Command2);
                freeze.setIcon(item.m_IconId2);
                freeze.setVisibility(VISIBLE);
            }

            return row;
        }
    }


    /**
     * Queries the native layer manager once per layer for its name, on state and frozen state.
     * Each item's two commands toggle those states. For example, a visible, unfrozen layer gets
     * _OFF and _FREEZE with the layer_on and layer_unfrozen icons. The layer whose name equals
     * GetActiveName is flagged active.
     */
    public static CFxMenuItemInfo[] GetLayersMenuContent()
    {
        CFxLayerManagerJni lm = CFxApplication.GetApplication().GetActiveDocument().GetLayerManager();
        int iCount = lm.GetCount();
        String activeLayer = lm.GetActiveName();
        ArrayList<CFxMenuItemInfo> items = new ArrayList<>();
        for (int i = 0; i < iCount; i++)
        {
            String layerName = lm.GetName(i);
            boolean isVisable = lm.GetState(i);
            boolean isFrozen = lm.GetFreezeState(i);
            final CFxMenuItemInfo item = new CFxMenuItemInfo(
                "'_-LAYER\n" + (isVisable?"_OFF\n":"_ON\n")+'"'+layerName+'"'+"\n\n",
                isVisable?R.drawable.layer_on:R.drawable.layer_off,
                layerName);
            item.m_Command2 =
                    "'_-LAYER\n" + (isFrozen?"_THAW\n":"_FREEZE\n")+'"'+layerName+'"'+"\n\n";
            item.m_IconId2 = isFrozen?R.drawable.layer_freeze : R.drawable.layer_unfrozen;
            if (layerName.equals(activeLayer))
            {
                item.m_active = true;
            }
            items.add(item);
        }
        return items.toArray(new CFxMenuItemInfo[items.size()]);
    }


    /**
     * Each layout is stored at the index given by its tab order rather than its enumeration index,
     * so the array comes out in tab order. The tab orders must be distinct and within 0 to
     * count-1; otherwise slots stay null or the index falls out of range. Tab order 0 is activated
     * by the fixed name Model instead of its own name.
     */
    public static CFxMenuItemInfo[] GetLayoutMenuContent()
    {

        int iCount = CFxLayoutManagerJni.getCount();
        String activeLayer = CFxLayoutManagerJni.getActive();
        CFxMenuItemInfo []items = new CFxMenuItemInfo[iCount];
        for (int i = 0; i < iCount; i++)
        {
            String layerName = CFxLayoutManagerJni.getName(i);
            int order = CFxLayoutManagerJni.getTabOrder(layerName);
            int icon;
            boolean checked;
            if(layerName.contentEquals(activeLayer))
            {
                icon = R.drawable.layout_on;
                checked= true;
            }
            else
            {
                icon = R.drawable.layout_off;
                checked= false;
            }
            final CFxMenuItemInfo item = new CFxMenuItemInfo(
                    "_SHEET_CONTROL\n" +
                            "_ACTIVATE\n" +
                            (order == 0 ? "Model" : layerName)+"\n",
                    icon, layerName);
            item.m_active = checked;
            items[order] = item;
        }
        return items;
    }

}
