// Stand-in for the Google Drive v2 service (R.string.gdrive_root_url, reached through the Drive
// client in CFxGoogleDriveConnection): the real service can't be had. It serves one account whose
// files are a local folder, the "drive.root" system property (read at each request; by default
// "drive" under java.io.tmpdir). The root folder's id is "root"; any other item's id is its path
// below the root ("/a/b.dwg") in URL-safe Base64, so ids are stable and map back to paths. It
// answers the requests the connection sends:
// - GET drive/v2/files?q=...: the terms "'<id>' in parents", "title = '<t>'", "mimeType = '<m>'"
//   and "trashed = false", joined by "and" (nothing is ever in the trash);
// - POST drive/v2/files: a new folder (or empty file) from the JSON metadata (title, parents);
// - POST upload/drive/v2/files?uploadType=multipart: a new file, metadata and content;
// - PUT upload/drive/v2/files/<id>?uploadType=media|multipart: new content for a file;
// - GET drive/v2/files/<id>?alt=media: its content, DELETE drive/v2/files/<id>;
// - GET drive/v2/about: the account's user (the "drive.user" property, by default user.name).
// Request bodies may be gzip-encoded. A title already used in the folder is refused (409).
package com.pelvaria.driveserver;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Runs a local HTTP server whose single handler routes each request, by method and path, to an
 * operation on a folder on disk. It answers a DriveError as a JSON error body with that error's
 * code, and any other runtime failure as a 500. Ids and files convert both ways through idOf and
 * fileOf, and metadataOf builds the JSON item for each file it answers. startOnce must have run
 * before the client sends requests; s_Server and a system property mark the server as started.
 */
public final class DriveServerStandIn
{
    /** The port of R.string.gdrive_root_url. */
    public static final int PORT = 8473;

    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String ROOT_ID = "root";
    private static final String STARTED = "com.pelvaria.driveserver.started";
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private static HttpServer s_Server;

    private DriveServerStandIn()
    {
    }

    /**
     * Starts the server on 127.0.0.1:PORT unless it runs already in this JVM (in this class loader,
     * or in another one, which answers the same way). While another program holds the port, it
     * waits up to 30 s for it.
     */
    public static synchronized void startOnce()
    {
        if (s_Server != null)
            return;
        for (int i = 0; ; i++)
        {
            try
            {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.createContext("/", new Handler());
                server.start();
                s_Server = server;
                System.setProperty(STARTED, "true");
                return;
            }
            catch (BindException e)
            {
                if (Boolean.getBoolean(STARTED))
                    return;
                if (i >= 300)
                    throw new IllegalStateException("port " + PORT + " is taken by another program", e);
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Drive stand-in not started", ie);
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Drive stand-in not started", e);
            }
        }
    }

