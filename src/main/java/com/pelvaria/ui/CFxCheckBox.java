/*
 * Wraps the platform check box so that a native object, identified by a stored address, can drive
 * it and hear about toggles. Calls from the native side (SetChecked, SetText, SetResourceIcon,
 * SetTextSize) are posted to the active document's UI thread, while user toggles go the other way
 * through onCheckedChanged onto the application message queue and into onToggled. The checked
 * state is mirrored in an atomic flag so any thread can read it, and a counter suppresses the
 * native callback while the wrapper itself changes the state. As a layout item it reports a height
 * grown from its text lines, never below 36 dip unless a preferable height is set.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper for native CheckBox.
 * 
 * @see CFxCheckBox
 * @see CFxButtonGroup
 * @see CheckBox
 * @see JCheckBox
 */

public class CFxCheckBox extends CheckBox implements OnCheckedChangeListener, CFxLayoutItem {
	
	private long m_iAddress;
	private int m_Height = 0;
	/**
	 * Nonzero while SetChecked applies a state on the UI thread; onCheckedChanged then skips the
	 * native callback.
	 */
	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);
	public AtomicBoolean m_bChecked = new AtomicBoolean(false);
	private CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * Shared minimum height in pixels, computed lazily from 36 dip; zero means not yet computed.
	 */
	static int s_Height = 0;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	float m_Weight = 0;
	
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	
	public CFxCheckBox() {
		super(CFxApplication.GetApplication());
		init();
	}
	
	public CFxCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CFxCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CFxCheckBox(Context context) {
		super(context);
		init();
	}
	
	public void SetThis(long iAddress) {
		m_iAddress = iAddress;
	}

	public long GetThis() {
		return m_iAddress;
	}

	public void setEnabled(boolean bEnabled) {
		super.setEnabled(bEnabled);
		// Enabled text is white; disabled text takes the resource colour.
		setTextColor(bEnabled ? Color.WHITE : getResources().getColor(com.pelvaria.ares.R.color.clone));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ViewGroup.LayoutParams lpParams = getLayoutParams();
		// Forces the width to wrap content whatever the parent assigned.
		lpParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		setLayoutParams(lpParams);
		
	}


	void init() {
		m_PreferableSize = new CFxPreferableSizeHandler();
		setOnCheckedChangeListener(this);
		setTextSize(13);
		setTextColor(Color.WHITE);
		Resources res = getResources();
		int iHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics());
		int iLeftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
		int iRightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, res.getDisplayMetrics());

		if (dip10 == 0) {
			dip10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		}		

		// Left padding is 10 dip, top and bottom are zero, and the right padding is kept.
		setPadding(iLeftMargin,
				   0, getPaddingRight(), 0);
		
		setButtonDrawable(com.pelvaria.ares.R.drawable.checkbox_button);
		setGravity(Gravity.CENTER_VERTICAL);
		m_iBlockSignals.set(0);
	
		// Clears the shared minimum height so the next GetCalculatedHeight recomputes it from the
		// current display metrics.
		s_Height = 0;
		
	}
	
	public boolean IsChecked() {
		return m_bChecked.get();
	}
	
	void SetChecked(final boolean bChecked) {
		final CFxDocumentActivity docActivity = CFxApplication.GetApplication().GetActiveDocument();
		// An unchanged state posts nothing to the UI thread.
		if (m_bChecked.get() == bChecked) {
			return;
		}
		m_bChecked.set(bChecked);
		docActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The increment and decrement bracket setChecked, so the listener it fires sees a
				// nonzero counter and does not report this programmatic change back to the native
				// side.
				m_iBlockSignals.incrementAndGet();
				setChecked(bChecked);
				m_iBlockSignals.decrementAndGet();
			}
		});
	}
	
	void SetText(final String Text) {
		final CFxDocumentActivity docActivity = CFxApplication.GetApplication().GetActiveDocument();
		docActivity.runOnUiThread(new Runnable() { 
			public void run() {
				setText(Text);
			}
		});		
	}
	
	
	void SetResourceIcon(final String Icon) {
		final CFxDocumentActivity docActivity = CFxApplication.GetApplication().GetActiveDocument();
		docActivity.runOnUiThread(new Runnable() { 
			public void run() {
				Drawable dIcon = null;
				Resources res = CFxApplication.GetApplication().getResources();
	
				int ICONResourceId = res.getIdentifier(Icon, "drawable", CFxApplication.GetApplication().GetPackageName()); 
				// An unknown resource name leaves the current icon in place.
				if (ICONResourceId == 0) {
					return;
				}
				dIcon = res.getDrawable(ICONResourceId);
				// Places the icon left of the text, 10 dip away from it.
				setCompoundDrawablesWithIntrinsicBounds(dIcon, null, null, null);
				setCompoundDrawablePadding(dip10);
			}
		});	
	}
	
	
	static int dip10 = 0;
	public void SetTextSize(final float size) {
		final CFxDocumentActivity docActivity = CFxApplication.GetApplication().GetActiveDocument();
		docActivity.runOnUiThread(new Runnable() { 
			public void run() {
				setTextSize(size);
			}
		});
		
	}
	
	public void onCheckedChanged(CompoundButton buttonView, final boolean bIsChecked) {
		// The mirror is updated even for suppressed changes, so IsChecked stays in step with the
		// widget.
		m_bChecked.set(bIsChecked);
		if (m_iBlockSignals.get() != 0) {
			return;
		}
		final CFxCheckBox rThis = this;
		CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
		// The native callback runs from the message queue, not on the UI thread, and receives the
		// state captured at the moment of the change.
		mq.PostMessage(mq.new CFxWorkingThreadUIAction( new Runnable() { 
			public void run()
			{
				rThis.onToggled(rThis.m_iAddress, bIsChecked);
			}
		}));
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is recomputed from the text first; the measured width is kept, and the measured
		// height is replaced by the calculated one.
		InvalidateHeight();
		setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight()); 
	}

	@Override
	public int getCompoundPaddingLeft() {
	    int iResult = super.getCompoundPaddingLeft();
	    // Below API level 17 the left compound padding is a fixed 50 pixels.
	    if (Build.VERSION.SDK_INT < 17) {
	    	iResult = 50;
	    }
	    return iResult;
	}

	
	private native void onToggled(long pThis, boolean bChecked);

	/**
	 * Set preferable width and height.
	 * 
	 * @param iWidth		preferable width
	 * @param iHeight		preferable height
	 */
	public void SetPreferableSize(int iWidth, int iHeight) {
		m_PreferableSize.SetDipWidth(iWidth);
		m_PreferableSize.SetDipHeight(iHeight);
	}
	
	/**
	 * Get preferable width.
	 */
	public int GetPreferableWidth() {
		return m_PreferableSize.GetPixelWidth();
	}

	/**
	 * Get preferable height.
	 */
	public int GetPreferableHeight() {
		return m_PreferableSize.GetPixelHeight();
	}
	
	@Override
	public int GetCalculatedHeight() {
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		
		
		if (s_Height == 0) {
			s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());  
		}
		
		// At density 2 the minimum is 72 pixels, so a text height of 80 gives 80 and one of 50
		// gives 72.
		return m_Height < s_Height ? s_Height : m_Height;
	}
	
	@Override
	public int GetCalculatedWidth() {
		return -1;
	}
	
	@Override
	public boolean IsValid() {
		return m_Valid.get();
	}

	@Override
	public void Invalidate() {
		m_Valid.set(false);
	}

	private void InvalidateHeight() {
		int iNumOfLines = getLineCount();
		int iLineHeight = getLineHeight();
		// Adds two thirds of a line as spacing, so 2 lines of 30 pixels give 60 + 20 = 80.
		int iTextHeight = iNumOfLines * iLineHeight;
		iTextHeight += iLineHeight * 2 / 3;
		// A set preferable height takes precedence, so text height then never touches the layout
		// params.
		if (iTextHeight != m_Height && m_PreferableSize.IsHeightSet() == false) 
		{
			m_Height = iTextHeight;
			// Expects the parent to supply LinearLayout.LayoutParams.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.height = m_Height;
			setLayoutParams(lp);
		}
	}

	@Override
	public void Validate() {
		m_Valid.set(true); 
	}

	@Override
	public void SetWeight(float fWeight) {
		m_Weight = fWeight;
	}

	@Override
	public float GetWeight() {
		return m_Weight;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren() {
		return null;
	}
	
	public void SetVisible(boolean value)
	{
		m_bVisibility.set(value);
	}
	
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}
	
	public boolean IsHeightExpanding() {
		return false;
	}
	
	public boolean IsWidthExpanding() {
		return false;
			
	}

	@Override
	public void SetParent(CFxLayoutItem Parent) {
		m_Parent = Parent;
	}

	@Override
	public CFxLayoutItem GetParent() {
		return m_Parent;
	}
}
