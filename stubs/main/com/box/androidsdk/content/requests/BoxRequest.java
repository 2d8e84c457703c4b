// Stand-in for the Box Android SDK (not served): a request to the account, made by the
// BoxApi* classes and run by send().
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;

public abstract class BoxRequest<T>
{
    public abstract T send() throws BoxException;
}
