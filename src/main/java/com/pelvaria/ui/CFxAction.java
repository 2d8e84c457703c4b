package com.pelvaria.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * GUI Action.
 */

public class CFxAction {
	private String m_Text = null;
	private Drawable m_Icon = null;
	private boolean m_bIsVisible = true;
	private boolean	m_bIsEnabled = true;
	private boolean m_bIsCheckable = false;
	private boolean m_bIsChecked = false;
	private CFxMenu m_ContainingMenu = null;
	private MenuItem m_MenuItem = null;
	
	/**
	 * <code>true</code>, if this item is a separator.
	 */
	private boolean m_bIsSeparator = false;
	
	/**
	 * C++ object address.
	 */
	private AtomicLong m_iAddress = new AtomicLong();
	
	/**
	 * Pixel sizes are computed on first use and then cached; 0 means not yet computed.
	 */
	static int s_Dip40 = 0;
	static int s_Dip3 = 0;
	
	/**
	 * Set address of associated C++ object.
	 * 
	 * @param iAddress	address
	 */
	public void SetThis(long iAddress) {
		// Held atomically so the runnable posted by Trigger sees the address set on another
		// thread.
		m_iAddress.set(iAddress);
	}
	
	/**
	 * Get address of associated C++ object.
	 */
	public long GetThis() {
		return m_iAddress.get();
	}

	/**
	 * Set item icon.
	 * 
	 * @param iWidth		icon width
	 * @param iImageHeight	icon height
	 * @param IconPixels	pixels
	 */
	public void SetIcon(int iWidth, int iImageHeight, int[] IconPixels) {
		// IconPixels must hold at least iWidth * iImageHeight ARGB values, for example 256 for a
		// 16 x 16 icon, or createBitmap throws.
		Bitmap Icon = Bitmap.createBitmap(IconPixels, iWidth, iImageHeight, Bitmap.Config.ARGB_8888);
		m_Icon = new BitmapDrawable(CFxApplication.GetApplication().getResources(), Icon);
	}
	
	/**
	 * Set item resource icon name.
	 * 
	 * @param IconResName	icon resource name
	 */
	public void SetResourceIcon(String IconResName) {
		Resources res = CFxApplication.GetApplication().getResources();
		int IconResourceId = res.getIdentifier(IconResName, "drawable", CFxApplication.GetApplication().GetPackageName()); 
		// getIdentifier returns 0 when no drawable has this name; the previous icon is then kept.
		if (IconResourceId != 0) {
			m_Icon = res.getDrawable(IconResourceId);
		}
	}
	
	/**
	 * Get item icon.
	 */
	public Drawable GetIcon() {
		return m_Icon;
	}
	
	/**
	 * Set item text.
	 * 
	 * @param Text		text
	 */
	public void SetText(String Text) {
		m_Text = Text;
	}

	/**
	 * Get item text.
	 */
	public String GetText() {
		return m_Text;
	}
	
	/**
	 * Set item enabled.
	 * 
	 * @param bEnabled <code>true</code> if enabled
	 */
	public void SetEnabled(boolean bEnabled) {
		m_bIsEnabled = bEnabled;
	}
	
	/**
	 * Is item enabled?
	 */
	public boolean IsEnabled() {
		return m_bIsEnabled;
	}
	
	/**
	 * Sets item as checkable.
	 * 
	 * @param bCheckable <code>true</code> if checkable
	 */
	public void SetCheckable(boolean bCheckable) {
		m_bIsCheckable = bCheckable;
	}

	/**
	 * Is item checkable?
	 */
	public boolean IsCheckable() {
		return m_bIsCheckable;
	}
	
