package com.pelvaria.ares;

import android.os.SystemClock;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.engine.NetworkCommands;
import com.pelvaria.host.AppHost;
import com.pelvaria.netserver.NetworkServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The core's HTTPS requests (CFxHttpsRequest), in the open sample drawing. */
@RunWith(RobolectricTestRunner.class)
public class HttpsRequestTest
{
    /** The core writes a body, closes it and reads the reply; status and headers come as JSON. */
    @Test
    public void bodyAndReply()
    {
        AppHost host = FromStart.toSampleDrawing();
        String url = NetworkServerStandIn.Url("/echo");
        assertEquals("POST drawing data", NetworkCommands.Https("POST", url, "drawing data"));
        assertEquals("CFxHttpsRequest.writeHttpsBody 12 12", CadCore.GetCalls("CFxHttpsRequest.writeHttpsBody").get(0));
        assertEquals("CFxHttpsRequest.writeHttpsBody 0 0", CadCore.GetLastCall("CFxHttpsRequest.writeHttpsBody"));
        assertTrue(NetworkServerStandIn.GetLog().contains("POST /echo X-Client=CadCore body=drawing data"));
        String response = CadCore.GetLastCall("CFxHttpsRequest.response");
        assertTrue(response, response.contains("\"responseCode\":200") && response.contains("\"X-Echo-Client\":\"CadCore\""));
        host.settle();
        assertTrue(host.output().contains("[toast] HTTPS POST " + url + ": 17 bytes POST drawing data"));
    }

    /** A plain http URL fails at once: the core gets 503 and its command ends without waiting. */
    @Test
    public void plainHttpUrl()
    {
        AppHost host = FromStart.toSampleDrawing();
        long t0 = SystemClock.elapsedRealtime();
        CadCore.Post("HTTPSPOST " + NetworkServerStandIn.Url("/echo").replace("https:", "http:"));
        FromStart.until(host, () -> CadCore.GetLastCall("CFxHttpsRequest.readHttpsReply") != null);
        long ms = SystemClock.elapsedRealtime() - t0;
        assertTrue(ms + " ms", ms < 5000);
        String response = CadCore.GetLastCall("CFxHttpsRequest.response");
        assertTrue(response, response.contains("\"responseCode\":503"));
    }

    /** An aborted request's read ends at once, long before the server's late answer (3 s). */
    @Test
    public void abort()
    {
        FromStart.toSampleDrawing();
        assertEquals(-1, NetworkCommands.HttpsAbort(NetworkServerStandIn.Url("/slow")));
        String[] call = CadCore.GetLastCall("CFxHttpsRequest.abort").split(" ");
        assertTrue(call[2], Integer.parseInt(call[2]) < 2500);
    }
}
