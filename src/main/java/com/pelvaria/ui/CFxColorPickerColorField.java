/*
 * Opens the colour picker activity for a given colour type and waits in a nested message loop
 * until the picker reports back. The static s_Caller links the running Exec to the static
 * SetResult callback, so only one pick can be pending at a time. OnFinish ends the nested loop and
 * resumes the application loop, after which Exec returns whether a colour was chosen.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.Intent;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageLoop;

public class CFxColorPickerColorField {
	
	private long m_iAddress;
	
	private boolean m_bSelected = false;
	
	private Context m_Context = CFxApplication.GetApplication().GetActiveDocument();
	
	/**
	 * -1 means no colour index chosen yet; it is also passed to the picker as its starting colour.
	 */
	private int m_iColorIndex = -1;

	private int m_iType;
	
	public native static int GetTrueColor(int iColorIndex);
	
	public void SetThis(long iAddress) {
		m_iAddress = iAddress;
	}

	public long GetThis() {
		return m_iAddress;
	}
	
	public CFxColorPickerColorField() {
		
	}
	
	public boolean Exec(int iType)
	{
		s_Caller = this;
		
		m_iType	= iType;
		m_bSelected = false;
		
		Context ctx = CFxApplication.GetApplication().GetActiveDocument();
		Intent intent = new Intent(ctx, CFxPickerColors.class);
		intent.putExtra("type", m_iType);
		intent.putExtra("color", m_iColorIndex);
		CFxDocumentActivity docActivity = (CFxDocumentActivity)ctx;
		docActivity.startActivityForResult(intent, 0);
		CFxMessageLoop mainLoop = CFxApplication.GetApplication().GetMessageLoop();
		// A new loop is started and the main loop suspended; m_bSelected is read after Suspend
		// returns.
		CFxMessageLoop messageLoop = new CFxMessageLoop();
		messageLoop.Start();
		mainLoop.Suspend();

		return m_bSelected;
	}
	
	static CFxColorPickerColorField s_Caller;
	/**
	 * SetResult
	 * @param iColorIndex result color index
	 */
	static public void SetResult(int iColorIndex)
	{
		// Any index different from the current one counts as a selection.
		if(s_Caller.m_iColorIndex != iColorIndex )
		{
			s_Caller.m_iColorIndex = iColorIndex; 
			s_Caller.m_bSelected = true;
		}
		
		// -1 is replaced by a fixed index for types 0, 1 and 2 and marked selected; other types
		// keep -1.
		if(iColorIndex == -1)
		{
			switch (s_Caller.m_iType) {
			case 0:
			{
				s_Caller.m_iColorIndex = 19;
				s_Caller.m_bSelected = true;
				break;
			}
			case 1:
			{
				s_Caller.m_iColorIndex = 1;
				s_Caller.m_bSelected = true;
				break;
			}
			case 2:
			{
				s_Caller.m_iColorIndex = 250;
				s_Caller.m_bSelected = true;
				break;
			}
			default:
				break;
			}
		}
		
		s_Caller = null;
		
	}
	
	public int GetSelectedColor()
	{
		return m_iColorIndex;
	}
	
	/**
	 * Called when the color picker has finished; exits the picker's message loop and resumes the application's.
	 */
	public static void OnFinish() 
	{
		CFxMessageLoop messageLoop = CFxApplication.GetApplication().GetMessageLoop();
		messageLoop.Exit();
		messageLoop = CFxApplication.GetApplication().GetMessageLoop();
		messageLoop.Resume();
	}
	
}