    /** The folder that holds the account's files. */
    public static java.io.File root()
    {
        String path = System.getProperty("drive.root", new java.io.File(System.getProperty("java.io.tmpdir"), "drive").getPath());
        java.io.File root = new java.io.File(path).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    static String idOf(java.io.File file)
    {
        String rel = file.getAbsolutePath().substring(root().getPath().length()).replace(java.io.File.separatorChar, '/');
        if (rel.isEmpty())
            return ROOT_ID;
        // Drive gives opaque ids that stay the same when an item is renamed or moved; here the id
        // comes from the path, so renaming or moving an item on disk changes its id.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The file or folder that an id names (it may not exist); null for an id that names none. */
    static java.io.File fileOf(String id)
    {
        if (ROOT_ID.equals(id))
            return root();
        String rel;
        try
        {
            rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        if (!rel.startsWith("/"))
            return null;
        java.io.File file = root();
        for (String name : rel.substring(1).split("/", -1))
        {
            if (name.isEmpty() || name.equals(".") || name.equals(".."))
                return null;
            file = new java.io.File(file, name);
        }
        return file;
    }

    static File metadataOf(java.io.File f)
    {
        String id = idOf(f);
        File file = new File().setId(id).setTitle(f.getName()).setModifiedDate(new DateTime(false, f.lastModified(), 0));
        if (f.isDirectory())
            return file.setMimeType(FOLDER_MIME_TYPE);
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        // Drive's webContentLink points at Google's download service; this one points at this
        // server's own alt=media route.
        String url = "http://127.0.0.1:" + PORT + "/drive/v2/files/" + id + "?alt=media";
        return file.setMimeType(mime != null ? mime : "application/octet-stream").setFileSize(f.length())
                .setWebContentLink(url);
    }

    /** An answer other than 200, with Drive's error body. */
    private static class DriveError extends Exception
    {
        final int m_iCode;

        DriveError(int code, String message)
        {
            super(message);
            m_iCode = code;
        }
    }

    private static class Handler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            try
            {
                Answer(exchange);
            }
            catch (DriveError e)
            {
                Send(exchange, e.m_iCode, "{\"error\":{\"code\":" + e.m_iCode + ",\"message\":" + JSON.toString(e.getMessage()) + "}}");
            }
            catch (RuntimeException e)
            {
                Send(exchange, 500, "{\"error\":{\"code\":500,\"message\":" + JSON.toString(String.valueOf(e)) + "}}");
            }
            finally
            {
                exchange.close();
            }
        }

        private void Answer(HttpExchange exchange) throws IOException, DriveError
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = Query(exchange.getRequestURI().getRawQuery());

            if (path.equals("/drive/v2/about") && method.equals("GET"))
            {
                // Only the name and the user are filled in, while Drive's About also carries quota
                // and other account fields.
                String name = System.getProperty("drive.user", System.getProperty("user.name", "local"));
                About about = new About().setName(name)
                        .setUser(new User().setDisplayName(name).setEmailAddress(name));
                Send(exchange, 200, JSON.toString(about));
            }
            else if (path.equals("/drive/v2/files") && method.equals("GET"))
                Send(exchange, 200, JSON.toString(List(query.get("q"))));
            else if (path.equals("/drive/v2/files") && method.equals("POST"))
                Send(exchange, 200, JSON.toString(Insert(Metadata(Body(exchange)), null)));
            else if (path.equals("/upload/drive/v2/files") && method.equals("POST"))
            {
                byte[][] parts = Upload(exchange, query);
                if (parts[0] == null)
                    throw new DriveError(400, "A new file needs its metadata");
                Send(exchange, 200, JSON.toString(Insert(Metadata(parts[0]), parts[1])));
            }
            else if (path.startsWith("/upload/drive/v2/files/") && method.equals("PUT"))
            {
                java.io.File f = ExistingFile(path.substring("/upload/drive/v2/files/".length()));
                byte[][] parts = Upload(exchange, query);
                if (f.isDirectory())
                    throw new DriveError(400, "A folder has no content");
                // The metadata part of a multipart PUT is not applied, so a new title sent with
                // new content changes nothing here, unlike in Drive.
                Files.write(f.toPath(), parts[1]);
                Send(exchange, 200, JSON.toString(metadataOf(f)));
            }
            else if (path.startsWith("/drive/v2/files/") && method.equals("GET") && "media".equals(query.get("alt")))
            {
                java.io.File f = ExistingFile(path.substring("/drive/v2/files/".length()));
                if (f.isDirectory())
                    throw new DriveError(403, "Only files with binary content can be downloaded");
                exchange.getResponseHeaders().set("Content-Type", metadataOf(f).getMimeType());
                exchange.sendResponseHeaders(200, f.length());
                Files.copy(f.toPath(), exchange.getResponseBody());
            }
            else if (path.startsWith("/drive/v2/files/") && method.equals("DELETE"))
            {
                java.io.File f = ExistingFile(path.substring("/drive/v2/files/".length()));
                // Drive deletes a folder together with what is in it; here File.delete refuses a
                // folder that is not empty, and that answers 403.
                if (f.equals(root()) || !f.delete())
                    throw new DriveError(403, "Cannot delete " + f.getName());
                exchange.sendResponseHeaders(204, -1);
            }
            else
                throw new DriveError(404, "Not found: " + method + " " + path);
        }
    }

    private static java.io.File ExistingFile(String id) throws DriveError
    {
        java.io.File f = fileOf(id);
        if (f == null || !f.exists())
            throw new DriveError(404, "File not found: " + id);
        return f;
    }

