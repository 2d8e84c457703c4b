/*
 * Runs an Android Looper on its own thread that processes the application's event queue one event
 * per message, and lets other threads block on it. run pushes this loop onto the application's
 * loop stack and loops until Exit sends message 1, which pops the stack; afterwards it resumes
 * whichever loop is then current. Suspend and Resume count nested pauses under a shared lock, and
 * the idle handler runs posted expressions or posted events whenever the queue empties.
 */
package com.pelvaria.ares;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.concurrent.atomic.AtomicInteger;

public class CFxMessageLoop extends Thread implements MessageQueue.IdleHandler
{
	private Looper m_Looper;
	private boolean m_bApplicationLoop;
	/**
	 * Three values filled by JNI when the loop exits after RequestFinalPoint; GetFinalPoint
	 * returns this same array, not a copy.
	 */
	private double[] m_FinalPoint = {0, 0, 0};
	private Object m_LockObject;

	private Handler m_MessageHandler;
	/**
	 * Suspend/Resume nesting count; Suspend waits only when the count was not above zero.
	 */
	private AtomicInteger m_iPaused;
	private boolean m_bRequestFinalPoint;
	public CFxEvent m_CurrentEvent;

	public CFxMessageLoop()
	{
		m_bApplicationLoop = false;
		m_LockObject = new Object();
		m_MessageHandler = null;
		m_iPaused = new AtomicInteger(0);
		m_bRequestFinalPoint = false;
		m_CurrentEvent = null;
	}

	public CFxMessageLoop(boolean isApplicationLoop)
	{
		m_bApplicationLoop = isApplicationLoop;
		m_LockObject = new Object();
		m_MessageHandler = null;
		m_iPaused = new AtomicInteger(0);
		m_bRequestFinalPoint = false;
		m_CurrentEvent = null;
	}

	void RequestFinalPoint()
	{
		m_bRequestFinalPoint = true;
	}

	public Handler GetHandler()
	{
		return m_MessageHandler;
	}

	public void Start()
	{
		start();
	}

	@Override
	public void run()
	{
		Looper.prepare();
		m_Looper = Looper.myLooper();
		Looper.myQueue().addIdleHandler(this);

		m_MessageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 0: process the next queued event, 1: leave this loop
				if(msg.what == 0)
				{
					CFxEvent pEvent = CFxApplication.GetApplication().GetMessageQueue().GetMessage();
					if(pEvent != null)
					{
						m_CurrentEvent = pEvent;
						pEvent.Process();
						// m_CurrentEvent is non-null only while an event is being processed, and
						// each event is followed by a check of common UI changes.
						CFxApplication.GetApplication().ValidateCommonUIChanges();
						m_CurrentEvent = null;
					}
				}
				else if(msg.what == 1)
				{
					CFxApplication.GetApplication().PopMessageLoop();
					if(m_bRequestFinalPoint)
						CFxJNIEntryPoint.GetFinalPoint(m_FinalPoint);
					CFxMessageLoop.this.m_Looper.quit();
				}
				else
					super.handleMessage(msg);
			}

			@Override
			public void dispatchMessage(Message msg)
			{
				super.dispatchMessage(msg);
			}
		};
		CFxMessageLoop oMessageLoop = CFxApplication.GetApplication().GetMessageLoop();
		CFxApplication.GetApplication().PushMessageLoop(this);
		if(!m_bApplicationLoop)
			CFxApplication.GetApplication().GetMessageQueue().OnStartMessageLoop();
		Looper.loop();
		if(!m_bApplicationLoop)
			CFxApplication.GetApplication().GetMessageQueue().OnEndMessageLoop();
		// The loop current after PopMessageLoop is resumed, releasing a thread blocked in its
		// Suspend.
		oMessageLoop = CFxApplication.GetApplication().GetMessageLoop();
		if(oMessageLoop != null)
			oMessageLoop.Resume();
	}

	@Override
	public boolean queueIdle()
	{
		CFxDocumentActivity pActive = CFxApplication.GetApplication().GetActiveDocument();
		if(pActive != null)
		{
			String sExpression = CFxApplication.GetApplication().GetPostedExpression();
			if(sExpression != null)
			{
				pActive.ExecuteCommand(sExpression);
				// Returning true keeps this idle handler registered; a posted expression takes
				// priority over posted events.
				return true;
			}
			else
				CFxJNIEntryPoint.ProcessPostedEvents();
		}
		return true;
	}

	public double[] GetFinalPoint()
	{
		return m_FinalPoint;
	}

	public void Exit()
	{
		// The application loop never quits; for other loops m_MessageHandler exists only after run
		// has created it, so Exit needs a started loop.
		if(m_bApplicationLoop)
			return;
		m_MessageHandler.sendEmptyMessage(1);
	}

	public void Suspend()
	{
		// The count changes under the lock, so a Resume can't notify between the count and the wait.
		synchronized(m_LockObject)
		{
			if(m_iPaused.getAndIncrement() > 0)
				return;
			try
			{
				m_LockObject.wait();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void Resume()
	{
		synchronized(m_LockObject)
		{
			if(m_iPaused.decrementAndGet() > 0)
				return;
			m_LockObject.notifyAll();
		}
	}
}
