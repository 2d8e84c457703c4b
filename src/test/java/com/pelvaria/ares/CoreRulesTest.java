package com.pelvaria.ares;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: WaitObject's early resume and reuse, capabilities surviving a remove. */
public class CoreRulesTest
{
    @Test(timeout = 5000)
    public void waitObjectKeepsAnEarlyResumeAndCanBeUsedAgain()
    {
        WaitObject wait = new WaitObject();
        wait.resume();
        wait.suspend();                       // returns at once: the resume came first

        long start = System.nanoTime();
        wait.suspend(100);                    // used up: this one waits for its time-out
        assertTrue((System.nanoTime() - start) / 1000000 >= 90);

        new Thread(wait::resume).start();
        wait.suspend();                       // and a later resume ends a wait again
    }

    @Test
    public void aRemovedCapabilityIsNoLongerHeldButStaysRegistered()
    {
        CFxCapabilities caps = CFxCapabilities.getInstance();
        caps.AddCapability("arestouch.areskudo");
        caps.RemoveCapability("arestouch.areskudo");

        assertFalse(caps.HasCapability("arestouch.areskudo"));
        List<String> names = new ArrayList<>();
        for (String name : caps.GetRegisteredCapabilities())
            names.add(name);
        assertTrue(names.contains("arestouch.areskudo"));
    }
}