    /** The files that match all terms of a query, folders first, each by title. */
    static FileList List(String q) throws DriveError
    {
        String parentId = null;
        String title = null;
        String mimeType = null;
        // Only these four term forms joined by and are understood; Drive's query language also has
        // or, not, contains and other fields, which answer 400 here, as does trashed = true.
        for (String term : SplitTerms(q == null ? "" : q))
        {
            String t = term.trim();
            if (t.endsWith(" in parents") && t.startsWith("'"))
                parentId = Literal(t.substring(0, t.length() - " in parents".length()).trim());
            else if (t.matches("title\\s*=.*"))
                title = Literal(t.substring(t.indexOf('=') + 1).trim());
            else if (t.matches("mimeType\\s*=.*"))
                mimeType = Literal(t.substring(t.indexOf('=') + 1).trim());
            else if (!t.isEmpty() && !t.matches("trashed\\s*=\\s*false"))
                throw new DriveError(400, "Invalid query term: " + t);
        }
        List<java.io.File> candidates = new ArrayList<java.io.File>();
        java.io.File parent = parentId == null ? null : fileOf(parentId);
        java.io.File[] children = parent == null ? null : parent.listFiles();
        if (children != null)
            candidates.addAll(Arrays.asList(children));
        Collections.sort(candidates, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        List<File> items = new ArrayList<File>();
        for (java.io.File f : candidates)
        {
            File md = metadataOf(f);
            if ((title != null && !title.equals(md.getTitle())) || (mimeType != null && !mimeType.equals(md.getMimeType())))
                continue;
            items.add(md);
        }
        // Every match goes into one list with no nextPageToken, whereas Drive pages its results;
        // maxResults and pageToken are ignored.
        return new FileList().setItems(items);
    }

    /** Splits at the "and"s that are outside quotes. */
    private static List<String> SplitTerms(String q)
    {
        List<String> terms = new ArrayList<String>();
        StringBuilder term = new StringBuilder();
        boolean bQuoted = false;
        for (int i = 0; i < q.length(); i++)
        {
            char c = q.charAt(i);
            if (bQuoted && c == '\\' && i + 1 < q.length())
            {
                term.append(c).append(q.charAt(++i));
                continue;
            }
            if (c == '\'')
                bQuoted = !bQuoted;
            if (!bQuoted && q.regionMatches(true, i, " and ", 0, 5))
            {
                terms.add(term.toString());
                term.setLength(0);
                i += 4;
                continue;
            }
            term.append(c);
        }
        terms.add(term.toString());
        return terms;
    }

    /** 'it\'s' -> it's */
    private static String Literal(String s) throws DriveError
    {
        if (s.length() < 2 || !s.startsWith("'") || !s.endsWith("'"))
            throw new DriveError(400, "Invalid value: " + s);
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1)
                c = s.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }

    private static File Metadata(byte[] json) throws IOException
    {
        return JSON.fromInputStream(new ByteArrayInputStream(json), StandardCharsets.UTF_8, File.class);
    }

    /** A new file (with content) or, for the folder MIME type, a new folder, in its first parent. */
    private static File Insert(File metadata, byte[] content) throws IOException, DriveError
    {
        String parentId = metadata.getParents() != null && !metadata.getParents().isEmpty() ? metadata.getParents().get(0).getId() : ROOT_ID;
        java.io.File parent = fileOf(parentId);
        if (parent == null || !parent.isDirectory())
            throw new DriveError(404, "File not found: " + parentId);
        String title = metadata.getTitle();
        // Drive accepts slashes and these names in a title; here such titles are refused because
        // the title becomes a file name on disk.
        if (title == null || title.isEmpty() || title.equals(".") || title.equals("..") || title.indexOf('/') >= 0 || title.indexOf('\\') >= 0)
            throw new DriveError(400, "Invalid title: " + title);
        java.io.File f = new java.io.File(parent, title);
        // Drive allows several items with the same title in one folder; here a second one is
        // refused with 409.
        if (f.exists())
            throw new DriveError(409, "A file titled " + title + " is already in the folder");
        if (FOLDER_MIME_TYPE.equals(metadata.getMimeType()))
        {
            if (!f.mkdir())
                throw new DriveError(500, "Cannot create " + title);
        }
        else
            Files.write(f.toPath(), content != null ? content : new byte[0]);
        return metadataOf(f);
    }

    /** The metadata (or null) and the content of an upload request. */
    private static byte[][] Upload(HttpExchange exchange, Map<String, String> query) throws IOException, DriveError
    {
        byte[] body = Body(exchange);
        String type = query.get("uploadType");
        if ("media".equals(type))
            return new byte[][] { null, body };
        // Only media and multipart uploads are taken; Drive's resumable uploads get 400 here.
        if (!"multipart".equals(type))
            throw new DriveError(400, "Unsupported uploadType: " + type);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0)
            throw new DriveError(400, "No multipart boundary");
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        List<byte[]> parts = Parts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        if (parts.size() != 2)
            throw new DriveError(400, "A multipart upload has two parts, not " + parts.size());
        return new byte[][] { parts.get(0), parts.get(1) };
    }

    /** The bodies of the parts of a multipart body (each part's headers dropped). */
    private static List<byte[]> Parts(byte[] body, byte[] delimiter)
    {
        List<byte[]> parts = new ArrayList<byte[]>();
        int start = IndexOf(body, delimiter, 0);
        while (start >= 0)
        {
            int from = start + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-')
                break;   // the closing delimiter
            int next = IndexOf(body, delimiter, from);
            int end = next < 0 ? body.length : next;
            int headersEnd = IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd < 0 || headersEnd > end)
                break;
            int contentStart = headersEnd + 4;
            if (next >= 0 && end - 2 >= contentStart && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            parts.add(Arrays.copyOfRange(body, contentStart, end));
            start = next;
        }
        return parts;
    }

    /** Where pattern starts in data, from "from" on; -1 when it doesn't. */
    public static int IndexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] Body(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        return ByteStreams.toByteArray(in);
    }

    private static Map<String, String> Query(String raw) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void Send(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
