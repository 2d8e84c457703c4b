// Stand-in for the web services that the native CAD core reaches through the app's network classes
// (CFxNetworkAccessManager, CFxWebSocket, CFxHttpsRequest): okhttp's MockWebServer on this machine's
// loopback, over TLS with the build's stand-in certificate for 127.0.0.1 (see TlsContext). It answers:
// - GET /hello: 200, "hello", and the request's X-Client header back as X-Echo-Client;
// - POST /echo: 200, the request's method and body ("POST body"), X-Echo-Client as above;
// - /missing: 404 Not Found, "no such file";
// - /gone: 404 Not Found without a body;
// - /slow: 200 "late" after a 3 s delay before the headers (so a request can be aborted);
// - /socket: a web socket that greets with "welcome" and closes when asked.
// Every request and web socket event is logged (GetLog) for tests.
package com.pelvaria.netserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class NetworkServerStandIn
{
    private static MockWebServer s_Server;
    private static final List<String> s_Log = new ArrayList<String>();

    private NetworkServerStandIn()
    {
    }

    /** Starts the server on 127.0.0.1 (a free port) unless it runs already. */
    public static synchronized void startOnce()
    {
        if (s_Server != null)
            return;
        try
        {
            SSLContext tls = TlsContext();
            MockWebServer server = new MockWebServer();
            server.useHttps(tls.getSocketFactory(), false);
            server.setDispatcher(new Answers());
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            s_Server = server;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new IllegalStateException("network server stand-in not started", e);
        }
    }

    /** The https URL of a path, e.g. Url("/hello"). */
    public static String Url(String path)
    {
        startOnce();
        return "https://127.0.0.1:" + s_Server.getPort() + path;
    }

    /** The wss URL of a path, e.g. SocketUrl("/socket"). */
    public static String SocketUrl(String path)
    {
        startOnce();
        return "wss://127.0.0.1:" + s_Server.getPort() + path;
    }

    public static List<String> GetLog()
    {
        synchronized (s_Log)
        {
            return new ArrayList<String>(s_Log);
        }
    }

    private static void Log(String line)
    {
        synchronized (s_Log)
        {
            s_Log.add(line);
        }
    }

    private static final class Answers extends Dispatcher
    {
        @Override
        public MockResponse dispatch(RecordedRequest request)
        {
            String path = request.getPath();
            String body = request.getBody().readUtf8();
            String client = request.getHeader("X-Client");
            Log(request.getMethod() + " " + path + " X-Client=" + client + " body=" + body);
            MockResponse answer = new MockResponse();
            if (client != null)
                answer.setHeader("X-Echo-Client", client);
            if (path.equals("/hello") && request.getMethod().equals("GET"))
                return answer.setResponseCode(200).setHeader("Content-Type", "text/plain").setBody("hello");
            if (path.equals("/echo") && request.getMethod().equals("POST"))
                return answer.setResponseCode(200).setHeader("Content-Type", "text/plain")
                        .setBody(request.getMethod() + (body.isEmpty() ? "" : " " + body));
            if (path.equals("/slow"))
                return answer.setResponseCode(200).setBody("late").setHeadersDelay(3, TimeUnit.SECONDS);
            if (path.equals("/gone"))
                return answer.setResponseCode(404);
            if (path.equals("/socket"))
                return answer.withWebSocketUpgrade(new Socket());
            return answer.setResponseCode(404).setHeader("Content-Type", "text/plain").setBody("no such file");
        }
    }

    private static final class Socket extends WebSocketListener
    {
        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            Log("socket open");
            webSocket.send("welcome");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason)
        {
            Log("socket closing " + code + " " + reason);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response)
        {
            Log("socket failure " + t);
        }
    }

    /**
     * The TLS key of the build's stand-in servers (the pom makes it: system properties kudo.keystore
     * and kudo.storepass); the tests' JVM trusts its certificate through javax.net.ssl.trustStore.
     */
    public static SSLContext TlsContext() throws IOException, GeneralSecurityException
    {
        String file = System.getProperty("kudo.keystore");
        char[] password = System.getProperty("kudo.storepass", "").toCharArray();
        if (file == null)
            throw new IOException("no key store: system property kudo.keystore is not set");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }
}
