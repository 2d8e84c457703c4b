// Stand-in for the Intercom Android SDK (a support-chat service, not usable here): user attributes
// built for Intercom.updateUser.
package io.intercom.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserAttributes
{
    private final Map<String, Object> m_CustomAttributes;

    private UserAttributes(Map<String, Object> customAttributes)
    {
        m_CustomAttributes = customAttributes;
    }

    public static class Builder
    {
        private final Map<String, Object> m_CustomAttributes = new LinkedHashMap<String, Object>();

        public Builder withCustomAttribute(String key, Object value)
        {
            m_CustomAttributes.put(key, value);
            return this;
        }

        public UserAttributes build()
        {
            return new UserAttributes(new LinkedHashMap<String, Object>(m_CustomAttributes));
        }
    }
}
