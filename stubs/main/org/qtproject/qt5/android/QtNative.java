// Stand-in for Qt for Android's Java part (not served): QtNative, the engine host's static entry.
// The engine host is absent, so there is nothing to hand the activity and its delegate to.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    public static void setActivity(Activity qtMainActivity, QtActivityDelegate qtActivityDelegate)
    {
    }
}
