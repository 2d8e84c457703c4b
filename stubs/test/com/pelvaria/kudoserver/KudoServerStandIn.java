// Stand-in for the Kudo cloud server (R.string.kudo_url, reached through filebrowser/CFxCloudStorage):
// the real server can't be had. An HTTPS server on 127.0.0.1:8471 (its key is made at build time,
// see the pom's kudo-keystore step), backed by a folder laid out as <storage type>/<account>/..., one
// folder per integration account. It answers the requests the app sends with the real files' ids,
// names, sizes, dates and contents:
// - POST /users/foreign (headers token, deviceId): a session for the token set with start(), else 401;
// - GET /integration/accounts, PUT /integration/account {"id","type"}, GET /files (the account's root),
//   GET /folders/{id}: the storages, accounts and folder listings;
// - GET /files/{id}/session, POST /files/{id}/session {"fileId","mode"}, DELETE /files/{id}/session
//   (header xSessionId): file sessions, one in edit mode at a time;
// - GET /files/{id}/data, POST /files (multipart part "0": a new file, header folderId, or a new
//   version, headers fileId and xSessionId of an edit session), PUT /files|folders/{id}/trash,
//   GET /files/{id}/link, POST /logout;
// - without a session: the storages' icons, thumbnails (<folder>/.thumbnails/<file name>.png) and
//   shared links.
// Every other request without a valid sessionId header gets 401. Ids are the items' paths below the
// folder, base64url-encoded. Trashed items move to <folder>/.trash.
package com.pelvaria.kudoserver;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvaria.driveserver.DriveServerStandIn;
import com.pelvaria.netserver.NetworkServerStandIn;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class KudoServerStandIn
{
    /** The port of R.string.kudo_url. */
    public static final int PORT = 8471;
    public static final String URL = "https://127.0.0.1:" + PORT;

    private static final class FileSession
    {
        String m_sFileId;
        String m_sMode;
    }

    private static HttpsServer s_Server;
    private static File s_Root;
    private static String s_sToken;
    private static String s_sUser;
    /** user session id -> the account folder entered with PUT /integration/account ("" before) */
    private static final Map<String, String> s_Sessions = new HashMap<String, String>();
    private static final Map<String, FileSession> s_FileSessions = new HashMap<String, FileSession>();
    private static final List<String> s_Requests = new ArrayList<String>();

    private KudoServerStandIn()
    {
    }

    /**
     * Serves root (made if missing) and accepts token for user; starts the server unless it runs.
     * Sessions of an earlier start end.
     */
    public static synchronized void start(File root, String token, String user)
    {
        root.mkdirs();
        s_Root = root;
        s_sToken = token;
        s_sUser = user;
        s_Sessions.clear();
        s_FileSessions.clear();
        s_Requests.clear();
        if (s_Server != null)
            return;
        try
        {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(NetworkServerStandIn.TlsContext()));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", new Handler());
            server.start();
            s_Server = server;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Kudo server stand-in not started", e);
        }
    }

    /** "METHOD /path" of each request since start(), oldest first. */
    public static synchronized List<String> Requests()
    {
        return new ArrayList<String>(s_Requests);
    }

    /** The open file sessions as "fileId mode". */
    public static synchronized List<String> FileSessions()
    {
        List<String> out = new ArrayList<String>();
        for (FileSession s : s_FileSessions.values())
            out.add(s.m_sFileId + " " + s.m_sMode);
        return out;
    }

    /** The id the server gives an item at this path below its folder ("Storage/alice/a.dwg"). */
    public static String IdOf(String relativePath)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(relativePath.getBytes(StandardCharsets.UTF_8));
    }

    private static String IdOf(File f)
    {
        return IdOf(s_Root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
    }

    /** The item of an id, or null when the id is not a path inside the folder. */
    private static File FileOf(String id)
    {
        String rel;
        try
        {
            rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        for (String part : rel.split("/"))
            if (part.isEmpty() || part.startsWith("."))
                return null;
        return new File(s_Root, rel);
    }

    private static final class Reply
    {
        int m_iStatus;
        byte[] m_Body;
        String m_sType = "application/json";

        Reply(int status, JsonObject json)
        {
            m_iStatus = status;
            m_Body = (json == null ? "" : json.toString()).getBytes(StandardCharsets.UTF_8);
        }

        Reply(byte[] data, String type)
        {
            m_iStatus = 200;
            m_Body = data;
            m_sType = type;
        }
    }

    private static Reply Status(int status)
    {
        return new Reply(status, null);
    }

    private static final class Handler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            Reply reply;
            try
            {
                byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
                synchronized (KudoServerStandIn.class)
                {
                    s_Requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                    reply = Answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
                }
            }
            catch (RuntimeException | IOException e)
            {
                e.printStackTrace();
                reply = Status(500);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.m_sType);
            exchange.sendResponseHeaders(reply.m_iStatus, reply.m_Body.length == 0 ? -1 : reply.m_Body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply.m_Body);
            }
        }
    }

    private static Reply Answer(String method, String path, Headers headers, byte[] body) throws IOException
    {
        List<String> p = new ArrayList<String>(Arrays.asList(path.replaceFirst("^/", "").split("/")));
        String first = p.get(0);
        // without a session
        if (method.equals("POST") && path.equals("/users/foreign"))
            return Login(headers.getFirst("token"));
        if (method.equals("GET") && first.equals("icons") && p.size() == 2)
            return Icon();
        if (method.equals("GET") && (first.equals("thumbnails") || first.equals("shared")) && p.size() == 2)
        {
            File f = FileOf(p.get(1));
            if (f != null && first.equals("thumbnails"))
                f = new File(f.getParentFile(), ".thumbnails/" + f.getName() + ".png");
            return f == null || !f.isFile() ? Status(404) : new Reply(Files.readAllBytes(f.toPath()), "application/octet-stream");
        }
        String session = headers.getFirst("sessionId");
        if (session == null || !s_Sessions.containsKey(session))
            return Status(401);

        if (method.equals("POST") && path.equals("/logout"))
        {
            s_Sessions.remove(session);
            return Status(200);
        }
        if (method.equals("GET") && path.equals("/integration/accounts"))
            return Accounts();
        if (method.equals("PUT") && path.equals("/integration/account"))
        {
            JsonObject o = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            File account = FileOf(o.get("id").getAsString());
            if (account == null || !account.isDirectory() || !Key(account.getParentFile().getName()).equalsIgnoreCase(o.get("type").getAsString()))
                return Status(404);
            s_Sessions.put(session, s_Root.toPath().relativize(account.toPath()).toString());
            return Status(200);
        }
        if (method.equals("GET") && path.equals("/files"))
        {
            String account = s_Sessions.get(session);
            return account.isEmpty() ? Status(404) : Listing(new File(s_Root, account));
        }
        if (method.equals("POST") && path.equals("/files"))
            return Upload(session, headers, body);
        if (p.size() < 2)
            return Status(404);
        File item = FileOf(p.get(1));
        if (item == null || !item.exists())
            return Status(404);
        String id = p.get(1);
        String op = p.size() > 2 ? p.get(2) : "";
        if (first.equals("folders") && item.isDirectory())
        {
            if (method.equals("GET") && op.isEmpty())
                return Listing(item);
            if (method.equals("PUT") && op.equals("trash"))
                return Trash(item);
        }
        if (!first.equals("files") || !item.isFile())
            return Status(404);
        if (method.equals("GET") && op.equals("data"))
            return new Reply(Files.readAllBytes(item.toPath()), "application/octet-stream");
        if (method.equals("PUT") && op.equals("trash"))
        {
            s_FileSessions.values().removeIf(s -> s.m_sFileId.equals(id));
            return Trash(item);
        }
        if (method.equals("GET") && op.equals("link"))
        {
            JsonObject o = new JsonObject();
            o.addProperty("link", URL + "/shared/" + id);
            return new Reply(200, o);
        }
        if (op.equals("session"))
            return Session(method, id, headers, body);
        return Status(404);
    }

    private static Reply Login(String token)
    {
        if (s_sToken == null || !s_sToken.equals(token))
            return Status(401);
        String sessionId = UUID.randomUUID().toString();
        s_Sessions.put(sessionId, "");
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", sessionId);
        o.addProperty("username", s_sUser);
        o.addProperty("userId", IdOf("users/" + s_sUser));
        return new Reply(200, o);
    }

    /** The key of a storage type: its folder's name in lower case, letters and digits only. */
    private static String Key(String storage)
    {
        return storage.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static List<File> Children(File dir, boolean folders)
    {
        List<File> out = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null)
            for (File f : list)
                if (!f.getName().startsWith(".") && (folders ? f.isDirectory() : f.isFile()))
                    out.add(f);
        Collections.sort(out);
        return out;
    }

    private static Reply Accounts()
    {
        JsonObject o = new JsonObject();
        for (File storage : Children(s_Root, true))
        {
            String key = Key(storage.getName());
            o.addProperty(key + "_name", storage.getName());
            o.addProperty(key + "_icon_png", URL + "/icons/" + key + ".png");
            JsonArray accounts = new JsonArray();
            for (File account : Children(storage, true))
            {
                JsonObject a = new JsonObject();
                a.addProperty(key + "_id", IdOf(account));
                a.addProperty(key + "_username", account.getName());
                accounts.add(a);
            }
            o.add(key, accounts);
        }
        return new Reply(200, o);
    }

    /** A storage's icon: a small PNG. */
    private static Reply Icon() throws IOException
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                image.setRGB(x, y, 0x2a6fdb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(out.toByteArray(), "image/png");
    }

    private static Reply Listing(File dir) throws IOException
    {
        JsonArray folders = new JsonArray();
        for (File f : Children(dir, true))
        {
            JsonObject o = new JsonObject();
            o.addProperty("_id", IdOf(f));
            o.addProperty("name", f.getName());
            folders.add(o);
        }
        // the owner is the account the folder belongs to
        String owner = s_Root.toPath().relativize(dir.toPath()).getName(1).toString();
        JsonArray files = new JsonArray();
        for (File f : Children(dir, false))
        {
            JsonObject o = new JsonObject();
            o.addProperty("_id", IdOf(f));
            o.addProperty("filename", f.getName());
            if (new File(dir, ".thumbnails/" + f.getName() + ".png").isFile())
                o.addProperty("thumbnail", "/thumbnails/" + IdOf(f));
            o.addProperty("creationDate", Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis());
            o.addProperty("size", Size(f.length()));
            o.addProperty("owner", owner);
            o.addProperty("updateDate", f.lastModified());
            o.addProperty("viewOnly", !f.canWrite());
            files.add(o);
        }
        JsonObject results = new JsonObject();
        results.add("folders", folders);
        results.add("files", files);
        JsonObject o = new JsonObject();
        o.add("results", results);
        return new Reply(200, o);
    }

    /** "512 B", "12.3 kB", "4.1 MB", "1.2 GB" */
    private static String Size(long n)
    {
        if (n < 1000)
            return n + " B";
        if (n < 1000000)
            return String.format(Locale.ROOT, "%.1f kB", n / 1e3);
        if (n < 1000000000)
            return String.format(Locale.ROOT, "%.1f MB", n / 1e6);
        return String.format(Locale.ROOT, "%.1f GB", n / 1e9);
    }

    private static Reply Session(String method, String fileId, Headers headers, byte[] body)
    {
        if (method.equals("GET"))
        {
            JsonArray results = new JsonArray();
            for (Map.Entry<String, FileSession> e : s_FileSessions.entrySet())
            {
                if (!e.getValue().m_sFileId.equals(fileId))
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("fSessionId", e.getKey());
                o.addProperty("mode", e.getValue().m_sMode);
                o.addProperty("fileId", fileId);
                results.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return new Reply(200, o);
        }
        if (method.equals("POST"))
        {
            String mode = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("mode").getAsString();
            if (!mode.equals("edit") && !mode.equals("view"))
                return Status(400);
            if (mode.equals("edit"))
                for (FileSession s : s_FileSessions.values())
                    if (s.m_sFileId.equals(fileId) && s.m_sMode.equals("edit"))
                        return Status(409);
            FileSession s = new FileSession();
            s.m_sFileId = fileId;
            s.m_sMode = mode;
            String id = UUID.randomUUID().toString();
            s_FileSessions.put(id, s);
            JsonObject o = new JsonObject();
            o.addProperty("_id", id);
            return new Reply(200, o);
        }
        if (method.equals("DELETE"))
        {
            FileSession s = s_FileSessions.get(headers.getFirst("xSessionId"));
            if (s == null || !s.m_sFileId.equals(fileId))
                return Status(404);
            s_FileSessions.remove(headers.getFirst("xSessionId"));
            return Status(200);
        }
        return Status(405);
    }

    /**
     * POST /files: the multipart body's part "0" (read leniently: it may start with CRLF and lack
     * the closing boundary) is a new version of fileId, or a new file in folderId (the account's
     * root without it).
     */
    private static Reply Upload(String session, Headers headers, byte[] body) throws IOException
    {
        String type = headers.getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0)
            return Status(400);
        String delimiter = "--" + type.substring(b + "boundary=".length()).trim();
        byte[] boundary = delimiter.getBytes(StandardCharsets.ISO_8859_1);
        int start = DriveServerStandIn.IndexOf(body, boundary, 0);
        int headEnd = start < 0 ? -1 : DriveServerStandIn.IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headEnd < 0)
            return Status(400);
        String partHead = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(partHead);
        if (!m.find())
            return Status(400);
        String name = m.group(1);
        int dataStart = headEnd + 4;
        int end = DriveServerStandIn.IndexOf(body, ("\r\n" + delimiter).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        byte[] data = Arrays.copyOfRange(body, dataStart, end < 0 ? body.length : end);

        String fileId = headers.getFirst("fileId");
        File target;
        if (fileId != null)
        {
            FileSession s = s_FileSessions.get(headers.getFirst("xSessionId"));
            target = FileOf(fileId);
            if (target == null || !target.isFile())
                return Status(404);
            if (s == null || !s.m_sFileId.equals(fileId) || !s.m_sMode.equals("edit"))
                return Status(409);
        }
        else
        {
            String folderId = headers.getFirst("folderId");
            File folder = folderId != null ? FileOf(folderId) : new File(s_Root, s_Sessions.get(session));
            if (folder == null || !folder.isDirectory() || (folderId == null && s_Sessions.get(session).isEmpty()))
                return Status(404);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
                return Status(400);
            target = new File(folder, name);
            if (target.exists())
                return Status(409);
        }
        Files.write(target.toPath(), data);
        JsonObject o = new JsonObject();
        o.addProperty("fileId", IdOf(target));
        return new Reply(200, o);
    }

    private static Reply Trash(File item) throws IOException
    {
        File trash = new File(s_Root, ".trash");
        trash.mkdirs();
        Files.move(item.toPath(), new File(trash, item.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Status(200);
    }
}
