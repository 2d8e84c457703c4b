/*
 * Calls the native onTimer with a stored pointer value after a delay, either once or at a fixed
 * period, using java.util.Timer. setcThisPtr should be called before start. The pointer is read
 * each time a task fires, so a later change reaches tasks that are already scheduled. Each start
 * cancels any existing timer and schedules on a new one.
 */
package com.pelvaria.ares;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleCTimer {

    private Timer m_Timer = null;
    /**
     * volatile because the timer thread reads this value while other threads may set it.
     */
    private volatile long m_cThisPtr =0;

    public void setcThisPtr(long m_cThisPtr) {
        this.m_cThisPtr = m_cThisPtr;
    }

    public void start(long tiimeout, boolean repeat)
    {
        if (m_Timer == null)
        {
            m_Timer = new Timer();
        }
        else
        {
            stop();
            // a cancelled Timer cannot schedule new tasks
            m_Timer = new Timer();
        }

        // The timeout is in milliseconds and, when repeating, serves as both the delay and the
        // period; for example 500 fires first at 500 ms and then every 500 ms.
        if (repeat)
            m_Timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            onTimer (m_cThisPtr);
                        }
                    }, tiimeout, tiimeout);
        else
            m_Timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            onTimer (m_cThisPtr);
                        }
                    }, tiimeout);
    }

    public void stop()
    {
        // cancel discards all scheduled tasks; m_Timer stays non-null, so the next start replaces
        // it with a new Timer.
        if (m_Timer != null)
            m_Timer.cancel();
    }

    private static native void onTimer (long ptr);
}
