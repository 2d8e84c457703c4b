package com.pelvaria.ares;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvaria.host.AppHost;

/** What the document view's tests share: the touches a user's finger makes. */
final class DocumentSteps
{
    private DocumentSteps()
    {
    }

    static CFxDocumentActivity doc(AppHost host)
    {
        return (CFxDocumentActivity) host.top();
    }

    /** One finger's event on the drawing view at event time t (uptime ms). */
    static void touch(AppHost host, int action, float x, float y, long t)
    {
        View view = doc(host).GetOverallWindowGL();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        if (action == MotionEvent.ACTION_MOVE)
        {
            // a move comes with the samples since the last one (the recognizer wants two)
            e.addBatch(t + 1, x, y, 1f, 1f, 0);
            e.addBatch(t + 2, x, y, 1f, 1f, 0);
        }
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two fingers' event (ACTION_MOVE, or a pointer going down or up with its index in the action). */
    static void touch2(AppHost host, int action, float x1, float y1, float x2, float y2, long t)
    {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = { { x1, y1 }, { x2, y2 } };
        for (int i = 0; i < 2; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        MotionEvent e = MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        if (action == MotionEvent.ACTION_MOVE)
        {
            e.addBatch(t + 1, coords, 0);
            e.addBatch(t + 2, coords, 0);
        }
        doc(host).GetOverallWindowGL().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on the drawing view. */
    static void tap(AppHost host, float x, float y)
    {
        // apart from an earlier tap, so that it is no double tap
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        touch(host, MotionEvent.ACTION_DOWN, x, y, t);
        touch(host, MotionEvent.ACTION_UP, x, y, t + 50);
        host.settle();
    }
}
