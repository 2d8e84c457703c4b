/*
 * Connects the document's GL view and its dialogs to a blocking, prompt-driven input model. Each
 * request method sets the inside-loop flag and shows a prompt, keyword panel or dialog fragment on
 * the UI thread. It then blocks in the application message loop's Suspend until a dialog or input
 * handler calls Resume, and reads back the result code in m_iResult and the raw input string.
 * SetDocument must run first: it installs the touch listener, the gesture handlers and a timer
 * that posts a CFxOtrackCheck message every 199 ms while the flag is set. Touches go to the
 * ribbon's active tool, to a double-tap zoom, or to the gesture recognizer.
 */
package com.pelvaria.ares;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class CFxUserIO implements View.OnTouchListener
{
	CFxDocumentActivity 	m_Document		;
	/**
	 * Read by the timer thread and by onTouch; each blocking request below sets it true for as
	 * long as it waits.
	 */
	private boolean	 		m_bInsideMessageLoop	;
	/**
	 * Result code of the last request; some requests preset it, and SetResult overwrites it while
	 * the caller waits.
	 */
	private int				m_iResult				;
	private GestureDetector m_GestureDetector		;
	private Timer			m_OstrackTimer;
	private TimerTask		m_OstrackHandler;
    private CFxGestureRecognizer	m_GestureRecognizer;
    
    private CFxEsnapChooser 		m_EsnapChooser;
    
    private String 			m_Caption;
    private String 			m_CmdName;
    private String[] 		m_Keywords;
    private String[]		m_Abbriviations;
    /**
     * Text entered during a prompt, stored by SetRawUserInput and returned by MessageLoop and
     * GetString.
     */
    String 					m_sRawUserInput;
    
    private boolean m_2DMode;
	
	/**
	 * Call this before the other methods: the request methods, onTouch and RestoreState all use
	 * m_Document and the objects created here.
	 */
	void SetDocument(CFxDocumentActivity a_Document)
	{
		m_Document = a_Document;
		m_bInsideMessageLoop = false;
		m_GestureRecognizer  = new CFxGestureRecognizer();
		m_Document.GetOverallWindowGL().setOnTouchListener(this);
		
		m_OstrackTimer = new Timer();
		// Runs on the Timer's own thread, so it only posts a message to the application queue.
		m_OstrackHandler = new TimerTask()
		{
			@Override
			public void run() 
			{
				if(m_bInsideMessageLoop)
				{
					CFxMessageQueue		MessageQueue	= CFxApplication.GetApplication().GetMessageQueue();	
					MessageQueue.AddMessage(MessageQueue.new CFxOtrackCheck());
				}
			}			
		};
		m_GestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() 
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				MotionEventCompat.getActionIndex(e);
				// A double tap while no dialog is active runs a zoom-to-fit command on the active
				// document and consumes the event.
				CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand("'._ZOOM\n_FIT\n");
				return true;
			}			
		});
	
		// The first run is immediate, then one every 199 ms; ticks outside a request post nothing.
		m_OstrackTimer.scheduleAtFixedRate(m_OstrackHandler, 0, 199);	
		
		m_EsnapChooser = new CFxEsnapChooser(a_Document);
		m_2DMode = true;
	}
	
	/**
	 * Keys must match those read in RestoreState; m_iResult and m_2DMode are not saved.
	 */
	void SaveState(Bundle bundle)
	{
		bundle.putBoolean("inside_loop", m_bInsideMessageLoop);
		bundle.putString("caption", m_Caption);
		bundle.putString("cmd_name", m_CmdName);
		bundle.putStringArray("keywords", m_Keywords);
		bundle.putStringArray("abbriviations", m_Abbriviations);
		bundle.putString("raw_input", m_sRawUserInput);
	}
	
	/**
	 * Needs SetDocument to have run, because redrawing the prompt uses m_Document.
	 */
	void RestoreState(Bundle bundle)
	{
		m_bInsideMessageLoop = bundle.getBoolean("inside_loop");
		m_Caption = bundle.getString("caption");
		m_CmdName = bundle.getString("cmd_name");
		m_Keywords = bundle.getStringArray("keywords");
		m_Abbriviations  = bundle.getStringArray("abbriviations");
		m_sRawUserInput  = bundle.getString("raw_input");
		
		// Only a prompt that was open when the state was saved is redrawn. The caption and keyword
		// array may be null when a dialog rather than a prompt was open, and are then skipped.
		if(m_bInsideMessageLoop) {
		
			if (m_Caption != null && !m_Caption.isEmpty()) {
				m_Document.GetCommandBar().SetVisible(true);
				m_Document.GetCommandBar().SetPrompt(m_Caption);
			}

			if (m_Keywords != null && m_Keywords.length > 0) {
		    	HorizontalScrollView cKeywordsPanel = (HorizontalScrollView)m_Document.findViewById(R.id.keywords_panel);
		    	CFxKeywordLayout     cKeyWordsView  = (CFxKeywordLayout)    m_Document.findViewById(R.id.keywordsPad); 
	     	    cKeywordsPanel.setVisibility(View.VISIBLE);
	     	    cKeyWordsView.setKeywords(m_Keywords, m_Abbriviations);
			}
		}
	}

	public void SetResult(int a_Result)
	{
		m_iResult = a_Result;
	}
	
	/**
	 * Any earlier fragment with the same tag is removed in the same transaction, so one dialog per
	 * tag is shown. Suspend blocks this thread until the dialog resumes the loop, or returns at once
	 * when the dialog cannot be shown; only then is its result read.
	 */
	private String showGetValueDialog(final CFxGetValueDialog dialog, final String whichMethod)
	{
		// Set before the dialog is posted so the timer posts its check messages while the caller
		// waits.
		SetInsideMessageLoop(true);
		m_Document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				FragmentTransaction ft = m_Document.getFragmentManager().beginTransaction();
				Fragment prev = m_Document.getFragmentManager().findFragmentByTag(whichMethod);
				if (prev != null)
				{
					ft.remove(prev);
				}   

				ft.addToBackStack(null);	
				try {
					dialog.show(ft, whichMethod);
				} catch (IllegalStateException e) {
					// The state is saved: nothing is shown, so the wait ends at once.
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}
		});
		CFxApplication.GetApplication().GetMessageLoop().Suspend();
		String sValue = dialog.GetResult();
		SetInsideMessageLoop(false);
		return sValue;
	}
	
	/**
	 * Blocks until the application message loop is resumed. results needs one slot, and dfPoint
	 * needs three when bReturnHomogenious is true. keywords must be non-null whenever sPrompt is
	 * non-empty and new user input is disabled, because its length is read.
	 */
	public String MessageLoop(final boolean bReturnHomogenious, String sPrompt, String cmd, final String[] keywords, final String[] abbrs, int[]results, double[] dfPoint)
	{
		SetInsideMessageLoop(true);
	    // The caption and keyword panel are set up only when new user input is disabled; otherwise
	    // only the wait below runs, and m_sRawUserInput keeps its earlier value.
	    if(!CFxCommandBar.IsNewUserInputEnabled()){
	       m_sRawUserInput = "";
	       // Known tags and entities are removed or replaced, then Html.fromHtml drops any
	       // remaining markup, so "<b>Pick point</b><br>" becomes the caption "Pick point".
	       m_Caption =  Html.fromHtml(sPrompt.replace("<br>", "").replace("\n","").replace("<b>", "").replace("</b>","").replace("&raquo;","").replace("&amp;","&").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;"," ")).toString();
	       m_CmdName = cmd;
	       m_Keywords = keywords;
	       m_Abbriviations = abbrs;
	       // The esnap chooser is shown only when a point is requested.
	       m_EsnapChooser.SetVisible(bReturnHomogenious);
	       
	       if(!sPrompt.isEmpty())
	        {
				m_Document.GetCommandBar().SetVisible(true);
		        // Posted to the UI thread; it reads m_Caption, so the caption is assigned before
		        // posting.
		        m_Document.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_Document.GetCommandBar().SetPrompt(m_Caption);
						// Text entry is switched on only when no point is requested; the argument
						// is true when there are no keywords.
						if(!bReturnHomogenious)
							m_Document.GetCommandBar().EnterStringMode(keywords.length==0);
					}
				});	
		        
		        // Preset before the wait: if nothing calls SetResult during it, the code below
		        // sees 5000.
		        m_iResult =  5000;
	    	    m_Document.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (keywords.length > 0)
				        {
				     	    HorizontalScrollView cKeywordsPanel = (HorizontalScrollView)m_Document.findViewById(R.id.keywords_panel);
				     	    CFxKeywordLayout     cKeyWordsView  = (CFxKeywordLayout)    m_Document.findViewById(R.id.keywordsPad); 
				     	    cKeywordsPanel.setVisibility(View.VISIBLE);
				     	    cKeyWordsView.setKeywords(keywords, abbrs);
				        } 
	  			
					}						
				});
		    }
	    }
	    m_Document.OnMessageLoopStarted(sPrompt);
		CFxMessageLoop MessageLoop = CFxApplication.GetApplication().GetMessageLoop();
		
		// A separate loop is asked for a final point and started before the application loop
		// suspends; GetFinalPoint is read after the wait.
		CFxMessageLoop pointLoop = new CFxMessageLoop();
		pointLoop.RequestFinalPoint();
		pointLoop.Start();
		
		MessageLoop.Suspend();	    
		m_Document.OnMessageLoopEnded();
	    
	    m_GestureRecognizer.ResetState();

	   // Example: a result left at 5000 with bReturnHomogenious true gives results[0] = 5009 and
	   // fills dfPoint from the final point; with it false, 5000 is returned and dfPoint is
	   // untouched.
	   if((m_iResult == 5000 || m_iResult == 5009) && bReturnHomogenious)
	   {
		   m_iResult =  5009;
		   double [] wcs_point = pointLoop.GetFinalPoint();
		   dfPoint[0] = wcs_point[0];
		   dfPoint[1] = wcs_point[1];
		   dfPoint[2] = wcs_point[2]; 
	   }
	   
	   results[0] = m_iResult;    	
	   
	    // Mirrors the setup condition, so the bar and keyword panel are hidden only on the path
	    // that showed them.
	    if ((!CFxCommandBar.IsNewUserInputEnabled()) && (!sPrompt.isEmpty())) {
			m_Document.GetCommandBar().SetVisible(false);

			m_Document.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HorizontalScrollView cKeywordsPanel = (HorizontalScrollView) m_Document
							.findViewById(R.id.keywords_panel);
					cKeywordsPanel.setVisibility(View.INVISIBLE);

				}
			});
		}
	   
		// Prompt state is cleared so that a SaveState after this call restores no stale prompt;
		// m_Abbriviations is left as is.
		m_Caption = "";
		m_CmdName = "";
		m_Keywords = new String[0];
		SetInsideMessageLoop(false);
	    return m_sRawUserInput;
	}
	
	/**
	 * Order matters. When no request or dialog is running, an active ribbon tool takes the touch
	 * and the event is left unconsumed. Otherwise the double-tap detector sees it first unless a
	 * dialog is open, a dialog that disables view operations blocks the rest, and anything left
	 * goes to the gesture recognizer.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) 
	{	
		if(m_Document.GetRibbonBar().getActiveTool() != null && !m_bInsideMessageLoop && !CFxJavaDialog.IsDialogActive())
		{
	    	m_Document.GetRibbonBar().getActiveTool().performClick();
	    	return false;
		}				
		
		if( ! CFxJavaDialog.IsDialogActive())
		{
			// Returns true when the detector's listener handles the event, such as a double tap.
			if(m_GestureDetector.onTouchEvent(motionEvent))
				return true;
		}

		if(CFxJavaDialog.IsDialogActive() && !CFxJavaDialog.GetActiveDialog().IsViewOperationEnabled())
			return false;	
		
		return m_GestureRecognizer.onTouch(motionEvent);
	}
	
	/**
	 * Same blocking pattern as showGetValueDialog, but the fragment comes from the active
	 * document's manager. The result stays -5002 unless the dialog calls SetResult during the
	 * wait, and the return value is whatever SetRawUserInput last stored.
	 */
	public String GetString(String title,String initial,int[] result,int buttons)
	{
		SetInsideMessageLoop(true);
		final CFxGetStringDialog dialog = new CFxGetStringDialog(title, initial, buttons);
		m_iResult = -5002;
		m_Document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
				FragmentTransaction ft = doc.getFragmentManager().beginTransaction();
				Fragment prev           = doc.getFragmentManager().findFragmentByTag("getstring");
				if (prev != null) 
				{
		            	ft.remove(prev);
		        }	   
					
				ft.addToBackStack(null);	    
				try {
					dialog.show(ft, "getstring");
				} catch (IllegalStateException e) {
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}						
		});	
		CFxApplication.GetApplication().GetMessageLoop().Suspend();
		
		result[0] = m_iResult;
		SetInsideMessageLoop(false);
		return GetRawUserInput();
	}
	
	
	/**
	 * Shows the voice note dialog prefilled with data and text, and blocks until it resumes the
	 * loop; nothing is read back.
	 */
	public void SetVoicenote(byte[] data, String voicenoteText) {
		SetInsideMessageLoop(true);
		final CFxVoiceNoteDialog dialog = new CFxVoiceNoteDialog();
		dialog.setByteVoicedata(data);
		dialog.setVoicenoteText(voicenoteText);
		m_Document.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
				FragmentTransaction ft = doc.getFragmentManager().beginTransaction();
				Fragment prev = doc.getFragmentManager().findFragmentByTag("getvoicenote");
				if (prev != null) {
					ft.remove(prev);
				}

				ft.addToBackStack(null);
				try {
					dialog.show(ft, "getvoicenote");
				} catch (IllegalStateException e) {
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}
		});
		CFxApplication.GetApplication().GetMessageLoop().Suspend();
		SetInsideMessageLoop(false);
	}
	
	/**
	 * m_iResult is not preset here, so result[0] gets 5100 or -5002 from the dialog's OK or Exit
	 * button, or keeps the earlier value when the dialog could not be shown. voicenoteText needs
	 * one slot.
	 */
	public byte[] GetVoicenote(int[] result, String[] voicenoteText) {
		SetInsideMessageLoop(true);
		final CFxVoiceNoteDialog dialog = new CFxVoiceNoteDialog();
		m_Document.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
				FragmentTransaction ft = doc.getFragmentManager().beginTransaction();
				Fragment prev = doc.getFragmentManager().findFragmentByTag("getvoicenote");
				if (prev != null) {
					ft.remove(prev);
				}

				ft.addToBackStack(null);
				try {
					dialog.show(ft, "getvoicenote");
				} catch (IllegalStateException e) {
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}
		});
		CFxApplication.GetApplication().GetMessageLoop().Suspend();
		
		// Read after the wait: the dialog's OK handler finishes any recording into this array
		// before resuming.
		byte[] voicenote = dialog.getByteVoicedata();
		SetInsideMessageLoop(false);
		result[0] = m_iResult;
		voicenoteText[0] = dialog.getVoicenoteText();
		return voicenote;
	}
	
	public void SetRawUserInput(String sInput)
	{
		m_sRawUserInput = sInput;	
	}
	
	public String GetRawUserInput()
	{
		return m_sRawUserInput;
	}
	
	public boolean IsInsideMessageLoop()
	{
		return m_bInsideMessageLoop;
	}
	
	/**
	 * Clearing the flag also hides the command bar keyboard, so each request ends with the
	 * keyboard hidden.
	 */
	public void SetInsideMessageLoop(boolean a_Value)
	{
		m_bInsideMessageLoop = a_Value;
		if(!m_bInsideMessageLoop)
			m_Document.GetCommandBar().HideKeyboard();
	}
	
	public CFxGestureRecognizer GetGetsureDetector()
	{
		return m_GestureRecognizer;
	}

	/**
	 * The parameter is stored in m_2DMode and passed to native code unchanged; GetTouchMode reads
	 * the mode back from native code, not from the field.
	 */
	public void SetTouchMode(boolean b3DMode) 
	{
		m_2DMode = b3DMode;
		CFxJNIEntryPoint.SetTouchMode(m_2DMode);
	}
	
	public boolean GetTouchMode() 
	{
		return CFxJNIEntryPoint.GetTouchMode();
	}
}
