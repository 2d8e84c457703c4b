package com.pelvaria.network;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Java peer of the native core's reply object. The core sets its address with SetThis and
 * clears it (0) when the reply is destroyed; results are then dropped by the callers.
 */
public class CFxNetworkReply
{
    private AtomicLong m_iAddress = new AtomicLong(0);

    public CFxNetworkReply()
    {
    }

    public void SetThis(long iAddress)
    {
        m_iAddress.set(iAddress);
    }

    public long GetThis()
    {
        return m_iAddress.get();
    }

    /**
     * The header arrays are parallel; data is the whole reply body (null when it could not be
     * read).
     */
    public native void OnFinished(long iAddress, int iStatusCode, String[] headerNames, String[] headerValues, byte[] data);

    public native void OnError(long iAddress, int iErrorCode, String sErrorMessage, String[] headerNames, String[] headerValues, byte[] data);
}
