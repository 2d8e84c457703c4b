/*
 * Provides a Switch with custom track and thumb images whose checked state is mirrored in an
 * atomic flag, so other threads can read and set it. SetChecked, SetText and SetTextSize apply
 * their changes on the active document's UI thread. SetChecked wraps setChecked in a blocking
 * counter, so the resulting onCheckedChanged updates the flag but posts nothing. User toggles post
 * the native onToggled call with the stored address through the message queue. Sizing follows the
 * layout-item contract with a 46 dip default height; the switch has no children and Validate only
 * marks it valid.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxSwitchButton extends Switch implements
		CompoundButton.OnCheckedChangeListener, CFxLayoutItem
{
	CFxPreferableSizeHandler m_PreferableSize;

	private long m_iAddress;

	/**
	 * Shared by all instances: the 46 dip default height in pixels, computed lazily and reset to 0
	 * by every init so that the next GetCalculatedHeight recomputes it.
	 */
	static int s_Height;
	/**
	 * Shared 10 dip spacing in pixels, computed on the first SetText.
	 */
	static int dip10;

	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);

	public CFxSwitchButton()
	{
		super(CFxApplication.GetApplication());
		init();
	}

	public CFxSwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public CFxSwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CFxSwitchButton(Context context)
	{
		super(context);
		init();
	}

	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	public long GetThis()
	{
		return m_iAddress;
	}

	/**
	 * Registers this object as its own checked-change listener so that both user and programmatic
	 * toggles reach onCheckedChanged; the on and off labels are emptied and the minimum width is
	 * zeroed so only the track and thumb images show.
	 */
	void init()
	{
		m_PreferableSize = new CFxPreferableSizeHandler();
		setOnCheckedChangeListener(this);
		m_bChecked.set(false);

		setTrackResource(R.drawable.switch_track);
		setThumbResource(R.drawable.switch_thumb);
		setTextOff("");
		setTextOn("");
		setTextColor(0xffffffff);

		setTextSize(13);
		setSwitchMinWidth(0);
		m_iBlockSignals.set(0);
		s_Height = 0;
	}

	/**
	 * Returns the checked state of the button
	 * 
	 * @return true if the button is checked, false otherwise
	 */
	public boolean IsChecked()
	{
		return m_bChecked.get();
	}

	/**
	 * The flag is compared and set on the caller's thread before the UI work is posted, so a
	 * repeated value is dropped at once and IsChecked reports the new state before the view
	 * changes.
	 */
	void SetChecked(final boolean checked)
	{
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();

		if ( m_bChecked.get() == checked )
			return;

		m_bChecked.set(checked);

		Runnable action = new Runnable()
		{
			public void run()
			{
				m_iBlockSignals.incrementAndGet();
				CFxSwitchButton.this.setChecked(checked);
				m_iBlockSignals.decrementAndGet();
			}
		};

		doc.runOnUiThread(action);
	}

	void SetText(final String text)
	{
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            public void run()
            {
                CFxSwitchButton.this.setText(text);
				// Spacing between label and switch appears only when there is a label: "" gives 0,
				// and any non-empty text gives 10 dip.
				if( dip10 == 0 )
				{
					dip10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, CFxApplication.GetApplication().getResources().getDisplayMetrics());
				}
				CFxSwitchButton.this.setSwitchPadding(text.length() > 0 ? dip10 : 0);
            }
        });
	}

	public void SetTextSize(final float size)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
		{
			public void run()
			{
				CFxSwitchButton.this.setTextSize(size);
			}
		});

	}

	/**
	 * The flag is updated even for blocked, programmatic changes, so it always matches the view;
	 * bIsChecked is captured for the posted native call.
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, final boolean bIsChecked)
	{
		m_bChecked.set(bIsChecked);
		if ( m_iBlockSignals.get() != 0 )
			return;

		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		final CFxSwitchButton rThis = this;

		messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable()
		{
			public void run()
			{
				rThis.onToggled(rThis.m_iAddress, bIsChecked);
			}
		}));
	}

	@Override
	public int getCompoundPaddingLeft()
	{
		int left = super.getCompoundPaddingLeft();
		// Below API 17 the left compound padding is a fixed 50 px; otherwise the framework value
		// is used.
		return ( Build.VERSION.SDK_INT < 17) ? 50 : left;
	}

	public void SetPreferableSize(int w, int h)
	{
		m_PreferableSize.SetDipWidth(w);
		m_PreferableSize.SetDipHeight(h);
	}

	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}

	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}

	public int GetCalculatedWidth()
	{
		if (m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		else
			return LayoutParams.MATCH_PARENT;
	}

	/**
	 * Without a set height it returns 46 dip, for example 138 px at density 3.0.
	 */
	public int GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		else
		{
			if( s_Height == 0 )
				s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, CFxApplication.GetApplication().getResources().getDisplayMetrics());
			return s_Height;
		}
	}

	public void Validate()
	{
		m_Valid.set(true);
	}

	/*
	** CFxLayoutItem interface
	*/
	public boolean IsWidthExpanding()
	{
		return false;
	}

	public boolean IsHeightExpanding()
	{
		return false;
	}

	/**
	 * A leaf item returns null rather than an empty vector.
	 */
	public Vector<CFxLayoutItem> GetChildren()
	{
		return null;
	}

	float m_Weight = 0.0f;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_bChecked = new AtomicBoolean(false);
	AtomicBoolean m_Valid = new AtomicBoolean(true);

	public void SetWeight(float w)
	{
		m_Weight = w;
	}

	public float GetWeight()
	{
		return m_Weight;
	}

	public void SetVisible(boolean v)
	{
		m_bVisibility.set(v);
	}

	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	public void SetParent(CFxLayoutItem parent)
	{
		m_Parent = parent;
	}

	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	public boolean IsValid()
	{
		return m_Valid.get();
	}

	public void Invalidate()
	{
		m_Valid.set(false);
	}

	private native void onToggled(long iAddress, boolean bIsChecked);
}
