package nlk.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLImporter;

/**
 * One part of a resource as read from the store, with the resource's info. The part is given as bytes in the
 * format asked for; readResource() turns it into an object (a serialized object, or a cmap from CXL).
 */
public class ResourceReader
{
    private ResourceInfo _info;

    private String _contentType;

    private byte[] _data;

    private InputStream _in;

    public ResourceReader(ResourceInfo info, String contentType, byte[] data)
    {
        _info = info;
        _contentType = contentType;
        _data = data;
    }

    public ResourceInfo getResourceInfo()
    {
        return _info;
    }

    /** The content type of the part. */
    public String getContentType()
    {
        return _contentType;
    }

    public InputStream getInputStream() throws IOException
    {
        return new ByteArrayInputStream(_data);
    }

    /** Reads the next bytes of the part, like InputStream.read: -1 at the end. */
    public int readResourceBytes(byte[] buf, int off, int len) throws IOException
    {
        if (_in == null)
            _in = getInputStream();
        return _in.read(buf, off, len);
    }

    public void closeResource()
    {
        _in = null;
    }

    /**
     * The part as an object: a serialized object is read back, a CXL map is parsed into a ConceptMap,
     * anything else is returned as its bytes.
     */
    public Object readResource() throws IOException
    {
        if (_data.length > 1 && (_data[0] & 0xff) == 0xac && (_data[1] & 0xff) == 0xed)
        {
            try
            {
                ObjectInputStream ois = new ObjectInputStream(getInputStream());
                ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
                return ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException(e);
            }
            catch (java.io.InvalidClassException e)
            {
                try
                {
                    ObjectInputStream ois = new ObjectInputStream(new SerializationErrorFixer(getInputStream()));
                    ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
                    return ois.readObject();
                }
                catch (ClassNotFoundException e2)
                {
                    throw new IOException(e2);
                }
            }
        }
        if ("application/cmap+xml".equalsIgnoreCase(_contentType))
        {
            ConceptMap cmap = CXLImporter.getDecodedMap(getInputStream());
            if (cmap == null)
                throw new IOException("not a CXL map");
            return cmap;
        }
        return _data;
    }
}
