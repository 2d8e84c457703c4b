package com.pelvaria.ares;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One-shot latch between two threads: suspend() blocks until resume() is called. A resume() that
 * comes before the suspend() is remembered, so the suspend then returns at once. Each suspend()
 * consumes the resume it waited for, so the same object can be used again for the next wait.
 */
public class WaitObject
{
    private final ReentrantLock m_Lock = new ReentrantLock();
    private final Condition m_Resumed = m_Lock.newCondition();
    private boolean m_bResumed = false;

    public WaitObject()
    {
    }

    /**
     * Blocks until resume() is called (or was called before). An interrupt ends the wait early.
     */
    public void suspend()
    {
        suspend(0);
    }

    /**
     * Blocks until resume() is called (or was called before), or until iMilliseconds have passed.
     * 0 waits without a time limit. An interrupt ends the wait early and keeps the interrupt flag.
     */
    public void suspend(int iMilliseconds)
    {
        m_Lock.lock();
        try
        {
            long nanos = TimeUnit.MILLISECONDS.toNanos(iMilliseconds);
            while (!m_bResumed)
            {
                if (iMilliseconds <= 0)
                {
                    m_Resumed.await();
                }
                else
                {
                    if (nanos <= 0)
                        break;
                    nanos = m_Resumed.awaitNanos(nanos);
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            m_bResumed = false;
            m_Lock.unlock();
        }
    }

    /**
     * Wakes the thread waiting in suspend(), or lets the next suspend() return at once.
     */
    public void resume()
    {
        m_Lock.lock();
        try
        {
            m_bResumed = true;
            m_Resumed.signalAll();
        }
        finally
        {
            m_Lock.unlock();
        }
    }
}
