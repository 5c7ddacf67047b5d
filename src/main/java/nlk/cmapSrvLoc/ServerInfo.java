package nlk.cmapSrvLoc;

import nlk.base.ObjectId;

/**
 * A place that holds cmaps: its server id and its URL (null when it has none).
 */
public class ServerInfo
{
    private final ObjectId _serverId;
    private final String _serverURL;

    public ServerInfo(ObjectId serverId, String serverURL)
    {
        _serverId = serverId;
        _serverURL = serverURL;
    }

    public ObjectId getServerId()
    {
        return _serverId;
    }

    public String getServerURL()
    {
        return _serverURL;
    }
}
