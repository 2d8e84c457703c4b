/*
 * Builds a collapsible group box: a header row with a title and a collapse button sits above a
 * vertical container that holds child layout items. AddView, InsertView and RemoveView only record
 * changes in a CFxLayoutData and mark items invalid; Validate later applies those changes to the
 * container and validates children that need it. Heights come from GetCalculatedHeight, which adds
 * header, visible children, spacing and margins, and both onMeasure overrides use these calculated
 * heights instead of the measure spec. The address from SetThis ties the box to native code, which
 * receives paint and collapse events through the application's message queue.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxGroupBox extends  LinearLayout implements CFxLayoutItem
{

	CFxGroupBoxContainer m_Container = null;
	TextView m_Title;
	View m_Header;
	ImageButton m_CollapseButton;
	private int m_BackgroundColor;
	private int m_BorderColor;
	private int m_iBorderWidth;
	/**
	 * Five dip in pixels, computed by the first instance and shared; zero means not yet computed.
	 */
	static int s_Dip5 = 0;
	/**
	 * Header height (46 dip in pixels), set by the first setup run; GetCalculatedHeight reads it,
	 * so it counts as 0 until then.
	 */
	static int s_HeaderHeight = 0;
	/**
	 * Margins are kept as float pixels: all four become container padding, and top and bottom are
	 * also added in GetCalculatedHeight.
	 */
	private float m_fLeftMargin;
	private float m_fTopMargin;
	private float m_fRightMargin;
	private float m_fBottomMargin;
	GradientDrawable m_Spacer;
	
	/**
	 * Native handle passed to every native callback; 0 means unbound, and onDraw then posts
	 * nothing.
	 */
	private long m_iAddress;
	float m_Weight = 0.0f;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	/**
	 * Gap in pixels between visible children; atomic because callers set it and the UI thread
	 * reads it.
	 */
	AtomicInteger m_Spacing;
	/**
	 * When false only the header height is counted and the container is GONE.
	 */
	protected AtomicBoolean m_bExpanded;
	/**
	 * False while recorded adds or removes have not yet been applied by Validate.
	 */
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	CFxLayoutData m_LayoutData = new CFxLayoutData();
	CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();

	public CFxGroupBox()
	{
		// Built on the application context, not an activity.
		super(CFxApplication.GetApplication());
		m_BackgroundColor =  getResources().getColor(R.color.jango);
		m_BorderColor = 0;
		m_iBorderWidth = 0;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
		if (s_Dip5 == 0)
			s_Dip5 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, CFxApplication.GetApplication().getResources().getDisplayMetrics()));

		m_bExpanded = new AtomicBoolean(true);
		m_Spacing = new AtomicInteger(s_Dip5);
		// Header and container are created on the UI thread; until this runs m_Header, m_Title,
		// m_CollapseButton and m_Container are null, so later methods that touch them also post to
		// the UI thread.
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() { public void run() {
				setup(CFxApplication.GetApplication()); 
		}});
	}

	void setup(Context context)
	{
		if (s_HeaderHeight == 0)
		s_HeaderHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, CFxApplication.GetApplication().getResources().getDisplayMetrics());

		m_Header = LayoutInflater.from(context).inflate(R.layout.group_box_header, null);
		m_Title = (TextView)(m_Header.findViewById(R.id.group_box_title));

		m_CollapseButton = (ImageButton)(m_Header.findViewById(R.id.group_box_collapse));
		// Index 0 keeps the header above the container.
		addView(m_Header, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, s_HeaderHeight));

		m_Container = new CFxGroupBoxContainer(context);
		m_Container.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable d = new GradientDrawable();
		d.setColor( m_BackgroundColor);
		setBackground(d);
		
		m_fLeftMargin = s_Dip5;
		m_fTopMargin = 0;
		m_fRightMargin = s_Dip5;
		m_fBottomMargin = 0;
		// The container's own measure uses _spacing, so it must match the divider height set
		// below.
		m_Container._spacing = m_Spacing.get();

		m_Container.setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);
		m_Spacer = new GradientDrawable();
		m_Spacer.setShape(GradientDrawable.RECTANGLE);
		// Color 0 is fully transparent, so the dividers only add space.
		m_Spacer.setColor(0);
		
		// For a vertical layout the divider's height is the gap, so it is set to the spacing.
		m_Spacer.setSize(s_Dip5, m_Spacing.get());
		m_Container.setDividerDrawable(m_Spacer);
		m_Container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the container take the height left below the header.
		p.weight = 1;
		addView(m_Container, p);
		m_Container.setVisibility(VISIBLE);
		
		
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) 
			{ 
				// The native side gets the new collapsed state, the negation of the flag just
				// toggled; the call runs later on the message queue thread.
				m_Valid.set(false);
				m_bExpanded.set(!m_bExpanded.get());
				CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
				queue.PostMessage(queue.new CFxRunnableEvent(new Runnable(){ @Override
					public void run() {  OnCollapsedStateChanged(m_iAddress, !m_bExpanded.get()); }}));

				if (m_bExpanded.get())
				{
					m_CollapseButton.setImageResource(R.drawable.groupbox_collapse);
				}
				else
					m_CollapseButton.setImageResource(R.drawable.groupbox_expand);

				m_Container.setVisibility(m_bExpanded.get() ? VISIBLE : GONE);
				// Pushes the new header-only or full height to the parent.
				UpdateLayoutParams();
			}
			};
		m_Header.setOnClickListener(clickListener);
		m_CollapseButton.setOnClickListener(clickListener);

	}

	/**
	 * Does nothing before the box has layout params from a parent; those params must be
	 * LinearLayout.LayoutParams or the cast throws.
	 */
	void UpdateLayoutParams()
	{
		LinearLayout.LayoutParams params = (LayoutParams) getLayoutParams();
		if (params != null)
		{
			params.height = GetCalculatedHeight();
			setLayoutParams(params);
		}
	}

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}
	long GetThis(){return m_iAddress;}
	
	/**
	 * Posted to the UI thread because m_Title is a view and may not exist until setup has run.
	 */
	public void SetTitle(final String sTitle)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() { public void run() {
			m_Title.setText(sTitle);
		}});
	}
	
	/**
	 * The branch is invalidated on the caller's thread at once, while the icon, visibility and
	 * height change on the UI thread; unlike a click, no native callback is posted.
	 */
	public void SetCollapsed(final boolean value)
	{
		CFxLayoutData.InvalidateBranch(this);
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() { public void run() {
			m_bExpanded.set(!value);
			
			if (m_bExpanded.get())
			{
				m_CollapseButton.setImageResource(R.drawable.groupbox_collapse);
			}
			else
				m_CollapseButton.setImageResource(R.drawable.groupbox_expand);

			m_Container.setVisibility(m_bExpanded.get() ? VISIBLE : GONE);
			UpdateLayoutParams();
		}});
	}
	/**
	 * v must implement CFxLayoutItem or the cast throws; the view is not attached here but
	 * recorded and added to the container in Validate.
	 */
	public void AddView(View v, float weight)
	{
		CFxLayoutItem i = (CFxLayoutItem)v;
		i.SetParent(this);
		CFxLayoutData.InvalidateBranch(i);
		m_LayoutData.AddItem(i, weight);
	}
	public void InsertView(View v, int index, float weight)
	{
		CFxLayoutItem i = (CFxLayoutItem)v;
		i.SetParent(this);
		CFxLayoutData.InvalidateBranch(i);
		m_LayoutData.InsertItem(i, weight, index);
	}
	
	/**
	 * Invalidates this box, not the removed item, so Validate will detach the view.
	 */
	public void RemoveView(View v)
	{
		CFxLayoutItem i = (CFxLayoutItem)v;
		i.SetParent(null);
		CFxLayoutData.InvalidateBranch(this);
		m_LayoutData.RemoveItem(i);
	}
	
	/**
	 * Arguments are in dip and are converted here, while padding is applied on the UI thread with
	 * truncation; at density 1.5 a margin of 3 gives 4.5, padding 4.
	 */
	public void SetContentsMargins(int left, int top, int right, int bottom)
	{
		m_fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		m_fTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		m_fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		m_fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() { public void run() {
			m_Container.setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);
		}});
	}
	/**
	 * The argument is converted as dip; the new divider uses the jango color, and _spacing is
	 * updated together with it so measurement matches what is drawn.
	 */
	public void SetSpacing(int pixels)
	{
		m_Spacing.set((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, CFxApplication.GetApplication().getResources().getDisplayMetrics())));
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() { public void run() {
			m_Spacer = new GradientDrawable();
			m_Spacer.setShape(GradientDrawable.RECTANGLE);
			m_Spacer.setColor(getResources().getColor(R.color.jango));
			
			m_Spacer.setSize(s_Dip5, m_Spacing.get());
			m_Container._spacing = m_Spacing.get();
			m_Container.setDividerDrawable(m_Spacer);
			m_Container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			requestLayout();
		}});
	}
	/**
	 * Container whose measured height is the sum of its visible children's calculated heights,
	 * plus divider spacing between them and vertical padding.
	 */
	class CFxGroupBoxContainer extends LinearLayout
	{
		public CFxGroupBoxContainer(Context context) 
		{
			super(context);
		}

		/**
		 * Pixels added per pair of visible children; kept equal to the divider height.
		 */
		public int _spacing = 0;
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// super runs first so getMeasuredWidth holds a width; only the height is replaced.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// height is the sum of the visible children's calculated heights, plus spacing and
			// padding when any child is visible
			int MyHeight = 0;
			int iVisibleCount = 0;
			for (int index = 0; index < getChildCount(); ++index)
			{
				View v = getChildAt(index);
				if (v.getVisibility() == View.VISIBLE)
				{
					++iVisibleCount;
					CFxLayoutItem item = ((CFxLayoutItem)v);
					int derivedHeight = item.GetCalculatedHeight();
					if (derivedHeight > 0)
					MyHeight += derivedHeight;

				}
			}
			// Three visible children of 40 with spacing 5 and no padding give 120 + 2*5 = 130; no
			// visible child gives 0 with no padding.
			if (iVisibleCount > 0)
				MyHeight += (iVisibleCount - 1) * _spacing + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), MyHeight);
		}
	}
	@Override
	protected void onMeasure ( int  widthMeasureSpec, int  heightMeasureSpec)
	{
		// The height spec is ignored; the height always comes from GetCalculatedHeight.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int MyHeight = GetCalculatedHeight();
		setMeasuredDimension(getMeasuredWidth(), MyHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (m_iAddress == 0)
			return;
		// Canvas size is captured now because the native paint runs later on the message queue.
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();

		queue.PostMessage(queue.new CFxRunnableEvent(new Runnable(){ @Override
			public void run() {  OnPaintEvent(m_iAddress, w, h); }}));
	}

	public native void OnPaintEvent(long address, int width, int height);

	/**
	 * Sizes are kept in dip; the handler returns pixels.
	 */
	@Override
	public void SetPreferableSize(int widthInDip, int heightInDip)
	{
		m_PreferableSize.SetDipWidth(widthInDip);
		m_PreferableSize.SetDipHeight(heightInDip);
	}
	@Override
	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}
	@Override
	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}
	@Override
	public int GetCalculatedWidth()
	{
		// A set preferable width wins; otherwise the widest visible child, or 0 when none is
		// visible.
		if (m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();

		int iMaxWidth = 0;
		for (int index = 0; index < m_LayoutData.GetChildren().size(); ++index)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(index);
			if (!item.IsVisible())
				continue;
			int iChildWidth = item.GetCalculatedWidth();
			if (iChildWidth > iMaxWidth)
				iMaxWidth = iChildWidth;
		}
		return iMaxWidth;
	}
	
	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}
	@Override
	public boolean IsWidthExpanding()
	{
		return false;
	}

	/**
	 * Visibility here follows IsVisible, not the Android view state that the container's onMeasure
	 * checks. Example: header 92, spacing 10, zero margins, visible children 100 and 60 give 92 +
	 * 160 + 10 = 262; collapsed gives 92.
	 */
	@Override
	public int GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		
		int height = s_HeaderHeight;
		if (!m_bExpanded.get())
			return height;
		int iOpenChildrenCount = 0;
		for (int index = 0; index < m_LayoutData.GetChildren().size(); ++index)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(index);
			if (!item.IsVisible())
				continue;
			++iOpenChildrenCount;
			int iChildHeight = item.GetCalculatedHeight();
			if (iChildHeight > 0 )
				height += iChildHeight;

		}
		// Margins are added as floats and truncated twice: 104 + 4.5 gives 104, then 104 + 4.5
		// gives 108.
		if (iOpenChildrenCount > 0)
			height = (int)((int)(height
							+ (iOpenChildrenCount - 1) * m_Spacing.get()
							+ m_fTopMargin)
							+ m_fBottomMargin);
		return height;
			
	}
	
	/**
	 * Applies the recorded visibility even when valid; removed views are detached first, then
	 * added ones are placed at their layout index, and both lists are cleared so nothing is
	 * replayed.
	 */
	@Override
	public void Validate()
	{
		setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);
		if (IsValid())
			return;
		Vector<CFxLayoutItem> vRemovedItems = m_LayoutData.GetRemoved();
		for (int iItem = 0; iItem < vRemovedItems.size(); ++iItem)
		{
			CFxLayoutItem item = vRemovedItems.get(iItem);
			m_Container.removeView((View)item);
		}
		vRemovedItems.clear();
		
		Vector<CFxLayoutItem> vAddedItems = m_LayoutData.GetAdded();
		for (int iItem = 0; iItem < vAddedItems.size(); ++iItem)
		{
			CFxLayoutItem item = vAddedItems.get(iItem);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// -1 means no preferable height, so the calculated height is used; a height-expanding
			// item overrides both with MATCH_PARENT.
			int iPreferableHeight = item.GetPreferableHeight();
			if (iPreferableHeight != -1)
				layoutParams.height = iPreferableHeight;
			else
				layoutParams.height = item.GetCalculatedHeight();
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			boolean IsHeightExpanding = item.IsHeightExpanding();
			if (IsHeightExpanding)
			{
				layoutParams.height = LayoutParams.MATCH_PARENT;
			}
			
			m_Container.addView((View)item, m_LayoutData.GetLayoutIndex(item), layoutParams);
		}
		vAddedItems.clear();

		Vector<CFxLayoutItem> vChildren = m_LayoutData.GetChildren();
		// Only invalid children are validated, recursing down the tree.
		for (int iItem = 0; iItem < vChildren.size(); ++iItem)
		{
			CFxLayoutItem item = vChildren.get(iItem);
			if (!item.IsValid())
				item.Validate();
		}
		
		m_Valid.set(true);
	}

	
	@Override
	public void SetWeight(float weight)
	{
		// Stored for callers; layout here does not read it.
		m_Weight = weight;		
	}

	@Override
	public float GetWeight()
	{
		return m_Weight;
	}
	
	@Override
	public void SetVisible(boolean bVisible)
	{
		// Only recorded; the view's visibility changes on the next Validate.
		m_bVisibility.set(bVisible);
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}
	
	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		return m_LayoutData.GetChildren();
	}

	@Override
	public void SetParent(CFxLayoutItem parent)
	{
		m_Parent = parent;
		
	}

	@Override
	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	@Override
	public boolean IsValid()
	{
		return m_Valid.get();
	}

	@Override
	public void Invalidate()
	{
		// Marks only this item, so the next Validate re-applies its pending changes.
		m_Valid.set(false);
	}
	private native void OnCollapsedStateChanged(long iAddress, boolean newValue);
}
