// Stand-in for Crashlytics Answers (not served): a named event with custom attributes.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent
{
    private final String m_EventName;

    public CustomEvent(String eventName)
    {
        m_EventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value)
    {
        m_Attributes.put(key, value);
        return this;
    }

    @Override
    public String toString()
    {
        return "CustomEvent " + m_EventName + " " + m_Attributes;
    }
}
