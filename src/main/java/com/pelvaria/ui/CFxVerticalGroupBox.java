package com.pelvaria.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Vertical column that mirrors a layout tree held in m_LayoutData; the vertical twin of
 * CFxHorizontalGroupBox. AddView, InsertView and RemoveView only record changes, and Validate
 * applies them to the Android view hierarchy. It is the root of every native dialog and the
 * contents of every CFxScrollView.
 */
public class CFxVerticalGroupBox extends LinearLayout implements CFxLayoutItem
{
	private long m_iAddress;
	private int m_BorderColor = 0;
	private int m_iBorderWidth = 0;
	private int m_BackgroundColor = this.getResources().getColor(R.color.jango);
	float m_Weight = 0.0f;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	private float m_fLeftMargin;
	private float m_fTopMargin;
	private float m_fRightMargin;
	private float m_fBottomMargin;
	private int m_iSpacing;
	private CFxPreferableSizeHandler m_PreferrableSize;
	private CFxLayoutData m_LayoutData;
	static int s_Dip5;
	GradientDrawable m_Spacer;

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	long GetThis()
	{
		return m_iAddress;
	}

	public CFxVerticalGroupBox()
	{
		super(CFxApplication.GetApplication());

		this.setBackgroundColor(this.getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
		// Set at once, not only in the posted setup below: CFxScrollView and CFxJavaDialog use
		// the box right after construction.
		this.setOrientation(LinearLayout.VERTICAL);

		// Computed once and shared by every instance; it is the default spacing and the spacer
		// width.
		if (s_Dip5 == 0)
		{
			DisplayMetrics metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
			s_Dip5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					5,
					metrics);
		}

		m_fLeftMargin = 0;
		m_fTopMargin = 0;
		m_fRightMargin = 0;
		m_fBottomMargin = 0;
		m_iSpacing = s_Dip5;

		m_PreferrableSize = new CFxPreferableSizeHandler();
		m_LayoutData = new CFxLayoutData();

		// View setup is posted to the UI thread. The background must stay a GradientDrawable
		// because SetBorderColor and SetBackgroundColor cast getBackground() to one.
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(m_BackgroundColor);

				setBackground(shape);
				setOrientation(LinearLayout.VERTICAL);
				setPadding((int) m_fLeftMargin, (int) m_fTopMargin, (int) m_fRightMargin, (int) m_fBottomMargin);

				// Transparent divider used as spacing between children. Its height becomes the
				// gap drawn between them.
				m_Spacer = new GradientDrawable();
				m_Spacer.setShape(GradientDrawable.RECTANGLE);
				m_Spacer.setColor(0);
				m_Spacer.setSize(s_Dip5, m_iSpacing);
				setDividerDrawable(m_Spacer);
				setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
		});
	}

	/**
	 * Arguments are in dip and stored in pixels. Padding adds the border width so content does not
	 * overlap the stroke.
	 */
	public void SetContentsMargins(int left, int top, int right, int bottom)
	{
		DisplayMetrics metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
		m_fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, metrics);
		m_fTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, metrics);
		m_fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, metrics);
		m_fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, metrics);
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth,
							(int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);
			}
		});
	}

	public void SetSpacing(final int spacing)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DisplayMetrics metrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
				// m_iSpacing changes only when this runs, so GetCalculatedHeight sees the old
				// spacing until then.
				int iSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, metrics);
				m_iSpacing = iSpacing;
				m_Spacer = new GradientDrawable();
				m_Spacer.setShape(GradientDrawable.RECTANGLE);
				m_Spacer.setColor(0);
				m_Spacer.setSize(s_Dip5, iSpacing);
				setDividerDrawable(m_Spacer);
				setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				requestLayout();
			}
		});
	}

	/**
	 * pView must implement CFxLayoutItem or the cast throws. The child is attached to this view
	 * only on the next Validate.
	 */
	public void AddView(View pView, float fWeight)
	{
		CFxLayoutItem item = (CFxLayoutItem) pView;
		item.SetParent(this);
		CFxLayoutData.InvalidateBranch(item);
		m_LayoutData.AddItem(item, fWeight);
	}

	public void InsertView(View pView, int index, float fWeight)
	{
		CFxLayoutItem item = (CFxLayoutItem) pView;
		item.SetParent(this);
		CFxLayoutData.InvalidateBranch(item);
		m_LayoutData.InsertItem(item, fWeight, index);
	}

	public void RemoveView(View pView)
	{
		CFxLayoutItem item = (CFxLayoutItem) pView;
		item.SetParent(null);
		// The departing item no longer belongs to this branch, so this container's branch is
		// invalidated instead.
		CFxLayoutData.InvalidateBranch(this);
		m_LayoutData.RemoveItem(item);
	}

	public void SetBorderColor(final int r, final int g, final int b)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GradientDrawable gdSource = (GradientDrawable) getBackground();
				m_BorderColor = Color.rgb(r, g, b);
				// The border is a fixed 2 px, so each padding side grows by 2.
				m_iBorderWidth = 2;
				setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth,
							(int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);
				gdSource.setStroke(m_iBorderWidth, Color.rgb(r, g, b));

				setBackground(gdSource);
			}
		});
	}

	/**
	 * Keeps the current stroke while replacing the fill.
	 */
	public void SetBackgroundColor(int color)
	{
		m_BackgroundColor = color;

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Until the posted setup has run, it applies m_BackgroundColor itself.
				if (!(getBackground() instanceof GradientDrawable))
				{
					return;
				}
				GradientDrawable gdSource = (GradientDrawable) getBackground();
				gdSource.setColor(m_BackgroundColor);
				gdSource.setStroke(m_iBorderWidth, m_BorderColor);

				setBackground(gdSource);
			}
		});
	}

	// Unlike the horizontal box, onMeasure is not overridden: the width comes from the parent
	// (dialogs and scroll views give the full width) and the height is the sum that LinearLayout
	// measures from the children.

	@Override
	public void SetPreferableSize(int iWidthInDip, int iHeightInDip)
	{
		m_PreferrableSize.SetDipWidth(iWidthInDip);
		m_PreferrableSize.SetDipHeight(iHeightInDip);
	}

	@Override
	public int GetPreferableWidth()
	{
		return m_PreferrableSize.GetPixelWidth();
	}

	@Override
	public int GetPreferableHeight()
	{
		return m_PreferrableSize.GetPixelHeight();
	}

	/**
	 * The widest visible child plus the side margins and the border. An empty column keeps width
	 * 0 (plus border).
	 */
	@Override
	public int GetCalculatedWidth()
	{
		if (m_PreferrableSize.GetPixelWidth() != -1)
		{
			return m_PreferrableSize.GetPixelWidth();
		}
		int iWidth = 0;
		for (int i = 0; i < m_LayoutData.GetChildren().size(); i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.IsVisible())
			{
				int iChildWidth = item.GetCalculatedWidth();
				if (iChildWidth > iWidth)
				{
					iWidth = iChildWidth;
				}
			}
		}
		return iWidth + Math.round(m_fLeftMargin + m_fRightMargin) + (m_iBorderWidth * 2);
	}

	/**
	 * -1 means no preferred height. Visible children returning 0 or less add no height but still
	 * count for spacing. Example: heights 100, 80 and -1, margins 10+10, spacing 15 gives 180 + 20
	 * + 2*15 = 230. The border is not included.
	 */
	@Override
	public int GetCalculatedHeight()
	{
		if (m_PreferrableSize.GetPixelHeight() != -1)
		{
			return m_PreferrableSize.GetPixelHeight();
		}
		int iHeight = 0;
		int iChildren = 0;
		for (int i = 0; i < m_LayoutData.GetChildren().size(); i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.IsVisible())
			{
				iChildren += 1;
				int iChildHeight = item.GetCalculatedHeight();
				if (iChildHeight > 0)
				{
					iHeight += iChildHeight;
				}
			}
		}
		if (iChildren > 0)
		{
			iHeight += Math.round(m_fTopMargin + m_fBottomMargin) + ((iChildren - 1) * (m_iSpacing));
		}
		return iHeight;
	}

	@Override
	public void Validate()
	{
		// Visibility is applied on every call, even when nothing else is pending.
		setVisibility(m_bVisibility.get() ? VISIBLE : GONE);
		if (IsValid())
		{
			return;
		}
		// Sync the Android view hierarchy with the pending layout changes
		Vector<?> removed = m_LayoutData.GetRemoved();
		for (int i = 0; i < removed.size(); i++)
		{
			removeView((View) removed.get(i));
		}
		m_LayoutData.GetRemoved().clear();
		// Copies are taken so the lists can be cleared while the insertion index still comes from
		// the child order.
		Vector<CFxLayoutItem> added = new Vector<CFxLayoutItem>(m_LayoutData.GetAdded());
		Vector<CFxLayoutItem> children = new Vector<CFxLayoutItem>(m_LayoutData.GetChildren());
		for (int i = 0; i < added.size(); i++)
		{
			CFxLayoutItem item = added.get(i);
			// Rows take the full width of the column, as in CFxGroupBox.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.weight = item.GetWeight();
			// A fixed height is used only with a preferred height. Otherwise WRAP_CONTENT lets
			// the child measure itself.
			if (item.GetPreferableHeight() != -1)
			{
				param.height = item.GetCalculatedHeight();
			}
			this.addView((View) item, children.indexOf(item), param);
		}
		m_LayoutData.GetAdded().clear();
		// Children are validated only after they have been attached above.
		for (int i = 0; i < children.size(); i++)
		{
			CFxLayoutItem item = children.get(i);
			if (!item.IsValid())
			{
				item.Validate();
			}
		}
		m_Valid.set(true);
	}

	@Override
	public void SetWeight(float weight)
	{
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
		m_bVisibility.set(bVisible);
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	@Override
	public boolean IsWidthExpanding()
	{
		return false;
	}

	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		return m_LayoutData.GetChildren();
	}

	@Override
	public void SetParent(CFxLayoutItem item)
	{
		m_Parent = item;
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
		m_Valid.set(false);
	}
}
