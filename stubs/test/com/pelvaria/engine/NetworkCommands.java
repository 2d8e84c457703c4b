package com.pelvaria.engine;

import com.pelvaria.ares.CFxHttpsRequest;
import com.pelvaria.netserver.NetworkServerStandIn;
import com.pelvaria.network.CFxNetworkAccessManager;
import com.pelvaria.network.CFxNetworkRequest;
import com.pelvaria.network.CFxWebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the network services (CFxNetworkAccessManager, CFxWebSocket, CFxHttpsRequest), as the core would.
 * Each takes an optional URL or path (a path is on the network server stand-in, which the command
 * starts); the core's requests carry the headers Accept and X-Client.
 * <ul>
 * <li>NETGET [url], NETPOST [url]: CFxNetworkAccessManager.DoRequest (default /hello, /echo); the
 *     reply comes back to the core as CFxNetworkReply.OnFinished or OnError (journalled).</li>
 * <li>WEBSOCKET [url]: a CFxWebSocket (constructor, SetThis, Open; default /socket);
 *     WEBSOCKETCLOSE: Close(1000, "done"). Its events are journalled as "CFxWebSocket.On...".</li>
 * <li>HTTPSPOST [url]: a CFxHttpsRequest (default /echo) with the body "drawing data": the core
 *     writes the body, closes it, reads the reply ("CFxHttpsRequest.readHttpsReply N text") and
 *     tells it on the command line; the status comes through response() (journalled).</li>
 * <li>HTTPSABORT [url]: a CFxHttpsRequest (default /slow, which answers late) that the core aborts
 *     at once; its read then ends (-1) without waiting for the server.</li>
 * </ul>
 * The jobs are public too: the core uses the network for itself, not only in the user's commands.
 */
public final class NetworkCommands
{
    private NetworkCommands()
    {
    }

    /** The body that HTTPSPOST sends. */
    public static final String HTTPS_BODY = "drawing data";

    /** The web socket the core holds open (WEBSOCKET), or null. */
    private static volatile CFxWebSocket s_Socket = null;

    static void Register()
    {
        CadCore.AddCommand("NETGET", true, cmd -> Request("GET", Url(cmd.Arg(0), "/hello")));
        CadCore.AddCommand("NETPOST", true, cmd -> Request("POST", Url(cmd.Arg(0), "/echo")));
        CadCore.AddCommand("WEBSOCKET", true, cmd -> OpenSocket(SocketUrl(cmd.Arg(0))));
        CadCore.AddCommand("WEBSOCKETCLOSE", true, cmd -> CloseSocket());
        CadCore.AddCommand("HTTPSPOST", true, cmd -> Https("POST", Url(cmd.Arg(0), "/echo"), HTTPS_BODY));
        CadCore.AddCommand("HTTPSABORT", true, cmd -> HttpsAbort(Url(cmd.Arg(0), "/slow")));
    }

    /** Back to a fresh start (CadCore.Reset). */
    static void Reset()
    {
        s_Socket = null;
    }

    private static String Url(String arg, String path)
    {
        if (arg.isEmpty())
            return NetworkServerStandIn.Url(path);
        return arg.startsWith("/") ? NetworkServerStandIn.Url(arg) : arg;
    }

    private static String SocketUrl(String arg)
    {
        if (arg.isEmpty())
            return NetworkServerStandIn.SocketUrl("/socket");
        return arg.startsWith("/") ? NetworkServerStandIn.SocketUrl(arg) : arg;
    }

    private static Map<String, String> Headers()
    {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "text/plain");
        headers.put("X-Client", "CadCore");
        return headers;
    }

    /** A request through CFxNetworkAccessManager; the reply comes back to the request's CFxNetworkReply. */
    public static CFxNetworkRequest Request(String method, String url)
    {
        CFxNetworkRequest request = CadCore.NewNetworkRequest(url, Headers());
        CadCore.Record("CFxNetworkAccessManager.DoRequest", url, method);
        new CFxNetworkAccessManager().DoRequest(request, method);
        return request;
    }

    /** Opens a web socket as the core does: its Java peer, its address, then Open with a request. */
    public static void OpenSocket(String url)
    {
        try
        {
            Constructor<CFxWebSocket> c = CFxWebSocket.class.getDeclaredConstructor();
            c.setAccessible(true);
            CFxWebSocket socket = c.newInstance();
            socket.SetThis(CadCore.NewAddress());
            CadCore.Record("CFxWebSocket.Open", url);
            socket.Open(CadCore.NewNetworkRequest(url, Headers()));
            s_Socket = socket;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void CloseSocket()
    {
        CFxWebSocket socket = s_Socket;
        s_Socket = null;
        if (socket == null)
        {
            CadCore.PrintMessage("No web socket is open.");
            return;
        }
        CadCore.Record("CFxWebSocket.Close", 1000, "done");
        socket.Close(1000, "done");
    }

    private static CFxHttpsRequest StartHttps(String method, String url, int length)
    {
        JSONObject params = new JSONObject();
        try
        {
            JSONObject headers = new JSONObject(Headers());
            if (length >= 0)
            {
                headers.put("Content-Type", "text/plain");
                headers.put("Content-Length", Integer.toString(length));
            }
            params.put("url", url);
            params.put("requestMethod", method);
            params.put("headers", headers);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        CFxHttpsRequest request = new CFxHttpsRequest();
        CadCore.Record("CFxHttpsRequest.startHttpsRequest", params.toString());
        request.startHttpsRequest(params.toString());
        return request;
    }

    private static int Write(CFxHttpsRequest request, byte[] data)
    {
        int n = (Integer) CadCore.CallMethod(request, "writeHttpsBody", new Class<?>[] { byte[].class }, (Object) data);
        CadCore.Record("CFxHttpsRequest.writeHttpsBody", data.length, n);
        return n;
    }

    private static int Read(CFxHttpsRequest request, byte[] buffer)
    {
        return (Integer) CadCore.CallMethod(request, "readHttpsReply", new Class<?>[] { byte[].class }, (Object) buffer);
    }

    /**
     * An HTTPS request: the body (if any) is written and closed with an empty write, then the reply
     * is read to its end. Returns the reply's text ("" when nothing could be read).
     */
    public static String Https(String method, String url, String body)
    {
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        CFxHttpsRequest request = StartHttps(method, url, data == null ? -1 : data.length);
        if (data != null && Write(request, data) == data.length)
            Write(request, new byte[0]);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = Read(request, buffer)) > 0)
            reply.write(buffer, 0, n);
        String text = new String(reply.toByteArray(), StandardCharsets.UTF_8);
        CadCore.Record("CFxHttpsRequest.readHttpsReply", reply.size(), text);
        CadCore.PrintMessage("HTTPS " + method + " " + url + ": " + reply.size() + " bytes " + text);
        return text;
    }

    /** An HTTPS request that the core aborts at once; then its read ends without waiting for the reply. */
    public static int HttpsAbort(String url)
    {
        CFxHttpsRequest request = StartHttps("GET", url, -1);
        long t0 = System.currentTimeMillis();
        CadCore.CallMethod(request, "abort", new Class<?>[0]);
        int n = Read(request, new byte[4096]);
        CadCore.Record("CFxHttpsRequest.abort", n, (int) (System.currentTimeMillis() - t0));
        CadCore.PrintMessage("HTTPS request aborted");
        return n;
    }
}
