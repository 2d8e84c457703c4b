// Stand-in for the Intercom Android SDK (a support-chat service, not usable here): user attributes
// built for Intercom.updateUser.
package io.intercom.android.sdk;

public class UserAttributes
{
    private UserAttributes()
    {
    }

    public static class Builder
    {
        public Builder withCustomAttribute(String key, Object value)
        {
            return this;
        }

        public UserAttributes build()
        {
            return new UserAttributes();
        }
    }
}
