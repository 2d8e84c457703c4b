package com.pelvaria.ares;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

/**
 * Class CFxTouchGesture
 *
 * The three-finger touch gesture of CFxGestureRecognizer: the third finger's movement pans the
 * view. The offsets are measured from where that finger went down and reach the core as pan
 * gesture events (started, updated, ended), each with the offset before it.
 */
public class CFxTouchGesture
{
    private boolean m_bStarted;
    private float m_fStartX, m_fStartY;
    private float m_fOffsetX, m_fOffsetY;

    public CFxTouchGesture()
    {
        m_bStarted = false;
    }

    /**
     * Follows the gesture pointer of a move event. The first event starts the gesture.
     */
    public void Process(MotionEvent event, int pointerId)
    {
        int index = MotionEventCompat.findPointerIndex(event, pointerId);
        if (index < 0)
            return;

        float x = MotionEventCompat.getX(event, index);
        float y = MotionEventCompat.getY(event, index);

        CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();

        if (!m_bStarted)
        {
            m_bStarted = true;
            m_fStartX = x;
            m_fStartY = y;
            m_fOffsetX = 0;
            m_fOffsetY = 0;
            mq.PostMessage(mq.new CFxGesturePanEvent(CFxGestureRecognizer.eGestureStarted, 0, 0, 0, 0));
            return;
        }

        float lastX = m_fOffsetX;
        float lastY = m_fOffsetY;
        m_fOffsetX = x - m_fStartX;
        m_fOffsetY = y - m_fStartY;
        if (m_fOffsetX == lastX && m_fOffsetY == lastY)
            return;

        mq.PostMessage(mq.new CFxGesturePanEvent(CFxGestureRecognizer.eGestureUpdated, m_fOffsetX, m_fOffsetY, lastX, lastY));
    }

    /**
     * Ends the gesture when a finger is lifted. If it was the gesture finger itself, the pan ends
     * where it is; if another finger was lifted, the pan is taken back to its start.
     */
    public void Stop(boolean bGesturePointerUp)
    {
        if (!m_bStarted)
            return;
        m_bStarted = false;

        CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
        if (bGesturePointerUp)
            mq.PostMessage(mq.new CFxGesturePanEvent(CFxGestureRecognizer.eGestureEnded, m_fOffsetX, m_fOffsetY, m_fOffsetX, m_fOffsetY));
        else
            mq.PostMessage(mq.new CFxGesturePanEvent(CFxGestureRecognizer.eGestureEnded, 0, 0, m_fOffsetX, m_fOffsetY));
    }
}
