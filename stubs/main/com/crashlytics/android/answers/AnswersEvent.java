// Stand-in for Crashlytics Answers (not served): the attributes of an event, in the order put.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent
{
    final Map<String, Object> m_Attributes = new LinkedHashMap<String, Object>();

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + m_Attributes;
    }
}
