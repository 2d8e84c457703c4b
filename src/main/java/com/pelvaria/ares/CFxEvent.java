package com.pelvaria.ares;

/**
 * An event posted to the CFxMessageQueue; the message loop that takes it from the queue runs
 * Process() on its own thread.
 */
public abstract class CFxEvent
{
    abstract void Process();
}
