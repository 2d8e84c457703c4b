/*
 * A CheckBox-based switch that stores a native address and registers itself as its own
 * checked-change listener in each constructor. The static SetChecked updates a CFxSwitchButton's
 * flag and sets it on the UI thread without a blocking counter.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;

public class CFxSwitchButton_old extends CFxCheckBox
{
	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	public long GetThis()
	{
		return m_iAddress;
	}
	
	public CFxSwitchButton_old(Context context)
	{
		super(context);
		this.setOnCheckedChangeListener(this);
	}
	public CFxSwitchButton_old(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setOnCheckedChangeListener(this);		
	}
	public CFxSwitchButton_old(Context context,AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setOnCheckedChangeListener(this);
	}

	private long m_iAddress;

	static void SetChecked(final CFxSwitchButton checkBox, final boolean checked)
	{
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();

		if ( checkBox.m_bChecked.get() == checked )
			return;
		
		checkBox.m_bChecked.set(checked);

		Runnable action = new Runnable() 
		{
			public void run()
			{
				checkBox.setChecked(checked);
			}
		};
		
		doc.runOnUiThread(action);
	}
	
	/**
	 * Mirrors the new state into m_bChecked, then posts a CFxRunnableEvent whose runnable body is
	 * empty.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean bIsChecked)
	{
		m_bChecked.set(bIsChecked);
		
		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		messageQueue.PostMessage(messageQueue.new CFxRunnableEvent(new Runnable() 
		{
			public void run()
			{
			}
		}));
	}
}