	/**
	 * Set checked status.
	 * 
	 * @param bChecked		<code>true</code> if checked
	 */
	public void SetChecked(final boolean bChecked) {
		m_bIsChecked = bChecked;
		// Until a MenuItem is attached only the flag is stored; afterwards the menu item is
		// updated on the UI thread.
		if (m_MenuItem != null)
		{
			CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
				public void run() {
					m_MenuItem.setChecked(bChecked);
				}
			});
		}
	}

	/**
	 * Is item checked?
	 */
	public boolean IsChecked() {
		// A non-checkable item always reports unchecked, even if SetChecked(true) was called.
		return m_bIsCheckable && m_bIsChecked;
	}
	
	/**
	 * Sets item visibility
	 * @param isVisable determines the item visibility
	 */
	public void SetVisible(boolean isVisable)
	{
		m_bIsVisible = isVisable;
	}
	
	/**
	 * Checks if item is visable item
	 * @return true if visible
	 */
	public boolean isVisable()
	{
		return m_bIsVisible;
	}
	
	/**
	 * Sets item as separator.
	 * 
	 * @param bSeparator	<code>true</code> if separator
	 */
	public void SetSeparator(boolean bSeparator) {
		m_bIsSeparator = bSeparator;
	}
	
	/**
	 * Is item a separator?
	 */
	public boolean IsSeparator() {
		return m_bIsSeparator;
	}
	
	/**
	 * Set containing menu.
	 * 
	 * @param Menu		containing menu
	 * @return			<code>true</code> if operation was successful
	 */
	boolean SetContainingMenu(CFxMenu Menu) {
		// The containing menu can be set only once; later calls return false and keep the first
		// menu.
		if (m_ContainingMenu != null)
			return false;
		m_ContainingMenu = Menu;
		return true;
	}
	
	public void SetMenuItem (MenuItem Item)
	{
		m_MenuItem = Item;
	}

	/**
	 * Triggers this action.
	 */
	public void Trigger() {
		CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
		// onItemSelected runs on the message queue thread, and m_bIsChecked is read when the event
		// runs, not when Trigger is called.
		mq.PostMessage(mq.new CFxRunnableEvent( new Runnable() { 
			public void run()
			{
				onItemSelected(CFxAction.this.GetThis(), m_bIsChecked);
			}
		}));
	}
	
	/**
	 * Builds a new row on every call: either a full-width separator strip or a square icon cell
	 * followed by the text.
	 */
	public View getView() {
		View vwResult = null;
		if (IsSeparator()) {
			LinearLayout lyComponent = new LinearLayout(CFxApplication.GetApplication().GetActiveDocument());
			vwResult = lyComponent;
			lyComponent.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams lpParams = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, GetSeparatorHeight());
			lyComponent.setLayoutParams(lpParams);
			lyComponent.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(com.pelvaria.ares.R.color.clone));
		}
		else {
			LinearLayout lyComponent = new LinearLayout(CFxApplication.GetApplication().GetActiveDocument());
			vwResult = lyComponent;
			lyComponent.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams lpParams = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, GetItemHeight());
			lyComponent.setLayoutParams(lpParams);
			
			ImageView btnIcon = new ImageButton(CFxApplication.GetApplication().GetActiveDocument());
			btnIcon.setFocusable(false);
			btnIcon.setBackgroundColor(Color.TRANSPARENT);
			lyComponent.addView(btnIcon, new LinearLayout.LayoutParams(GetItemHeight(), GetItemHeight()));
			
			// An explicit icon takes precedence; a checked item without an icon shows the
			// dialog_ok check mark.
			if (m_Icon != null) {
				btnIcon.setImageDrawable(m_Icon);
			}
			else if (IsChecked()){
				btnIcon.setImageDrawable(CFxApplication.GetApplication().getResources().getDrawable(com.pelvaria.ares.R.drawable.dialog_ok));
			}
			
			TextView lblTitle = new TextView(CFxApplication.GetApplication().GetActiveDocument());
			lblTitle.setFocusable(false);
			lblTitle.setGravity(Gravity.CENTER_VERTICAL);
			lblTitle.setText(m_Text);
			lyComponent.addView(lblTitle, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, GetItemHeight()));
		}
		return vwResult;
		
	}
	
	public static int GetSeparatorHeight() {
		// Separator height is 1 dip; the cast truncates, so a density of 1.5 gives 1 pixel and 2.0
		// gives 2.
		if (s_Dip3 == 0) {
			s_Dip3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		return s_Dip3;
	}
	
	public static int GetItemHeight() {
		if (s_Dip40 == 0) {
			// Row height is 40 dip, for example 60 pixels at density 1.5; it is also the icon
			// cell's width.
			s_Dip40 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		return s_Dip40;
	}

	private native void onItemSelected(long pThis, boolean bChecked);
}
