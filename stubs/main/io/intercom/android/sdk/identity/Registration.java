// Stand-in for the Intercom Android SDK (a support-chat service, not usable here): the identity
// handed to Intercom.registerIdentifiedUser.
package io.intercom.android.sdk.identity;

public class Registration
{
    private Registration()
    {
    }

    public static Registration create()
    {
        return new Registration();
    }

    public Registration withEmail(String email)
    {
        return this;
    }
}
