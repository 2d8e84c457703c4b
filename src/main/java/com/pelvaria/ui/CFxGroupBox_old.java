/*
 * Older collapsible group box: a LinearLayout whose first child is a CheckBox acting as the title
 * bar, with every later child shown or hidden by the expanded flag. Title and initial state can
 * come from XML attributes named "title" and "checked". Expanding by a click posts messages to a
 * static Handler that asks the box to be brought onto the screen, and SetThis/GetThis hold a
 * native address.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class CFxGroupBox_old  extends LinearLayout
{
	private String m_title;
	private boolean m_expanded = true;
	protected int m_iPreferableWidth;
	protected int m_iPreferableHeight;
	private long m_iAddress;
	private boolean m_bUseMargin = false;

	/**
	 * Uses the active document as context.
	 */
	public CFxGroupBox_old()
	{
		super(CFxApplication.GetApplication().GetActiveDocument());
		setupTitleBar(CFxApplication.GetApplication().GetActiveDocument(), null);
		setBackgroundColor(getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
	}

	public CFxGroupBox_old(Context context)
	{
		super(context);
		setupTitleBar(context, null);
		setBackgroundColor(getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
	}

	public CFxGroupBox_old(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupTitleBar(context, attrs);
		setBackgroundColor(getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
	}

	public CFxGroupBox_old(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupTitleBar(context, attrs);
		this.setWillNotDraw(false);
		setBackgroundColor(getResources().getColor(R.color.jango));
	}

	/**
	 * Attributes are scanned last to first; a title starting with "@" is read as a resource id by
	 * Integer.decode, so decimal or 0x-prefixed numbers both work, and is resolved with getString.
	 */
	void setupTitleBar(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			for (int i = attrs.getAttributeCount() - 1; i >= 0; i--)
			{
				String name = attrs.getAttributeName(i);

				if ("title".equals(name))
				{
					m_title = attrs.getAttributeValue(i);
					if (m_title.startsWith("@"))
					{
						int rid = Integer.decode(m_title.substring(1));
						m_title = context.getString(rid);
					}
				}
				else if ("checked".equals(name))
				{
					// Only the exact text "true" means expanded; any other value collapses.
					m_expanded = "true".equals(attrs.getAttributeValue(i));
				}
			}
		}

		CheckBox c = new CheckBox(context);
		Resources r = getResources();
		Drawable expander = r.getDrawable(R.drawable.group_button);
		int h_border, v_border;
		{
			DisplayMetrics metrics =  r.getDisplayMetrics();
			v_border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			h_border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
		}
		c.setButtonDrawable(expander);
		c.setChecked(m_expanded);
		c.setTextColor(0xffffffff);
		Typeface f = c.getTypeface();
		c.setTypeface(f, Typeface.NORMAL);
		c.setTextSize(13);
		c.setText(m_title == null ? "" : m_title);
		// Left padding is 8 + 10 = 18 dip; top and bottom are 10 dip, right is 0.
		c.setPadding(h_border + v_border, v_border, 0, v_border);
		c.setBackgroundColor(r.getColor(R.color.jango));
		// The bar is hidden only when there is no title and the box is expanded, so a collapsed
		// box keeps its bar to expand again.
		if (m_title == null && m_expanded)
			c.setVisibility(View.GONE);

		int titleHeight;
        {
			DisplayMetrics metrics =  r.getDisplayMetrics();
			titleHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, metrics);
		}
		addView(c, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));

		c.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox c = (CheckBox) getChildAt(0);
				m_expanded = !m_expanded;
				c.setChecked(m_expanded);
				int state = m_expanded ? View.VISIBLE : View.GONE;
				// Child 0 is the bar, so the loop stops above it; when expanding, one scroll
				// request is sent per child.
				for (int i = getChildCount() - 1; i > 0; i--)
				{
					getChildAt(i).setVisibility(state);
					if (m_expanded)
					{
						Message msg = scrollHandler.obtainMessage(REQUEST_ON_SCREEN_MSG, CFxGroupBox_old.this);
						scrollHandler.sendMessage(msg);
					}
				}
			}
		});

		// Replaces the jango background set above, so the bar ends up with the snoke color.
		c.setBackgroundColor(r.getColor(R.color.snoke));
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Children inflated from XML arrive after the constructor, so a collapsed start is applied
		// here.
		if (!m_expanded)
		{
			for (int i = getChildCount() - 1; i > 0; i--)
				getChildAt(i).setVisibility(View.GONE);
		}
	}

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}
	long GetThis()
	{
		return m_iAddress;
	}
	private static final int REQUEST_ON_SCREEN_MSG = 0;
	private static Handler  scrollHandler = new Handler()
	{
		private String rectString(Rect rect)
		{
			return "lft=" + rect.left + " top=" + rect.top + " rgt=" + rect.right + " btm=" + rect.bottom;
		}

		@Override 
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case REQUEST_ON_SCREEN_MSG:
				CFxGroupBox_old sender = (CFxGroupBox_old)msg.obj;
				Rect r = new Rect(sender.getLeft(), sender.getTop(), sender.getRight(), sender.getBottom());
				// Moves the rectangle to the box's own coordinates: a box from top 300 to bottom
				// 500 asks for 0 to 200.
				r.offset(-r.left, -r.top);
				sender.requestRectangleOnScreen(r);
				break;
			}
		}
	};
}
