package com.pelvaria.engine;

import com.pelvaria.network.CFxNetworkReply;
import com.pelvaria.network.CFxNetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAD core: the core's side of a network request (URL, headers, reply
 * object), read back for the request's address from what CadCore.NewNetworkRequest kept.
 */
@Implements(CFxNetworkRequest.class)
public class ShadowCFxNetworkRequest
{
    @Implementation
    protected String GetURL(long iAddress)
    {
        return CadCore.GetRequestURL(iAddress);
    }

    @Implementation
    protected String[] GetHeaderNames(long iAddress)
    {
        return CadCore.GetRequestHeaderNames(iAddress);
    }

    @Implementation
    protected String[] GetHeaderValues(long iAddress)
    {
        return CadCore.GetRequestHeaderValues(iAddress);
    }

    @Implementation
    protected CFxNetworkReply GetHandler(long iAddress)
    {
        return CadCore.GetRequestHandler(iAddress);
    }
}
