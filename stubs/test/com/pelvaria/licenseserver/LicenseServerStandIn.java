// Stand-in for the licence and sign-in server (R.string.activation_url, reached through
// licensing/android/ApiService and LicenseApi): the real server can't be had. It knows no account,
// token or key, so it refuses every request, with the answers the app's callbacks read:
// - POST /activation/activate with e-mail and password (a login): 401, wrong credentials;
// - POST /activation/activate with a token, and /activation/trial: 200 with bindStatus -1 and no
//   license (a refused activation);
// - POST /activate (the other product's activation): 200 with no license;
// - POST /activation/unbind, the capability and export requests, /user/create: 401 (refused).
// It makes no key and grants nothing.
package com.pelvaria.licenseserver;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn
{
    /** The port of R.string.activation_url. */
    public static final int PORT = 8470;

    private static HttpServer s_Server;

    private LicenseServerStandIn()
    {
    }

    /**
     * Starts the server on 127.0.0.1:PORT unless it runs already (in this class loader, or left
     * by an earlier test of the same JVM, which answers the same way).
     */
    public static synchronized void startOnce()
    {
        if (s_Server != null)
            return;
        try
        {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", new Refusal());
            server.start();
            s_Server = server;
        }
        catch (BindException e)
        {
            // taken: an earlier start in this JVM serves it
        }
        catch (IOException e)
        {
            throw new IllegalStateException("licence server stand-in not started", e);
        }
    }

    private static final class Refusal implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = parse(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject answer = new JsonObject();
            int status;
            if (path.equals("/activation/activate") && body.has("password"))
            {
                status = 401;
                answer.addProperty("result", 401);
                answer.addProperty("message", "Incorrect e-mail address or password");
            }
            else if (path.equals("/activation/activate") || path.equals("/activation/trial"))
            {
                status = 200;
                answer.addProperty("result", -1);
                answer.addProperty("bindStatus", -1);
                answer.addProperty("message", "No license for this device");
            }
            else if (path.equals("/activate"))
            {
                status = 200;
                answer.addProperty("result", -1);
                answer.addProperty("message", "No license for this device");
            }
            else
            {
                status = 401;
                answer.addProperty("result", 401);
                answer.addProperty("message", "Unknown token");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }

        private static JsonObject parse(String text)
        {
            try
            {
                JsonElement e = new JsonParser().parse(text);
                if (e != null && e.isJsonObject())
                    return e.getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                // not JSON (a query-only request): an empty body
            }
            return new JsonObject();
        }
    }
}
