/*
 * Holds the three ids that locate a resource (server, folder and resource) and prints them joined
 * by slashes.
 */
package nlk.base;

import java.io.Serializable;

/**
 * Where a resource is: its server, folder and id.
 */
public class ResourceReference implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectId _serverId, _folderId, _resourceId;

    public ResourceReference(ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    {
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
    }

    public String toString()
    {
        // Any null id prints as "null", so a reference with no folder reads as
        // server/null/resource.
        return _serverId + "/" + _folderId + "/" + _resourceId;
    }
}
