package nlk.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/**
 * The places this program knows: the local store (its URL is the setting nlk.server.url, none when
 * unset) and the remote places.
 */
public class ServerList
{
    private static final ServerList _serverList = new ServerList();

    /** The remote places by server id. */
    private final Hashtable<ObjectId, ServerInfo> _servers = new Hashtable<ObjectId, ServerInfo>();

    public static ServerList getServerList()
    {
        return _serverList;
    }

    public ObjectId getLocalServerId() throws ResioXcp
    {
        return PrivServer.getPrivServer().getServerId();
    }

    /** The place of that id, or null when it is not known. */
    public ServerInfo getServerInfo(ObjectId serverId) throws ResioXcp
    {
        if (serverId != null && serverId.equals(getLocalServerId()))
            return new ServerInfo(serverId, System.getProperty("nlk.server.url"));
        if (serverId != null && !_servers.containsKey(serverId))
            getPlaces();
        return serverId == null ? null : _servers.get(serverId);
    }

    /**
     * The remote places of the setting nlk.places ("name=url,..."), in that order, each with the
     * server id and root folder it gives (GET url/info); both are null for a place that does not answer.
     */
    public synchronized Vector<PlaceInfo> getPlaces()
    {
        Vector<PlaceInfo> places = new Vector<PlaceInfo>();
        for (String entry : System.getProperty("nlk.places", "").split(","))
        {
            int eq = entry.indexOf('=');
            if (eq <= 0)
                continue;
            String name = entry.substring(0, eq).trim(), url = entry.substring(eq + 1).trim();
            ObjectId id = null, root = null;
            try (ObjectInputStream in = new ObjectInputStream(openPlace(url + "/info").getInputStream()))
            {
                PlaceInfo pi = (PlaceInfo) in.readObject();
                id = pi.getServerId();
                root = pi.getRootFolderId();
                _servers.put(id, new ServerInfo(id, url));
            }
            catch (Exception e)
            {
                System.out.println("The place " + name + " at " + url + " does not answer: " + e);
            }
            places.add(new PlaceInfo(name, id, root, url));
        }
        return places;
    }

    /** The answer (HTTP 200, else IOException) of a place or the web search engine to a GET request. */
    public static HttpURLConnection openPlace(String url) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(60000);
        if (con.getResponseCode() != 200)
            throw new IOException(url + ": HTTP " + con.getResponseCode());
        return con;
    }
}
