package nlk.dtclient;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * The discussion-thread links of a cmap (the "DiscussionThreadInfo" part). It keeps the XML it was read from, so that it is written back as it came.
 */
public class DTLinksPart implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _xml;

    private ObjectId _cmapId;

    public DTLinksPart(String xml, ObjectId cmapId)
    {
        _xml = xml;
        _cmapId = cmapId;
    }

    /** The part as XML text. */
    public String getXML()
    {
        return _xml;
    }

    /** The cmap the links belong to. */
    public ObjectId getCmapId()
    {
        return _cmapId;
    }
}
