/*
 * A ribbon bar view that shows tool buttons for the current context, plus a list of the menu path
 * taken. Context 0 shows either the top-level tool set or the tools of the deepest entered menu.
 * Contexts 1 and 2 show tool sets chosen through the object context class name. The menu path
 * lives in the application's menu item list and is mirrored in the shared menu adapter bound to
 * the control panel; every path change edits both in step so that their indexes match. At most one
 * tool is active, opened with the show animation and closed with the hide animation. InitRibbon
 * creates the tool set, container and animations, so it must run before any tool or context
 * change.
 */
package com.pelvaria.ares;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewHolder") public class CFxRibbon extends LinearLayout implements View.OnClickListener{
	/**
	 * These defaults are overwritten by the constructor with 40dp in pixels. Because they are
	 * static, every ribbon shares the most recently computed values.
	 */
	public static int BUTTON_WIDTH = 50;
	public static int BUTTON_HEIGHT = 40;
	
	private LinearLayout		m_Container;
	private CFxTool				m_ActiveTool;
	private CFxToolSet			m_ToolSet;
	private int					m_iContext;
	private String				m_ClassName;

	private ViewGroup m_ChildContainer;
	
	private ListView m_ControlPanel;
	
	Animation m_ShowAnimation;
	Animation m_HideAnimation;
	
	public CFxRibbon(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In layout editor preview the constructor stops before inflating or touching the
		// application.
		if(isInEditMode())
			return;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ribbon_bar, this);

		// The 40dp size is converted for the screen density: at density 2.0 both width and height
		// become 80 pixels.
		BUTTON_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		BUTTON_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		
		m_iContext = 0;
	}
	
	public void InitRibbon(CFxDocumentActivity doc, ViewGroup child_container){
        m_ChildContainer = child_container;

        m_Container = (LinearLayout)doc.findViewById(R.id.ribbonbar);
        // Zero is SHOW_DIVIDER_NONE.
        m_Container.setShowDividers(0);
        
        m_ControlPanel = (ListView)findViewById(R.id.ribbon_control_list);
        m_ControlPanel.setAdapter(CFxApplication.GetApplication().GetMenuAdapter());
        
        m_ControlPanel.setDivider(new ColorDrawable(0xFF000000));
       
        m_ToolSet = new CFxToolSet(doc);
        
        m_ShowAnimation = AnimationUtils.loadAnimation(doc, R.anim.menupad_show);
        m_HideAnimation = AnimationUtils.loadAnimation(doc, R.anim.menupad_hide);
        
        // Each of the four tool child views is added to the child container once and hidden until
        // its tool is activated.
        m_ChildContainer.addView(m_ToolSet.GetRunCommandTool().GetChildView());
        m_ToolSet.GetRunCommandTool().GetChildView().setVisibility(View.GONE);
        m_ChildContainer.addView(m_ToolSet.GetLayerTool().GetChildView());
        m_ToolSet.GetLayerTool().GetChildView().setVisibility(View.GONE);
        m_ChildContainer.addView(m_ToolSet.GetLayoutTool().GetChildView());
        m_ToolSet.GetLayoutTool().GetChildView().setVisibility(View.GONE);
        m_ChildContainer.addView(m_ToolSet.GetPluginTool().GetChildView());
        m_ToolSet.GetPluginTool().GetChildView().setVisibility(View.GONE);
 
        m_ClassName = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	// setZ raises elevation only from Lollipop onwards, while bringToFront moves the
        	// container last among its siblings on every version.
        	m_ChildContainer.setZ(20);
		}
        m_ChildContainer.bringToFront();
	}
	
	public void SetActiveToolSet(int context_id){
        // Any active tool is closed before the context switch. chg is true only when the context
        // changes and neither the old nor the new value is 1: 0 to 2 gives true, while 0 to 1 or 1
        // to 0 gives false.
        SetActiveTool(null);

        boolean chg = false;
        if((m_iContext != context_id)&&(m_iContext != 1)&&(context_id != 1))
            chg = true;
        
        m_iContext = context_id;

        final boolean chg_f = chg;
    	final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
    	doc.runOnUiThread(new Runnable() {
            public void run() {    			
            	ArrayAdapter<CFxMenuItemInfo> m_MenuAdapter = CFxApplication.GetApplication().GetMenuAdapter();
            	ArrayList<CFxMenuItemInfo> menu_items = CFxApplication.GetApplication().GetMenuItems();
            	List<CFxTool> tools = new ArrayList<CFxTool>();
            	
                switch(m_iContext){
                case 0:
	                // With no menu path, context 0 shows its top-level tools.
	                if(menu_items == null || menu_items.isEmpty()){
	                	tools = m_ToolSet.GetToolSet(m_iContext);
	                }else{
	                	m_ControlPanel.setVisibility(View.VISIBLE);
	                	if(chg_f){
	                		// On a real context change the path is rebuilt from a copy of the old
	                		// one. Each old level whose label equals a CFxMenuTool label at the
	                		// current level is re-added, and its tools become the next level. The
	                		// first level without a match stops the walk, so for a path A, B, C
	                		// where B no longer matches, only A is restored.
	                		ArrayList<CFxMenuItemInfo> old_menu_items = (ArrayList<CFxMenuItemInfo>)menu_items.clone();
	                		m_MenuAdapter.clear();
	                		menu_items.clear();
	                		
	                		tools = m_ToolSet.GetToolSet(m_iContext);
	                		
	                		// restore the previous menu path as long as each level still matches
	                		restore:
	                		for(CFxMenuItemInfo mii: old_menu_items){
		                		for(CFxTool tool : tools){
		                			if(tool instanceof CFxMenuTool){
		        						CFxMenuTool menu_tool = (CFxMenuTool)tool;
		        						if(menu_tool.m_Definition.m_Label.equals(mii.m_Label)){
		        		            		menu_items.add(menu_tool.m_Definition);
		        		            		m_MenuAdapter.add(menu_tool.m_Definition);
		        		            		
		        		            		tools = m_ToolSet.PopulateRibbonTools(menu_tool.m_Definition);
		        		            		
		        		            		continue restore;
		        						}
		        					}
		                		}
		                		// This point is reached only when no tool at the current level
		                		// matched the old label.
		                		break;
	                		}
	                	}else{
		                	// Without a context change the existing path stays, and the tools of
		                	// its last level are shown.
		                	CFxMenuItemInfo last_menu = menu_items.get(menu_items.size()-1);
		                	tools = m_ToolSet.PopulateRibbonTools(last_menu);
	                	}
	                }
                	break;
                case 1:
                case 2:
                	// GetObjectContextClassName returns null outside context 1, so context 2
                	// always asks the tool set with a null class name.
                	m_ControlPanel.setVisibility(View.GONE);                	
                	tools = m_ToolSet.GetToolSet(m_iContext, GetObjectContextClassName());
                	break;
                }

                // Any other context value leaves the list empty, which clears the ribbon.
                SetTools(tools);
            }
        });
	}
	 
	public int GetActiveToolSet(){
		return m_iContext;
	}
	
	/**
	 * Each tool is added as a view before its OnAdded runs, and the old buttons are removed first.
	 */
	private void SetTools(List<CFxTool> tools){
    	m_Container.removeAllViews();
    	
    	for(CFxTool tool : tools)
    		AddTool(tool);    		
	}
	
	/**
	 * Enters a submenu: the menu's definition is appended to both the path and the adapter, the
	 * path list is shown and the submenu's tools replace the ribbon.
	 */
	public void SetActiveToolSet(CFxMenuTool tool){
		ArrayAdapter<CFxMenuItemInfo> m_MenuAdapter = CFxApplication.GetApplication().GetMenuAdapter();
    	ArrayList<CFxMenuItemInfo> menu_items = CFxApplication.GetApplication().GetMenuItems();
    	
		SetActiveTool(null);
		
        menu_items.add(tool.m_Definition);
        m_MenuAdapter.add(tool.m_Definition);
        
    	m_ControlPanel.setVisibility(View.VISIBLE);
    	
    	SetTools(m_ToolSet.PopulateRibbonTools(tool.m_Definition));
	}
	
	public void AddTool(CFxTool tool){
        m_Container.addView(tool);
        tool.OnAdded();
	}

	public void setVisibe(boolean value){
		if(value)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}
	
	public boolean isVisible(){
		return (getVisibility() == VISIBLE);
	}
			
	public final CFxTool getActiveTool(){
		return m_ActiveTool;
	}
	
	/**
	 * Passing the active tool again closes it and leaves none active. Passing null closes the
	 * current tool. Any other tool replaces the active one, closing the old tool first.
	 */
	public void SetActiveTool(CFxTool tool){
        // if same tool is double clicked : release it
        if((m_ActiveTool == tool)&&(m_ActiveTool != null)){
        	m_ActiveTool.Deactivate(m_HideAnimation);
        	m_ActiveTool = null;
            return;
        }

        //if another tool has been double clicked and is active un highlight it
        if(m_ActiveTool != null){
        	m_ActiveTool.Deactivate(m_HideAnimation);
        }

        //set this tool as active
        m_ActiveTool = tool;
        if(m_ActiveTool != null){
        	m_ActiveTool.Activate(m_ShowAnimation);
        }
	}

	public CFxToolSet GetTools(){
		return m_ToolSet;
	}

    public void SetObjectContextClassName(String name){
        // Only context 1 reloads its tools on a new name. In other contexts the name is just
        // stored for later.
        if(m_iContext == 1){
            // This compares string contents. An equal string held in a different instance keeps
            // the current tools.
            if(TextUtils.equals(name, m_ClassName)){
                m_ClassName = name;
                return;
            }

            m_ClassName = name;
            SetTools(m_ToolSet.GetToolSet(m_iContext, m_ClassName));
        } else
            m_ClassName = name;
    }

    public String GetObjectContextClassName(){
        if(m_iContext != 1)
            return null;
        else
            return m_ClassName;
    }

    public void setCommandName(String name){
    }
    
	@Override
	public void onClick(View v) {
		
	    ArrayAdapter<CFxMenuItemInfo> m_MenuAdapter = CFxApplication.GetApplication().GetMenuAdapter();
	    ArrayList<CFxMenuItemInfo> menu_items = CFxApplication.GetApplication().GetMenuItems();
		
        // The clicked path entry's tag holds its menu level, where 0 is the root. For level n
        // above 0, entries past the first n are removed from the end of both lists: with three
        // entries and level 1, two are removed and the tools of entry 0 are shown.
        int menu_level = (Integer)v.getTag();

    	List<CFxTool> tools = new ArrayList<CFxTool>();
        
        if(menu_level == 0){
            m_MenuAdapter.clear();
            menu_items.clear();
            m_ControlPanel.setVisibility(View.GONE);
            tools = m_ToolSet.GetToolSet(0);
        }else{
        	for(int i = m_MenuAdapter.getCount()-1; i >= menu_level; --i){
        		menu_items.remove(menu_items.size()-1);
        		m_MenuAdapter.remove(m_MenuAdapter.getItem(m_MenuAdapter.getCount()-1));
        	}
        	CFxMenuItemInfo last_menu = menu_items.get(menu_level-1);
        	tools = m_ToolSet.PopulateRibbonTools(last_menu);
        }
        
        // Any open tool is closed with the hide animation before the ribbon is rebuilt.
        if(m_ActiveTool != null){
        	m_ActiveTool.Deactivate(m_HideAnimation);
        	m_ActiveTool = null;        
        }

        SetTools(tools);
	}


    public void RestoreState(Bundle b)
    {
        // The saved context is assigned before SetActiveToolSet runs, so it sees no change. In
        // context 0 a non-empty path is then shown at its last level instead of being rebuilt.
        m_iContext = b.getInt("ribbon_context");
        SetActiveToolSet(m_iContext);
    }

    public void SaveState(Bundle b)
    {
        b.putInt("ribbon_context", m_iContext);
    }
}
