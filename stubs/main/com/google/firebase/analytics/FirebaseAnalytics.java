// Stand-in for Firebase Analytics (served only as AndroidX AARs that don't fit this app): user
// properties set while collection is enabled are kept in this process's memory only (so that a
// test can see what was sent); nothing leaves the process, and nothing is kept while collection
// is disabled.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics
{
    private static FirebaseAnalytics m_Instance = null;

    private boolean m_bCollectionEnabled = true;
    private final List<String> m_LoggedUserProperties = new ArrayList<String>();

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (m_Instance == null)
            m_Instance = new FirebaseAnalytics();
        return m_Instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled)
    {
        m_bCollectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value)
    {
        if (m_bCollectionEnabled)
            m_LoggedUserProperties.add(name + "=" + value);
    }

    /** The user properties set in this process while collection was enabled, as "name=value", oldest first. */
    public synchronized List<String> getLoggedUserProperties()
    {
        return new ArrayList<String>(m_LoggedUserProperties);
    }
}
