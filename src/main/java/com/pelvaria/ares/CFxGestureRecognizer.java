/*
 * Turns raw touch events into click, long press, mouse-move and pan/pinch gesture messages on the
 * application's message queue. onTouch dispatches by action and drives a state machine in
 * m_iState. One finger down is eOneTouch and a second finger gives eMultiTouch. Movement past a
 * threshold gives eDrag and starts a view gesture. A third finger can give eTouchGesture, and
 * state 5 treats a single finger as a mouse. Each first touch starts a Timer that fires a long
 * press unless a move past the threshold, a lift or a second finger stops it first. The pointer
 * position, offset and pinch angle and distance fields are shared by all these paths.
 */
package com.pelvaria.ares;

import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class CFxGestureRecognizer
{
    public static final int eNone = 0;
    public static final int eNoButton = 0;
    public static final int eNoModifier = 0;
    /**
     * Button values are separate bits; eNone, eNoButton and eNoModifier all share 0.
     */
    public static final int eLeftButton = 1;
    public static final int eRightButton = 2;
    public static final int eMiddleButton = 4;

    public static final int eMouseMove = 5 ;
    public static final int eMouseButtonDown = 2;
    public static final int eMouseButtonUp = 3;
    public static final int eMouseWheel = 31;

    public static final int eGesture = 0xC6;
    public static final int eGestureStarted = 1;
    public static final int eGestureUpdated = 2;
    public static final int eGestureEnded = 3;
    public static final int eGesturePan = 0;
    public static final int eGesturePinch = 1;

    public static final int eCtrl = 0x04000000;
    public static final int eShift = 0x02000000;


    private CFxTouchGesture m_TouchGesture;
    /**
     * While false, a third finger never enters eTouchGesture and lifting fingers never stops
     * m_TouchGesture.
     */
    private boolean m_bTouchGestureEnabled = false;

    public static final int eOneTouch = 1;
    public static final int eMultiTouch = eOneTouch + 1;
    public static final int eDrag = eMultiTouch + 1;
    /**
     * State 5 is used as a literal throughout, so it must stay distinct from these values.
     */
    public static final int eTouchGesture = 6;

    // state 5: single touch is treated as mouse input (set after a long press)
    public int m_iState = eNone;

    private Timer m_Timer;
    private TimerTask m_HoverHandler;
    /**
     * Set by SkipEvents or after a lift with three or more fingers, when touch gestures are on.
     * Later events are dropped until the next ACTION_DOWN clears it.
     */
    private boolean m_bSkipEvents = false;
    /**
     * Set when a drag ends inside a command, so the final lift does not also produce a click.
     */
    private boolean m_bIgnoreTouchUpEvent = false;

    /**
     * A value of -1 means that finger has lifted; OnMove, OnPinch and extractPinchData then do
     * nothing.
     */
    private int m_iPrimaryPointerId;
    private int m_iPinchPointerId;
    private int m_iGesturePointerId;

    public float m_iPointerX;
    public float m_iPointerY;
    /**
     * Added to the stored position so it stays continuous when the tracked finger changes after a
     * pinch.
     */
    private float m_iOffsetX;
    private float m_iOffsetY;

    public float m_Angle;
    public float m_Distance;

    private float m_iMoveSensetivity;
    private float m_iPinchSensetivity;

    CFxGestureRecognizer()
    {
        m_TouchGesture = new CFxTouchGesture();
        DisplayMetrics mt = CFxApplication.GetApplication().getResources().getDisplayMetrics();
        // 4 dp and 2 dp are converted to pixels and truncated; at density 2.0 they become 8 px and
        // 4 px.
        int iMoveDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, mt);
        int iPinchDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, mt);

        m_iMoveSensetivity = iMoveDistance;
        m_iPinchSensetivity = iPinchDistance;
    }
    public void SkipEvents()
    {
        m_bSkipEvents = true;
    }
    public boolean onTouch(MotionEvent event)
    {
        CFxDocumentActivity activeDocument = CFxApplication.GetApplication().GetActiveDocument();

        if (activeDocument == null)
            return false;

        int action = MotionEventCompat.getActionMasked(event);
        int index = MotionEventCompat.getActionIndex(event);
        int pointerId = MotionEventCompat.getPointerId(event, index);

        float x = MotionEventCompat.getX(event, index);
        float y = MotionEventCompat.getY(event, index);

        boolean bConsumed = false;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                m_bSkipEvents = false; //clear flag here, because it may be new gesture

                // State 5 outlives a new touch, so mouse mode carries on until a lift in OnUp ends
                // it.
                if( m_iState != 5 )
                    m_iState = eOneTouch;
                activeDocument.GetCommandBar().LeaveAccurateInput();
                m_iPrimaryPointerId  = pointerId;
                OnDown(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A skipped gesture ends in eNone and the lift is reported as not consumed.
                if( m_bSkipEvents )
                {
                    m_iState = eNone;
                    return false;
                }
                StopHoverTimer();
                // Only a touch that never moved past the threshold or became multi-touch is a
                // click. It is placed at the stored down position, not at the lift point.
                if(m_iState == eOneTouch)
                {
                    if (!m_bIgnoreTouchUpEvent)
                        OnClick(m_iPointerX, m_iPointerY);
                }
                else
                    OnUp(x, y);
                m_bIgnoreTouchUpEvent = false;

                if (event.getPointerCount() == 2)
                        OnMultiTouchEnd(event);

                // Offsets are cleared so the next touch starts without a carried correction.
                m_iOffsetX =  0;
                m_iOffsetY =  0;

                break;
            case MotionEvent.ACTION_MOVE:
                if( m_bSkipEvents )
                    return false;

                // In state 5 extra fingers are ignored and all movement goes through OnMove.
                if (MotionEventCompat.getPointerCount(event) != 1 && m_iState != 5)
                    OnPinch(event);
                else
                    OnMove(event);

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if( m_bSkipEvents )
                    return false;

                // The count on ACTION_POINTER_DOWN includes the new finger, so 2 means a second
                // finger just landed.
                if (event.getPointerCount() == 2)
                {
                    m_iPinchPointerId = pointerId;
                    if( m_iState != 5 )
                        OnMultiTouchBegin(event);
                }
                else if (event.getPointerCount() == 3 && m_iState == eMultiTouch )
                {
                    // A third finger starts a touch gesture only from eMultiTouch, not from eDrag,
                    // and only when touch gestures are on.
                    if(m_bTouchGestureEnabled)
                    {
                        m_iGesturePointerId = pointerId;
                        m_iState = eTouchGesture;
                    }
                }
                else if (event.getPointerCount() >= 3)
                {

                }
                break;


            case MotionEvent.ACTION_POINTER_UP:
                if( m_bSkipEvents )
                    return false;

                // The count on ACTION_POINTER_UP still includes the lifting finger, so 2 means one
                // finger stays down.
                if (event.getPointerCount() == 2)
                {
                    // These hold the pinch midpoint from extractPinchData, saved before the
                    // position is moved to the remaining finger.
                    float pointerX = m_iPointerX;
                    float pointerY = m_iPointerY;
                    OnMultiTouchEnd(event);

                    // If the primary finger lifted, the pinch finger takes over as primary.
                    if (pointerId == m_iPrimaryPointerId)
                        m_iPrimaryPointerId = m_iPinchPointerId;

                    m_iPinchPointerId = -1;


                    if (m_iPrimaryPointerId != -1)
                    {
                        index = MotionEventCompat.findPointerIndex(event, m_iPrimaryPointerId);
                        m_iPointerX =(int)MotionEventCompat.getX(event, index);
                        m_iPointerY =(int)MotionEventCompat.getY(event, index);
                        if(!activeDocument.IsInsideCommand())
                        {
                            // The offset keeps GetPointerX at the old midpoint. With the midpoint
                            // at 300 and the remaining finger at 250, the offset is 50, so the
                            // position does not jump. Inside a command it is zero, so input lands
                            // under the finger.
                            m_iOffsetX =  pointerX - m_iPointerX;
                            m_iOffsetY =  pointerY - m_iPointerY;
                        }
                        else
                        {
                            m_iOffsetX =  0;
                            m_iOffsetY =  0;
                        }
                    }
                }
                else if (event.getPointerCount() >= 3)
                {
                    // With three or more fingers, lifting the primary or pinch finger stops moves
                    // and pinches and returns false; lifting any other finger returns true.
                    if(pointerId == m_iPrimaryPointerId)
                    {
                        m_iPrimaryPointerId = -1;
                        bConsumed = false;
                    } else if(pointerId == m_iPinchPointerId)
                    {
                        m_iPinchPointerId = -1;
                        bConsumed = false;
                    }else
                        bConsumed = true;

                    if(m_bTouchGestureEnabled)
                    {
                        // Tells the gesture whether its own finger lifted, then drops events until
                        // the next ACTION_DOWN.
                        m_TouchGesture.Stop(pointerId == m_iGesturePointerId);
                        m_bSkipEvents = true;
                    }
                    return bConsumed;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private float GetPointerX()
    {
        return m_iPointerX + m_iOffsetX;
    }
    private float GetPointerY()
    {
        return m_iPointerY + m_iOffsetY;
    }
    private void OnMove(MotionEvent event)
    {
        if(m_iPrimaryPointerId == -1)
            return;

        // For ACTION_MOVE the action index is 0, so the first pointer in the event is read.
        int index = MotionEventCompat.getActionIndex(event);

        if (m_iState == eTouchGesture && m_bTouchGestureEnabled)
        {
            m_TouchGesture.Process(event, m_iGesturePointerId);
            return;
        }

        // Batches with at most one historical sample are skipped.
        if(event.getHistorySize() <= 1)
            return;

        // The offset is added to both the new point and the stored point, so dx and dy are the raw
        // finger movement.
        float x =(int) MotionEventCompat.getX(event, index) + m_iOffsetX;
        float y =(int) MotionEventCompat.getY(event, index) + m_iOffsetY;
        float dx = GetPointerX() - x;
        float dy = GetPointerY() - y;
        float d = (float)Math.sqrt(dx * dx + dy * dy);
        float lx = m_iMoveSensetivity;

        // A still touch must travel twice as far to start a drag: 16 px at density 2.0, against 8
        // px for later moves.
        if( m_iState == eOneTouch )
            lx = m_iMoveSensetivity * 2;

        if( d < lx  )
            return;

        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();

        // Stored only once the threshold is passed, so small moves add up until one step crosses
        // it.
        m_iPointerX =(int) MotionEventCompat.getX(event, index);
        m_iPointerY =(int) MotionEventCompat.getY(event, index);

        // The first large move from eOneTouch or eMultiTouch only starts the view gesture and
        // sends no delta. In state 5 it sends a mouse move; otherwise it posts a pan by new minus
        // old position at scale 1.
        if(m_iState == eOneTouch || m_iState == eMultiTouch)
        {
            m_iState = eDrag;
            StopHoverTimer();
            StartViewGesture();
        }
        else if(m_iState == 5 )
        {
            StopHoverTimer();
            mq.PostMessage(mq.new CFxMouseEvent(eMouseMove, (int)GetPointerX(), (int)GetPointerY(), eNoButton , eNoModifier, 0, 0, 0));
        }
        else
            mq.PostMessage(mq.new CFxGesturePinchEvent(eGestureUpdated, -dx, -dy, 1.0f, 0, true));
    }

    private void OnDown(float pointerX, float pointerY)
    {
        m_iPointerX = pointerX;
        m_iPointerY = pointerY;
        StartHoverTimer();
    }

    private void OnUp(float pointerX, float pointerY)
    {
        m_iPointerX = pointerX;
        m_iPointerY = pointerY;

        // A lift in state 5 becomes a click at the lift point. Every lift ends in eNone, which
        // also ends mouse mode.
        if(m_iState == 5)
        {
            OnClick(m_iPointerX, m_iPointerY );
        }
        else if(m_iState == eDrag)
        {
            StopViewGesture();
        }
        m_iState = eNone;
    }

    private void OnClick(float x , float y)
    {
        if( CFxJavaDialog.IsDialogActive() ) //ignore clicks while a dialog is active
            return;
        CFxDocumentActivity activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();
        // Outside a command a tap is a single-click event. Inside one it becomes a left button
        // down and up, and the result is set and the message loop exited.
        if(activeDocument == null || !activeDocument.IsInsideCommand())
        {
            mq.PostMessage(mq.new CFxSingleClickEvent((int)x, (int)y));
        }
        else
        {
            // If accurate input cannot be left, the tap is dropped.
            if(activeDocument.GetCommandBar().IsAccurateInput())
                if(!activeDocument.GetCommandBar().LeaveAccurateInput())
                    return;

            mq.PostMessage(mq.new CFxMouseEvent(eMouseButtonDown, (int)x, (int)y, eLeftButton, eNoModifier, 0, 0, 0));
            mq.PostMessage(mq.new CFxMouseEvent(eMouseButtonUp, (int)x, (int)y, eLeftButton, eNoModifier, 0, 0, 0));
            CFxApplication.GetApplication().GetUserIO().SetResult(5009);
            CFxApplication.GetApplication().GetMessageLoop().Exit();
            if(!CFxJNIEntryPoint.isMainSelectionSetEmpty())
                activeDocument.CheckHotGrip();
        }
    }

    /**
     * A second finger cancels the long press and ends any one-finger drag, then records the
     * starting angle, distance and midpoint.
     */
    private void OnMultiTouchBegin(MotionEvent event)
    {
        StopHoverTimer();
        if(m_iState == eDrag)
            StopViewGesture();
        m_iState = eMultiTouch;
        extractPinchData(event);
    }
    /**
     * Only a drag inside a command falls back to one-touch, with the next lift kept from clicking.
     */
    private void OnMultiTouchEnd(MotionEvent event)
    {
        CFxDocumentActivity activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        if(activeDocument != null && activeDocument.IsInsideCommand() && m_iState == eDrag)
        {
            StopViewGesture();
            m_bIgnoreTouchUpEvent = true;
            m_iState = eOneTouch;
        }
    }

    private void OnPinch(MotionEvent event)
    {
        if(m_iPrimaryPointerId == -1 || m_iPinchPointerId == -1)
            return;

        // The previous angle, distance and midpoint are saved before extractPinchData overwrites
        // them.
        float dA = m_Angle;
        float dR = m_Distance;
        float prevX = m_iPointerX;
        float prevY = m_iPointerY;

        extractPinchData(event);

        float disp = (float)Math.sqrt((m_iPointerX - prevX)*(m_iPointerX - prevX) +
                (m_iPointerY - prevY) * (m_iPointerY - prevY));

        // The angle change is wrapped into -π to π: an old angle of 6.2 and a new one of 0.1 give
        // 6.1, minus 2π is about -0.18.
        dA -= m_Angle;
        if(dA > Math.PI)
            dA -= 2 * Math.PI;
        else if(dA < -Math.PI)
            dA += 2 * Math.PI;

        // Changes below 0.01 rad in angle and below the pinch threshold in distance and midpoint
        // are ignored.
        if(Math.abs(dA) < 0.01 && Math.abs(m_Distance - dR) < m_iPinchSensetivity && disp < m_iPinchSensetivity)
            return;

        // The first change past the threshold only starts the gesture.
        if(m_iState != eDrag)
        {
            m_iState = eDrag;
            StartViewGesture();
            return;
        }

        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();
        // The scale is the new distance over the old, so 100 to 110 gives 1.1. The rotation is the
        // new angle minus the old.
        mq.PostMessage(mq.new CFxGesturePinchEvent(eGestureUpdated, m_iPointerX, m_iPointerY, m_Distance/dR, -dA));

    }

    private void extractPinchData(MotionEvent event)
    {
        if(m_iPrimaryPointerId == -1 || m_iPinchPointerId == -1)
            return;

        int index = MotionEventCompat.findPointerIndex(event, m_iPrimaryPointerId);
        int index2 = MotionEventCompat.findPointerIndex(event, m_iPinchPointerId);
        float x1 = MotionEventCompat.getX(event, index);
        float y1 = MotionEventCompat.getY(event, index);
        float x2 = MotionEventCompat.getX(event, index2);
        float y2 = MotionEventCompat.getY(event, index2);

        float dx = x2 - x1;
        float dy = y2 - y1;

        m_Distance = (float)Math.sqrt(dx * dx + dy * dy);

        // The angle is atan2 of the separation, kept in 0 to 2π. For example, dx=3 and dy=4
        // give d=5 and an angle of about 0.93.
        m_Angle = (float)Math.atan2(dy, dx);
        if(m_Angle < 0)
            m_Angle += 2 * Math.PI;

        // The midpoint is truncated to whole pixels, and the offsets are cleared because it is
        // exact.
        m_iPointerX = (int) ((x1 + x2) / 2);
        m_iPointerY = (int) ((y1 + y2) / 2);

        m_iOffsetX =  0;
        m_iOffsetY =  0;
    }


    /**
     * Sets eDrag itself, so callers get the state change along with the start message.
     */
    private void StartViewGesture()
    {
        m_iState = eDrag;
        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();
        mq.PostMessage(mq.new CFxGesturePinchEvent(eGestureStarted, GetPointerX(), GetPointerY(), 1.0f, m_Angle));
    }
    private void StopViewGesture()
    {
        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();
        mq.PostMessage(mq.new CFxGesturePinchEvent(eGestureEnded, GetPointerX(), GetPointerY(), 1.0f, m_Angle));
    }
    private void StartHoverTimer()
    {
        if( CFxJavaDialog.IsDialogActive() ) //no long press handling while a dialog is active
            return;

        // Each first touch gets its own Timer and task, and StopHoverTimer cancels them together.
        m_Timer = new Timer();
        m_HoverHandler= new TimerTask()
        {
            boolean m_bStop = false;
            public void Stop()
            {
                m_bStop = true;
            }
            @Override
            public void run()
            {
                // Runs on the Timer's own thread and hands the work to the UI thread. Setting
                // state 5 makes the following moves and lift count as mouse input.
                final TimerTask task = this;
                CFxDocumentActivity activeDocument = CFxApplication.GetApplication().GetActiveDocument();
                if(activeDocument == null)
                    return;
                activeDocument.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // A task that was stopped or replaced after it fired finds m_HoverHandler
                        // changed and does nothing.
                        if(m_HoverHandler != task)
                            return;
                        m_iState = 5;
                        m_bIgnoreTouchUpEvent = false;
                        CFxMessageQueue mq =  CFxApplication.GetApplication().GetMessageQueue();
                        // Inside both a command and a selection, a long press clicks at once;
                        // otherwise it posts a long-press event.
                        if( CFxJNIEntryPoint.IsInsideCommand() && CFxJNIEntryPoint.IsInsideSelect() )
                            OnClick( m_iPointerX, m_iPointerY );
                        else
                            mq.PostMessage(mq.new CFxLongPressEvent((int)m_iPointerX, (int)m_iPointerY));
                    }
                });
            }
        };
        // The delay is 199 ms inside a command and 399 ms otherwise.
        if(CFxApplication.GetApplication().GetActiveDocument().IsInsideCommand())
            m_Timer.schedule(m_HoverHandler, 199);
        else
            m_Timer.schedule(m_HoverHandler, 399);
    }
    /**
     * Clearing m_HoverHandler makes a task already queued on the UI thread fail its identity
     * check.
     */
    private void StopHoverTimer()
    {
        if(m_Timer != null)
        {
            m_Timer.cancel();
            m_Timer.purge();
            m_Timer = null;
            m_HoverHandler = null;
        }
    }

    /**
     * The state is written on the UI thread, where the long-press task also writes it.
     */
    private void SwitchToMouse()
    {
        final CFxDocumentActivity activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        activeDocument.runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_iState = 5;
            }
        });
    }

    /**
     * A static entry point that reaches this recognizer through the user IO object.
     */
    public static void TreatSingleTouchAsMouse()
    {
        CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().SwitchToMouse();
    }

    /**
     * While a selection is active the state is kept, so mouse mode carries on.
     */
    public void ResetState()
    {
        if( !CFxJNIEntryPoint.IsInsideSelect() )
            m_iState = eNone;
    }
}
