// Stand-in for Qt for Android's Java part (not served): QtNative, the engine host's static entry.
// The engine host is absent; it only keeps the activity and its delegate.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_Activity = null;
    private static QtActivityDelegate m_ActivityDelegate = null;

    public static synchronized void setActivity(Activity qtMainActivity, QtActivityDelegate qtActivityDelegate)
    {
        m_Activity = qtMainActivity;
        m_ActivityDelegate = qtActivityDelegate;
    }
}
