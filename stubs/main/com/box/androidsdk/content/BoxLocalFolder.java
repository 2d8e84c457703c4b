// Stand-in for the Box Android SDK (not served): the local folder that stands for the account's
// files. The folder is the "box.root" system property, by default "box" under java.io.tmpdir.
// The root folder's id is "0"; any other item's id is the decimal number whose bytes are its
// path below the root ("/a/b.dwg" in UTF-8), so ids are stable and map back to paths.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Date;

final class BoxLocalFolder
{
    static final String ROOT_ID = "0";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private BoxLocalFolder()
    {
    }

    static File root()
    {
        String path = System.getProperty("box.root", new File(System.getProperty("java.io.tmpdir"), "box").getPath());
        File root = new File(path).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    static void checkSignedIn(BoxSession session) throws BoxException
    {
        if (session.getUser() == null)
            throw new BoxException("Not signed in");
    }

    static String idOf(File file)
    {
        String rootPath = root().getPath();
        String rel = file.getPath().substring(rootPath.length()).replace(File.separatorChar, '/');
        if (rel.isEmpty())
            return ROOT_ID;
        return new BigInteger(1, rel.getBytes(UTF8)).toString();
    }

    /** The file or folder that id names (it may not exist); BoxException for an id that names none. */
    static File fileOf(String id) throws BoxException
    {
        File root = root();
        if (ROOT_ID.equals(id))
            return root;
        String rel;
        try
        {
            byte[] bytes = new BigInteger(id).toByteArray();
            int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
            rel = new String(bytes, start, bytes.length - start, UTF8);
        }
        catch (NumberFormatException e)
        {
            throw new BoxException("Not found: " + id);
        }
        if (!rel.startsWith("/"))
            throw new BoxException("Not found: " + id);
        File file = root;
        for (String name : rel.substring(1).split("/", -1))
            file = new File(file, name);
        return file;
    }

    static File folderOf(String id) throws BoxException
    {
        File folder = fileOf(id);
        if (!folder.isDirectory())
            throw new BoxException("Folder not found: " + id);
        return folder;
    }

    static File regularFileOf(String id) throws BoxException
    {
        File file = fileOf(id);
        if (!file.isFile())
            throw new BoxException("File not found: " + id);
        return file;
    }

    /** The item for a file or folder. */
    static BoxItem itemOf(File file)
    {
        Long size = sizeOf(file);
        Date modifiedAt = new Date(file.lastModified());
        Date contentModifiedAt = new Date(file.lastModified());
        String name = file.getName();
        if (file.isDirectory())
            return new BoxFolder(idOf(file), ROOT_ID.equals(idOf(file)) ? "All Files" : name, size, modifiedAt, contentModifiedAt);
        return new BoxFile(idOf(file), name, size, modifiedAt, contentModifiedAt);
    }

    private static long sizeOf(File file)
    {
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                size += sizeOf(child);
        }
        return size;
    }

    static void copy(File source, OutputStream destination) throws IOException
    {
        InputStream in = new FileInputStream(source);
        try
        {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                destination.write(buffer, 0, n);
            destination.flush();
        }
        finally
        {
            in.close();
        }
    }
}
