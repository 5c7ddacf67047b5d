package nlk.util;

import java.util.Hashtable;

import javax.swing.ImageIcon;

import nlk.base.ResourceInfo;

/**
 * The names and icons the windows show for the types of resources.
 */
public class IconMapper
{
    private static final Hashtable<String, String> _names = new Hashtable<String, String>();
    private static ImageIcon _icon;

    static
    {
        String[][] names = { { "x-cmap/x-storable", "CMap" }, { "application/cmap+xml", "CMap" },
            { "x-nlk-project/x-binary", "Folder" }, { "x-nlk-alias/x-binary", "Alias" },
            { "x-nlk-url/x-url", "Web Address" }, { "text/html", "Web Page" }, { "text/plain", "Text" },
            { "application/pdf", "PDF Document" }, { "image", "Image" }, { "audio", "Sound" },
            { "video", "Movie" } };
        for (String[] n : names)
            _names.put(n[0], n[1]);
    }

    /** The name users see for a MIME type ("major/minor"), or null if it is unknown. */
    public static String getUserFriendlyName(String mimeType)
    {
        if (mimeType == null)
            return null;
        String name = _names.get(mimeType.toLowerCase());
        int slash = mimeType.indexOf('/');
        if (name == null && slash > 0)
            name = _names.get(mimeType.substring(0, slash).toLowerCase());
        return name;
    }

    /** The icon of a resource in the windows' lists. */
    public static synchronized ImageIcon getResourceIcon(ResourceInfo ri)
    {
        if (_icon == null)
            _icon = new ImageIcon(IconMapper.class.getResource("icons/resource.gif"));
        return _icon;
    }
}
