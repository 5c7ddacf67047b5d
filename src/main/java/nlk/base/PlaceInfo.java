package nlk.base;

import java.io.Serializable;

/**
 * A place the client reaches: the local store ("My Cmaps") or a remote server, with its root folder.
 */
public class PlaceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _name;

    private ObjectId _serverId;

    private ObjectId _rootFolderId;

    private String _url;

    public PlaceInfo(String name, ObjectId serverId, ObjectId rootFolderId, String url)
    {
        _name = name;
        _serverId = serverId;
        _rootFolderId = rootFolderId;
        _url = url;
    }

    public String getName()
    {
        return _name;
    }

    public ObjectId getServerId()
    {
        return _serverId;
    }

    public ObjectId getRootFolderId()
    {
        return _rootFolderId;
    }

    /** The server's URL; null for the local store. */
    public String getURL()
    {
        return _url;
    }

    public String toString()
    {
        return _name;
    }
}
