/*
 * Decides during regeneration whether pending input should abort it. When the message loop's
 * current event is a mouse move (type 5), Check reports true if the message queue still counts
 * mouse-move events. Otherwise it reports true if SetEvent has run since the last Reset. The
 * static helpers work through the active document's controller and report no abort when no
 * document is active.
 */
package com.pelvaria.ares;

public class CFxRegenAbortController {
	
	/**
	 * Both fields are read from the application when the controller is constructed, not when it is
	 * checked.
	 */
	private CFxGestureRecognizer m_GestureDetector = CFxApplication.GetApplication().GetUserIO().GetGetsureDetector();
	private CFxMessageQueue m_MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
	private int m_iX = -1;
	private int m_iY = -1;
	private float m_Angle = 0.0f;
	private float m_Distance = 0.0f;
	private int m_Events = 0;

	public CFxRegenAbortController(){}
	
	public boolean Check(){
    	CFxMessageLoop message_loop = CFxApplication.GetApplication().GetMessageLoop();

    	boolean is_mouse_event = false;
    	if(message_loop.m_CurrentEvent instanceof CFxMessageQueue.CFxMouseEvent){
    		// type 5 is a mouse move
    		is_mouse_event = (((CFxMessageQueue.CFxMouseEvent)message_loop.m_CurrentEvent).m_Type == 5);
    	}
    	
    	if(is_mouse_event)
    		return (m_MessageQueue.m_iMouseMoveEventCount > 0) ? true : false;
    	else
    		return (m_Events != 0 ? true : false);
	}
	
	public void Reset(){
		m_Events = 0;
	}
	
	public void SetEvent(){
		// The flag only records that an event arrived. Repeated calls leave it at 1 until Reset
		// clears it.
		m_Events = 1;
	}
	
	static boolean CheckEvents(){
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return false;
        
        return document.GetRegetAbortController().Check();
	}
	
	static void ResetEvents(){
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return;
        
        document.GetRegetAbortController().Reset();
	}
}
