package com.pelvaria.network;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.engine.NetworkCommands;
import com.pelvaria.host.AppHost;
import com.pelvaria.netserver.NetworkServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The core's requests through CFxNetworkAccessManager and its web socket, in the open sample drawing. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
    /** Lets the app run until the journal has the call (FromStart.until); the call without its address. */
    static String await(AppHost host, String name)
    {
        FromStart.until(host, () -> CadCore.GetLastCall(name) != null);
        String call = CadCore.GetLastCall(name);
        assertTrue("no " + name + " in " + CadCore.GetCalls(), call != null);
        return call.replaceFirst(" 0x[0-9a-f]+", "");
    }

    /** A GET and a POST with the core's headers: each reply's headers and body reach OnFinished. */
    @Test
    public void getAndPost()
    {
        AppHost host = FromStart.toSampleDrawing();
        NetworkCommands.Request("GET", NetworkServerStandIn.Url("/hello"));
        assertEquals("CFxNetworkReply.OnFinished 200 [Content-Length, Content-Type, X-Echo-Client] [5, text/plain, CadCore] hello",
                await(host, "CFxNetworkReply.OnFinished"));
        CadCore.ClearCalls();
        NetworkCommands.Request("POST", NetworkServerStandIn.Url("/echo"));
        assertEquals("CFxNetworkReply.OnFinished 200 [Content-Length, Content-Type, X-Echo-Client] [4, text/plain, CadCore] POST",
                await(host, "CFxNetworkReply.OnFinished"));
        assertTrue(NetworkServerStandIn.GetLog().contains("POST /echo X-Client=CadCore body="));
    }

    /** An error status reaches OnError with its own code (not 401), the message and the error body. */
    @Test
    public void errorStatus()
    {
        AppHost host = FromStart.toSampleDrawing();
        NetworkCommands.Request("GET", NetworkServerStandIn.Url("/missing"));
        assertEquals("CFxNetworkReply.OnError 404 Client Error [Content-Length, Content-Type, X-Echo-Client] [12, text/plain, CadCore] no such file",
                await(host, "CFxNetworkReply.OnError"));
        assertNull(CadCore.GetLastCall("CFxNetworkReply.OnFinished"));
        CadCore.ClearCalls();
        NetworkCommands.Request("GET", NetworkServerStandIn.Url("/gone"));
        String error = await(host, "CFxNetworkReply.OnError");
        assertTrue(error, error.startsWith("CFxNetworkReply.OnError 404 "));
    }

    /** A web socket connects, gets the server's text and is closed by the core (no disconnect reported). */
    @Test
    public void webSocket()
    {
        AppHost host = FromStart.toSampleDrawing();
        NetworkCommands.OpenSocket(NetworkServerStandIn.SocketUrl("/socket"));
        assertEquals("CFxWebSocket.OnTextMessageReceived welcome", await(host, "CFxWebSocket.OnTextMessageReceived"));
        assertEquals("CFxWebSocket.OnConnected", await(host, "CFxWebSocket.OnConnected"));
        NetworkCommands.CloseSocket();
        FromStart.until(host, () -> NetworkServerStandIn.GetLog().contains("socket closing 1000 done"));
        assertTrue(NetworkServerStandIn.GetLog().toString(), NetworkServerStandIn.GetLog().contains("socket closing 1000 done"));
        assertNull(CadCore.GetLastCall("CFxWebSocket.OnDisconnected"));
        assertNull(CadCore.GetLastCall("CFxWebSocket.OnError"));
    }
}
