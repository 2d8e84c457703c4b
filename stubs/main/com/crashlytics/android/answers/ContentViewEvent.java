// Stand-in for Crashlytics Answers (not served): a content-view event.
package com.crashlytics.android.answers;

/**
 * Each put stores its value under a fixed key, for chaining.
 */
public class ContentViewEvent extends AnswersEvent
{
    public ContentViewEvent putContentName(String contentName)
    {
        m_Attributes.put("contentName", contentName);
        return this;
    }

    public ContentViewEvent putContentType(String contentType)
    {
        m_Attributes.put("contentType", contentType);
        return this;
    }

    public ContentViewEvent putContentId(String contentId)
    {
        m_Attributes.put("contentId", contentId);
        return this;
    }
}
