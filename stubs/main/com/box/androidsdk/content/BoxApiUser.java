// Stand-in for the Box Android SDK (not served): user requests. The current user is the one
// signed in to the session (see BoxSession).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiUser
{
    private final BoxSession m_Session;

    public BoxApiUser(BoxSession session)
    {
        m_Session = session;
    }

    public BoxRequest<BoxUser> getCurrentUserInfoRequest()
    {
        return new BoxRequest<BoxUser>()
        {
            @Override
            public BoxUser send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                return m_Session.getUser();
            }
        };
    }
}
