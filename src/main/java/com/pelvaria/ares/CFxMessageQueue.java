/*
 * A thread-shared FIFO of CFxEvent objects, plus the event kinds that run on it: each event's
 * Process forwards input, gestures, resizes, commands or a Runnable to CFxJNIEntryPoint or to the
 * active document's GL window. PostMessage enqueues through AddMessage, which counts queued
 * repaint (CFxRegenEvent) and mouse-move events, may ask for a follow-up CFxRegenEvent, and
 * notifies the message loop's handler. GetMessage polls one event and decrements the matching
 * counter; OnStartMessageLoop and OnEndMessageLoop drain the queue this way. Every queue access
 * and counter update locks on m_Events. The counters let a CFxRegenEvent skip redrawing while a
 * later one is still queued.
 */
package com.pelvaria.ares;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class CFxMessageQueue {
    /**
     * LinkedBlockingQueue is thread-safe for single operations, but each offer or poll here must
     * change a counter in the same step. Every method therefore also synchronizes on this object.
     */
    private final Queue<CFxEvent> m_Events;
    /**
     * Number of CFxRegenEvent objects still queued. AddMessage increments it and GetMessage
     * decrements it. It is reset to 0 at command start or end, and when a drain finds the queue
     * empty.
     */
    private int m_iPaintEventCount;
    /**
     * Number of queued mouse events of type 5, kept the same way as m_iPaintEventCount.
     */
    public int m_iMouseMoveEventCount;

    /**
     * Coordinates of the last mouse move queued. AddMessage compares the next move against them.
     */
    private int m_iPreviousX, m_iPreviousY;

    /**
     * Removes every queued event that is not a CFxWorkingThreadAction or a subclass of it. Removal
     * goes through the iterator so iteration stays valid. Counters are not adjusted here, so
     * callers must reset them afterwards.
     */
    private void clearNonDownloadEvents(){
        synchronized(m_Events) {
            Iterator i = m_Events.iterator();
            while(i.hasNext()){
                CFxEvent e = (CFxEvent)i.next();
                if(!(e instanceof CFxWorkingThreadAction)){
                    i.remove();
                }
            }
        }
    }

    /**
     * Removed regen and move events will never pass through GetMessage, so the counters are zeroed
     * here. The working-thread actions that remain were never counted, so zero stays correct.
     * Locking m_Events again inside clearNonDownloadEvents works because Java monitors are
     * reentrant.
     */
    public void OnCommandStarted(){
        synchronized(m_Events) {
        clearNonDownloadEvents();
        m_iPaintEventCount = 0;
        m_iMouseMoveEventCount = 0;
        }
    }

    /**
     * Does the same cleanup as OnCommandStarted, at the end of a command.
     */
    public void OnCommandEnded(){
        synchronized(m_Events) {
        clearNonDownloadEvents();
        m_iPaintEventCount = 0;
        m_iMouseMoveEventCount = 0;
        }
    }

    /**
     * Processes events on the calling thread until a poll returns null; events posted during
     * Process are handled in the same loop. The counters are zeroed only if the queue is still
     * empty under the lock, so an event posted after the null poll keeps its count.
     */
    public void OnStartMessageLoop(){
        while(true){
            CFxEvent evt = GetMessage();
            if(evt==null){
                synchronized(m_Events) {
                    if(m_Events.isEmpty()){
                        m_iPaintEventCount = 0;
                        m_iMouseMoveEventCount = 0;
                    }
                }
                return;
            }
            evt.Process();
        }
    }

    /**
     * Drains the queue like OnStartMessageLoop, then queues one CFxRegenEvent so a redraw follows
     * the loop. AddMessage is used directly so that no second regen is stacked on top of it.
     */
    public void OnEndMessageLoop(){
        while(true){
            CFxEvent evt = GetMessage();
            if(evt==null){
                synchronized(m_Events) {
                    if(m_Events.isEmpty()){
                        m_iPaintEventCount = 0;
                        m_iMouseMoveEventCount = 0;
                    }
                }
                AddMessage(new CFxRegenEvent());
                return;
            }
            evt.Process();
        }
    }

    public int GetPostedPaintEventCount(){
        return m_iPaintEventCount;
    }

    public int GetPostedMoveMoveEventCount(){
        return m_iMouseMoveEventCount;
    }

    /**
     * Runnable events, including working-thread actions, never get a follow-up regen, even though
     * AddMessage returns true for them. Posting a CFxRegenEvent queues two, raising the paint
     * count by 2. The first one processed then sees a count of 1 and skips drawing; the second
     * sees 0 and redraws.
     */
    public void PostMessage(CFxEvent evt){
        boolean bAddRegenEvent = AddMessage(evt);
        if(evt instanceof CFxRunnableEvent)
            return;

        if(bAddRegenEvent)
            AddMessage(new CFxRegenEvent());
    }

    /**
     * Queues evt and returns whether PostMessage should add a regen after it. The result is false
     * only for a mouse move that jumps more than 10 on either axis while other moves are pending.
     * Example: the previous move was at (100,100) and one move is pending; a move to (105,108)
     * returns true, and a move to (130,100) returns false. Either way the new point becomes the
     * previous position and the move count rises.
     */
    protected boolean AddMessage(CFxEvent evt){
        boolean bAddRegenEvent = false;

        synchronized(m_Events) {
            m_Events.offer(evt);

        if(evt instanceof CFxRegenEvent){
            bAddRegenEvent = true;
            m_iPaintEventCount ++;
        }
        else if(evt instanceof  CFxMouseEvent){
            CFxMouseEvent mevt = (CFxMouseEvent)evt;
            // type 5 is a mouse move
            if(mevt.m_Type== 5){
                if(m_iMouseMoveEventCount<=0 || (Math.abs(m_iPreviousX-mevt.m_iX)<=10 && Math.abs(m_iPreviousY-mevt.m_iY)<=10))
                    bAddRegenEvent = true;
                m_iPreviousX = mevt.m_iX;
                m_iPreviousY = mevt.m_iY;
                m_iMouseMoveEventCount ++;
            }
            else{
                bAddRegenEvent = true;
            }
        }
        else{
            bAddRegenEvent = true;
        }
        }

        // Sends an empty message 0 to the message loop's handler for every event, after the lock
        // is released.
        CFxApplication.GetApplication().GetMessageLoop().GetHandler().sendEmptyMessage(0);

        return  bAddRegenEvent;

    }

    public boolean IsEmpty(){
        synchronized(m_Events) {
            return m_Events.isEmpty();
        }
    }

    /**
     * poll does not block, so this returns null on an empty queue. The decrement keeps each
     * counter equal to the number of matching events still queued.
     */
    public CFxEvent GetMessage(){
        CFxEvent evt = null;
        synchronized(m_Events){
            evt = m_Events.poll();
        if(evt!=null) {
            if(evt instanceof CFxRegenEvent)
                m_iPaintEventCount --;
            else if(evt instanceof CFxMouseEvent){
                CFxMouseEvent mevt = (CFxMouseEvent)evt;
                if(mevt.m_Type== 5)
                    m_iMouseMoveEventCount --;
            }
        }
        }

        return evt;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing CFxMessageQueue. The outer
     * class reads m_Type and the private m_iX and m_iY. Process does nothing when there is no
     * active document.
     */
    public class CFxMouseEvent extends CFxEvent{
        public int m_Type;
        private int m_iX;
        private int m_iY;
        private int m_iMouseButton;
        private int m_iModifier;
        private int m_iDistanceX;
        private int m_iDistanceY;
        private double m_dScaleFactor;

        CFxMouseEvent(int type, int x, int y, int iMouseButton, int iModifier, int iDistanceX, int iDistanceY, double scaleFactor){
            m_Type = type;
            m_iX = x;
            m_iY = y;
            m_iMouseButton = iMouseButton;
            m_iModifier = iModifier;
            m_iDistanceX = iDistanceX;
            m_iDistanceY = iDistanceY;
            m_dScaleFactor = scaleFactor;

            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            // Only moves call SetEvent on the regen abort controller, and this happens at
            // construction, before the event is queued.
            if(activity!=null && type == 5)
                activity.GetRegetAbortController().SetEvent();
        }

        @Override
        public void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            CFxJNIEntryPoint.OnMouseEvent(m_Type, m_iX, m_iY, m_iMouseButton, m_iModifier, m_iDistanceX, m_iDistanceY, m_dScaleFactor);
        }
    }

    /**
     * Every pan event, whatever its state, calls SetEvent on the active document's abort
     * controller when it is created.
     */
    public class CFxGesturePanEvent extends CFxEvent{
        public int m_iState;
        public float m_fOffsetX, m_fOffsetY;
        public float m_fLastOffsetX, m_fLastOffsetY;

        public CFxGesturePanEvent(int state, float offsetx, float offsety, float lastoffsetx, float lastoffsety){
            m_iState = state;
            m_fOffsetX = offsetx;
            m_fOffsetY = offsety;
            m_fLastOffsetX = lastoffsetx;
            m_fLastOffsetY = lastoffsety;

            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity!=null)
                activity.GetRegetAbortController().SetEvent();
        }

        @Override
        public void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            CFxJNIEntryPoint.OnGesturePan(m_iState, m_fOffsetX, m_fOffsetY, m_fLastOffsetX, m_fLastOffsetY);
        }
    }

    /**
     * The two constructors differ only in m_bOneTouch, which is false unless it is passed in. Both
     * call SetEvent on the abort controller.
     */
    public class CFxGesturePinchEvent extends CFxEvent{
        private int m_iState;
        private float m_fCenterX, m_fCenterY;
        private float m_fScale, m_fAngle;
        private boolean m_bOneTouch;

        public CFxGesturePinchEvent(int state, float centerx, float centery, float scale, float angle){
            m_bOneTouch = false;
            m_iState = state;
            m_fCenterX = centerx;
            m_fCenterY = centery;
            m_fScale = scale;
            m_fAngle = angle;
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity!=null)
                activity.GetRegetAbortController().SetEvent();
        }

        public CFxGesturePinchEvent(int state, float centerx, float centery, float scale, float angle, boolean bOneTouch){
            m_bOneTouch = bOneTouch;
            m_iState = state;
            m_fCenterX = centerx;
            m_fCenterY = centery;
            m_fScale = scale;
            m_fAngle = angle;
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity!=null)
                activity.GetRegetAbortController().SetEvent();
        }

        @Override
        public void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            CFxJNIEntryPoint.OnGesturePinch(m_iState, m_fCenterX, m_fCenterY, m_fScale, m_fAngle, m_bOneTouch);
        }
    }

    /**
     * A queued repaint request. It reaches PostMessage's rule as a non-runnable event, so it is
     * counted in m_iPaintEventCount.
     */
    public class CFxRegenEvent extends CFxEvent{
        @Override
        public void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            boolean bInPan = false;
            // gesture detector state 5 means panning
            if(CFxApplication.GetApplication().GetUserIO().GetGetsureDetector().m_iState == 5)
                bInPan = true;
            // The count has already been decremented for this event, so it redraws only when no
            // other regen is queued, or while panning. Example: with three regens queued, the
            // first two see 2 and 1 and skip; the third sees 0 and redraws.
            if(CFxApplication.GetApplication().GetMessageQueue().GetPostedPaintEventCount() <= 0 || bInPan)
                if(activity!=null){
                    activity.GetOverallWindowGL().Invalidate();
                    activity.GetOverallWindowGL().requestRender();
                    // The empty loop keeps the thread that runs Process waiting until Updated()
                    // returns true; no other queued event runs meanwhile.
                    while(!activity.GetOverallWindowGL().Updated()){
                    }
                }
        }

    }

    /**
     * Passes the stored size to the GL window's Resize when it is processed.
     */
    public class CFxResizeEvent extends CFxEvent{
        private int m_Width;
        private int m_Height;

        public CFxResizeEvent(int width, int height){
            m_Width = width;
            m_Height = height;
        }

        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            activity.GetOverallWindowGL().Resize(m_Width, m_Height);
        }
    }

    /**
     * Calls ProcessPostedEvents only while the active document is inside a command.
     */
    public class CFxOtrackCheck extends CFxEvent{
        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            if(activity.IsInsideCommand())
                CFxJNIEntryPoint.ProcessPostedEvents();
        }
    }

    /**
     * A long press is not a CFxMouseEvent, so AddMessage does not count it as a move.
     */
    public class CFxLongPressEvent extends CFxEvent{
        int m_iX;
        int m_iY;

        CFxLongPressEvent(int X, int Y){
            m_iX = X;
            m_iY = Y;
        }

        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            // Sends a type-5 mouse event at the press point, with button, modifier, distances and
            // scale set to zero, before the loupe or selection call.
            CFxJNIEntryPoint.OnMouseEvent(5, m_iX, m_iY, 0, 0, 0, 0, 0.0);

            if(activity.IsInsideCommand()){
                CFxJNIEntryPoint.SwitchScreenLoupe(true);
            }
            else{
                // Starts a selection at the press point, passing whether the document's selection
                // mode equals 1.
                CFxJNIEntryPoint.StartSelection(m_iX, m_iY, activity.GetSelectionMode()==1);
            }
        }
    }


    public class CFxEscEvent extends CFxEvent{
        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            CFxJNIEntryPoint.OnEsc();
        }
    }

    /**
     * Unlike the other events, this runs the command even when there is no active document.
     */
    public class CFxRunCommand extends CFxEvent{
        private String m_Command;

        public CFxRunCommand(String command){
            m_Command = command;
        }

        @Override
        void Process(){
            CFxJNIEntryPoint.OnCommand(m_Command);
        }
    }

    public class CFxSingleClickEvent extends CFxEvent{
        public int m_iX;
        public int m_iY;

        public CFxSingleClickEvent(int x, int y){
            m_iX = x;
            m_iY = y;
        }

        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            // Passes whether the selection mode equals 0, then checks the hot grip.
            CFxJNIEntryPoint.EmitSingleClickSelect(m_iX, m_iY, activity.GetSelectionMode() == 0);
            activity.CheckHotGrip();
        }
    }

    public class CFxStartGripEditEvent extends CFxEvent{
        public int m_iX;
        public int m_iY;

        public CFxStartGripEditEvent(int x, int y){
            m_iX = x;
            m_iY = y;
        }

        @Override
        void Process(){
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            if(activity==null)
                return;

            // simulated press and release at the grip position
            CFxJNIEntryPoint.OnMouseEvent(2, m_iX, m_iY, 1, 33554432, 0, 0, 0.0);
            // The release must follow the press, and CheckHotGrip runs only after both.
            CFxJNIEntryPoint.OnMouseEvent(3, m_iX, m_iY, 1, 33554432, 0, 0, 0.0);
            activity.CheckHotGrip();

        }
    }


    /**
     * The only kind of event that clearNonDownloadEvents keeps, along with its subclasses. As a
     * CFxRunnableEvent, it never gets a follow-up regen from PostMessage.
     */
    public class CFxWorkingThreadAction extends CFxRunnableEvent{
        public CFxWorkingThreadAction(Runnable runnable){
            super(runnable);
        }
    }

    /**
     * Process only delegates, so it runs its Runnable exactly as its parent does. The queue keeps
     * it across commands as a CFxWorkingThreadAction.
     */
    public class CFxWorkingThreadUIAction extends CFxWorkingThreadAction{
        public CFxWorkingThreadUIAction(Runnable runnable){
            super(runnable);
        }

        @Override
        void Process(){
           super.Process();
        }
    }


    /**
     * Runs the wrapped Runnable on whichever thread drains the queue.
     */
    public class CFxRunnableEvent extends CFxEvent{
        Runnable m_Runnable;

        public CFxRunnableEvent(Runnable runnable){
            m_Runnable = runnable;
        }

        @Override
        void Process(){
            m_Runnable.run();
        }
    }

    /**
     * The move count starts at 0, so the first move always asks for a regen, even though the
     * previous position starts at (0,0).
     */
    public CFxMessageQueue(){
        m_Events = new LinkedBlockingQueue<CFxEvent>();
        m_iPaintEventCount = 0;
        m_iMouseMoveEventCount = 0;
        m_iPreviousX = 0;
        m_iPreviousY = 0;
    }
}
