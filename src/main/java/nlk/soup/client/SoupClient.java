package nlk.soup.client;

import java.io.Serializable;

/**
 * The soup part of a cmap (the "soup_client_part" part). It keeps the XML it was read from, so that it is written back as it came.
 */
public class SoupClient implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _xml;

    public SoupClient(String xml)
    {
        _xml = xml;
    }

    /** The part as XML text. */
    public String getXML()
    {
        return _xml;
    }
}
