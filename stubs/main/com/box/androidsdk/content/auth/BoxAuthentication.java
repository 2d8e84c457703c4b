// Stand-in for the Box Android SDK (not served): the sign-in callbacks. Sign-in is a local stand-in
// (see BoxSession).
package com.box.androidsdk.content.auth;

public class BoxAuthentication
{
    private BoxAuthentication()
    {
    }

    public static class BoxAuthenticationInfo
    {
    }

    public interface AuthListener
    {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onRefreshed(BoxAuthenticationInfo info);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }
}
