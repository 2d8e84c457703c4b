// Stand-in for the Intercom Android SDK (a support-chat service; served only as AndroidX AARs that
// don't fit this app): a plain client that lets the app run. It contacts no service, shows no
// messenger and keeps nothing.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom
{
    public enum Visibility
    {
        GONE,
        VISIBLE
    }

    private static final Intercom m_Client = new Intercom();

    private Intercom()
    {
    }

    public static void initialize(Application application, String apiKey, String appId)
    {
    }

    public static Intercom client()
    {
        return m_Client;
    }

    public void registerUnidentifiedUser()
    {
    }

    public void registerIdentifiedUser(Registration registration)
    {
    }

    public void setInAppMessageVisibility(Visibility visibility)
    {
    }

    public void displayMessenger()
    {
    }

    public void updateUser(UserAttributes userAttributes)
    {
    }

    public void logout()
    {
    }
}
