package nlk.base;

import java.io.Serializable;

/**
 * The content of an alias: where the resource it stands for is (server, folder, resource).
 */
public class AliasResource implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectId _serverId, _projectId, _resourceId;

    public AliasResource(ObjectId targetServerId, ObjectId targetProjectId, ObjectId targetResourceId)
    {
        _serverId = targetServerId;
        _projectId = targetProjectId;
        _resourceId = targetResourceId;
    }

    public ObjectId getTargetServerId()
    {
        return _serverId;
    }

    public ObjectId getTargetProjectId()
    {
        return _projectId;
    }

    public ObjectId getTargetResourceIdRef()
    {
        return _resourceId;
    }
}
