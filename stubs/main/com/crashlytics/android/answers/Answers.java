// Stand-in for Crashlytics Answers (not served): the events logged are kept in this process's
// memory only (so that a test can see what was sent); nothing leaves the process.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers
{
    private static final Answers m_Instance = new Answers();

    private final List<AnswersEvent> m_LoggedEvents = new ArrayList<AnswersEvent>();

    public static Answers getInstance()
    {
        return m_Instance;
    }

    public void logCustom(CustomEvent event)
    {
        log(event);
    }

    public void logContentView(ContentViewEvent event)
    {
        log(event);
    }

    public void logPurchase(PurchaseEvent event)
    {
        log(event);
    }

    /** The events logged in this process so far, oldest first. */
    public synchronized List<AnswersEvent> getLoggedEvents()
    {
        return new ArrayList<AnswersEvent>(m_LoggedEvents);
    }

    private synchronized void log(AnswersEvent event)
    {
        m_LoggedEvents.add(event);
    }
}
