/*
 * Feeds touch sequences with explicit event times into the document view through DocumentSteps and
 * checks which core input call each gesture produces. The gestures covered are tap, double tap,
 * long press, one-finger pan and two-finger pinch. Calls are cleared before the pan and the pinch,
 * so each check sees only its own calls.
 */
package com.pelvaria.ares;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentGesturesTest
{
    @Test
    public void touchesReachTheCoreInputCalls() throws InterruptedException
    {
        AppHost host = FromStart.toSampleDrawing();

        // tap: a single-click selection
        DocumentSteps.tap(host, 10, 10);
        assertEquals("EmitSingleClickSelect 10 10 true", CadCore.GetLastCall("EmitSingleClickSelect"));

        // double tap: zoom fit
        long t = SystemClock.uptimeMillis();
        DocumentSteps.touch(host, MotionEvent.ACTION_DOWN, 50, 50, t);
        DocumentSteps.touch(host, MotionEvent.ACTION_UP, 50, 50, t + 50);
        DocumentSteps.touch(host, MotionEvent.ACTION_DOWN, 50, 50, t + 150);
        DocumentSteps.touch(host, MotionEvent.ACTION_UP, 50, 50, t + 200);
        host.settle();
        assertEquals("OnCommand '._ZOOM\\n_FIT\\n", CadCore.GetLastCall("OnCommand"));

        // long press: a mouse move to the point, then a selection starts there
        t = SystemClock.uptimeMillis();
        DocumentSteps.touch(host, MotionEvent.ACTION_DOWN, 70, 80, t);
        // Holds the finger 600 ms before settling and stamps the up 700 ms after the down, long
        // enough to count as a long press.
        Thread.sleep(600);
        host.settle();
        DocumentSteps.touch(host, MotionEvent.ACTION_UP, 70, 80, t + 700);
        host.settle();
        assertEquals("StartSelection 70 80 false", CadCore.GetLastCall("StartSelection"));

        // one-finger pan: a view gesture started, updated, ended
        CadCore.ClearCalls();
        // Advances the main looper by a second, so timed work left from the earlier gestures has
        // run before the pan starts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        t = SystemClock.uptimeMillis();
        DocumentSteps.touch(host, MotionEvent.ACTION_DOWN, 100, 100, t);
        // Moves 50 px right every 20 ms. The calls must include phases 1, 2 and 3, read as start,
        // update and end.
        DocumentSteps.touch(host, MotionEvent.ACTION_MOVE, 150, 100, t + 20);
        DocumentSteps.touch(host, MotionEvent.ACTION_MOVE, 200, 100, t + 40);
        DocumentSteps.touch(host, MotionEvent.ACTION_UP, 200, 100, t + 60);
        host.settle();
        String pan = CadCore.GetCalls("OnGesturePinch").toString();
        assertTrue(CadCore.GetCalls().toString(), pan.startsWith("[OnGesturePinch 1 ") && pan.contains("OnGesturePinch 2 ") && pan.contains("OnGesturePinch 3 "));
        // The "true" flag marks a single-touch gesture.
        assertTrue(pan, pan.contains("true"));   // one touch

        // pinch: two fingers spreading scale the view
        CadCore.ClearCalls();
        t = SystemClock.uptimeMillis();
        DocumentSteps.touch(host, MotionEvent.ACTION_DOWN, 100, 200, t);
        // Pointer index 1 is shifted into the action, adding a second finger at (200, 200).
        DocumentSteps.touch2(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200, t + 10);
        // The fingers spread from 100 px apart to 140 and then 200 px. The update calls carry
        // "false" for two touches.
        DocumentSteps.touch2(host, MotionEvent.ACTION_MOVE, 80, 200, 220, 200, t + 30);
        DocumentSteps.touch2(host, MotionEvent.ACTION_MOVE, 50, 200, 250, 200, t + 50);
        host.settle();
        String pinch = CadCore.GetCalls("OnGesturePinch").toString();
        assertTrue(pinch, pinch.contains("OnGesturePinch 2 ") && pinch.contains("false"));
    }
}
