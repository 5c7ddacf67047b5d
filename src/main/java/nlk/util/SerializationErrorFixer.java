package nlk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectStreamClass;

/**
 * A stream of serialized objects in which the serialVersionUID of each class description is set to that of
 * the class here, so that data written by an older build of a class (for example ImageIcon) can still be read.
 */
public class SerializationErrorFixer extends FilterInputStream
{
    /** Marks a class description in a serialization stream. */
    private static final int TC_CLASSDESC = 0x72;

    /**
     * The classes a stored cmap or part holds, the model's and the JDK types they use: set on each stream that
     * reads one, so that no other class is made from the bytes.
     */
    public static final ObjectInputFilter STORED_CLASSES = ObjectInputFilter.Config.createFilter("nlk.base.*;"
        + "nlk.annotate.Annotations;nlk.dtclient.DTLinksPart;nlk.presentation.PresentationList;nlk.soup.client.SoupClient;"
        + "java.lang.Object;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.Boolean;"
        + "java.util.Vector;java.util.Hashtable;java.util.Map$Entry;java.util.Date;java.awt.Color;java.awt.Insets;java.awt.Point;"
        + "java.awt.Dimension;javax.swing.ImageIcon;javax.swing.ImageIcon$AccessibleImageIcon;!*");

    public SerializationErrorFixer(InputStream in) throws IOException
    {
        super(new ByteArrayInputStream(fix(readAll(in))));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Finds each class description (marker, name, 8-byte uid) naming a class here and writes its uid. */
    private static byte[] fix(byte[] b)
    {
        for (int i = 0; i + 3 < b.length; i++)
        {
            if ((b[i] & 0xff) != TC_CLASSDESC)
                continue;
            int len = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
            int uid = i + 3 + len;
            if (len == 0 || uid + 8 > b.length)
                continue;
            String name = new String(b, i + 3, len, java.nio.charset.StandardCharsets.UTF_8);
            if (!name.matches("[\\w$.\\[;]+"))
                continue;
            ObjectStreamClass osc;
            try
            {
                osc = ObjectStreamClass.lookup(Class.forName(name, false, SerializationErrorFixer.class.getClassLoader()));
            }
            catch (Throwable t)
            {
                continue;
            }
            if (osc == null)
                continue;
            long suid = osc.getSerialVersionUID();
            for (int k = 0; k < 8; k++)
                b[uid + k] = (byte) (suid >>> (56 - 8 * k));
            i = uid + 7;
        }
        return b;
    }
}
