// Stand-in for the Box Android SDK (not served): the signed-in user.
package com.box.androidsdk.content.models;

public class BoxUser
{
    private final String m_Login;

    public BoxUser(String login)
    {
        m_Login = login;
    }

    public String getLogin()
    {
        return m_Login;
    }
}
