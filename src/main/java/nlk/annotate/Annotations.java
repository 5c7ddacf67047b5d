package nlk.annotate;

import java.io.Serializable;

/**
 * The annotations part of a cmap (the "Annotations" part). It keeps the XML it was read from, so that it is written back as it came.
 */
public class Annotations implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _xml;

    public Annotations(String xml)
    {
        _xml = xml;
    }

    /** The part as XML text. */
    public String getXML()
    {
        return _xml;
    }
}
