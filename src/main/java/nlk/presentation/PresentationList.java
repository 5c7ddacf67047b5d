package nlk.presentation;

import java.io.Serializable;

/**
 * The presentations of a cmap (the "presentation" part). It keeps the XML it was read from, so that it is written back as it came.
 */
public class PresentationList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _xml;

    public PresentationList(String xml)
    {
        _xml = xml;
    }

    /** The part as XML text. */
    public String getXML()
    {
        return _xml;
    }
}
