// Stand-in for the Box Android SDK (not served): the session. Sign-in is a plain local stand-in:
// authenticate() signs in the local user (the "box.login" system property, by default the
// "user.name" one) at once and, like the real sign-in (which ends in its own activity once the user
// has answered), tells the AuthListener afterwards, from a worker thread; logout() signs out. The
// signed-in user is kept in the app's preferences, as a session survives a restart. The account's files are a local folder (see BoxApiFolder).
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.box.androidsdk.content.auth.BoxAuthentication;

public class BoxSession
{
    private static final String PREFS_NAME = "com.box.androidsdk.content.SESSION";
    private static final String KEY_LOGIN = "login";

    private final Context m_Context;
    private volatile BoxAuthentication.AuthListener m_AuthListener = null;

    public BoxSession(Context context)
    {
        m_Context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The signed-in user, null when signed out. */
    public BoxUser getUser()
    {
        String login = prefs().getString(KEY_LOGIN, null);
        return login == null ? null : new BoxUser(login);
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener)
    {
        m_AuthListener = listener;
    }

    public void authenticate()
    {
        String login = System.getProperty("box.login", System.getProperty("user.name", "local"));
        prefs().edit().putString(KEY_LOGIN, login).commit();

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BoxAuthentication.AuthListener listener = m_AuthListener;
                        if (listener != null)
                            listener.onAuthCreated(new BoxAuthentication.BoxAuthenticationInfo());
                    }
                }, "box-sign-in").start();
            }
        });
    }

    public void logout()
    {
        prefs().edit().remove(KEY_LOGIN).commit();

        BoxAuthentication.AuthListener listener = m_AuthListener;
        if (listener != null)
            listener.onLoggedOut(new BoxAuthentication.BoxAuthenticationInfo(), null);
    }

    private SharedPreferences prefs()
    {
        return m_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
