package com.pelvaria.ares;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class CFxAresView
 *
 * The drawing view. The core draws into it on the GL thread: its renderer initialises the core's
 * OpenGL state when the surface is created, and draws on request (CFxRegenEvent: Invalidate,
 * requestRender, then wait for Updated()). Size changes reach the core through the message
 * queue (CFxResizeEvent, which Resize serves), like every other call into the core.
 *
 * Updated() is what the regen event waits for: it is true once the frame requested after
 * Invalidate() has been drawn, and also whenever no frame can be drawn (no surface yet, paused,
 * surface destroyed, detached), since then the GL thread will not draw and the wait must end.
 */
public class CFxAresView extends GLSurfaceView
{
    // false from Invalidate() until the renderer has drawn the next frame
    private volatile boolean m_bUpdated = true;
    // true while the GL thread has a surface with a size and will draw on request
    private volatile boolean m_bCanRender = false;

    public CFxAresView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (isInEditMode())
            return;

        setEGLContextClientVersion(2);
        setRenderer(new CFxRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Marks the view as out of date: Updated() is false until the next frame is drawn.
     */
    public void Invalidate()
    {
        m_bUpdated = false;
    }

    public boolean Updated()
    {
        return m_bUpdated || !m_bCanRender;
    }

    /**
     * Runs on the message queue's thread (CFxResizeEvent).
     */
    public void Resize(int width, int height)
    {
        CFxJNIEntryPoint.OnSize(width, height);
    }

    @Override
    public void onPause()
    {
        // the GL thread stops drawing: let a waiting regen go first
        m_bCanRender = false;
        super.onPause();
        // super.onPause returns once the GL thread is paused, out of the renderer: a surface
        // change that ran meanwhile may have set the flag again
        m_bCanRender = false;
        // after onResume, drawing resumes with onSurfaceChanged, once the GL thread has its
        // surface again
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        m_bCanRender = false;
        super.surfaceDestroyed(holder);
        m_bCanRender = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        m_bCanRender = false;
        super.onDetachedFromWindow();
    }

    private class CFxRenderer implements GLSurfaceView.Renderer
    {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            CFxJNIEntryPoint.OnInitOpenGL();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            m_bCanRender = true;
            // the resize is followed by a regen (PostMessage adds it)
            CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
            queue.PostMessage(queue.new CFxResizeEvent(width, height));
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            CFxJNIEntryPoint.OnDraw();
            m_bUpdated = true;
        }
    }
}
