package nlk.util;

import java.io.File;
import java.net.URLConnection;
import java.util.Hashtable;

import nlk.base.MIMEType;

/**
 * Maps file names to content types and back, and binary part types to their XML forms.
 */
public class MIMETypeFileInfoMapper
{
    private static final Hashtable<String, String> _byExtension = new Hashtable<String, String>();

    private static final Hashtable<String, String> _xmlTypes = new Hashtable<String, String>();

    static
    {
        String[][] ext = { { "cxl", "application/cmap+xml" }, { "cmap", "x-cmap/x-storable" },
            { "url", "x-nlk-url/x-url" }, { "alias", "x-nlk-alias/x-binary" }, { "jpg", "image/jpeg" },
            { "jpeg", "image/jpeg" }, { "gif", "image/gif" }, { "png", "image/png" }, { "bmp", "image/bmp" },
            { "pdf", "application/pdf" }, { "txt", "text/plain" }, { "html", "text/html" }, { "htm", "text/html" },
            { "xml", "application/xml" }, { "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "mov", "video/quicktime" },
            { "avi", "video/x-msvideo" }, { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "zip", "application/zip" } };
        for (String[] e : ext)
            _byExtension.put(e[0], e[1]);
        String[][] xml = { { "x-cmap/x-storable", "application/cmap+xml" },
            { "x-annotations/x-storable", "application/annotations+xml" },
            { "x-cmap/x-discussionthread", "application/discussionthread+xml" },
            { "x-presentation/x-storable", "application/presentation+xml" },
            { "x-soup/x-storable", "application/soup+xml" } };
        for (String[] x : xml)
        {
            _xmlTypes.put(x[0], x[1]);
            _xmlTypes.put(x[1], x[0]);
        }
    }

    /** The type of a file, from its extension; application/octet-stream when it is not known. */
    public static MIMEType getMIMEType(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : _byExtension.get(name.substring(dot + 1).toLowerCase());
        if (type == null)
            type = URLConnection.guessContentTypeFromName(name);
        if (type == null)
            type = "application/octet-stream";
        int slash = type.indexOf('/');
        return new MIMEType(type.substring(0, slash), type.substring(slash + 1));
    }

    /** The name a resource gets from its file name: the name without its directory and, if known, its extension. */
    public static String getResourceName(String fileName, MIMEType type)
    {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0 && _byExtension.containsKey(name.substring(dot + 1).toLowerCase()))
            name = name.substring(0, dot);
        return name;
    }

    /** The XML type of a binary part type, or the binary type of an XML one; null when there is none. */
    public static String switchContentType(String contentType)
    {
        return contentType == null ? null : _xmlTypes.get(contentType.toLowerCase());
    }
}
