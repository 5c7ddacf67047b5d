/*
 * Answers three module requests: a resource reader, a resource info and a place info. Each is
 * registered in the constructor and answered by posting a reply event. Each handler first uses the
 * server id to decide whether the request is local. Local requests read the PrivServer store and
 * pass stored infos through localInfo; the others fetch serialized objects over HTTP from the
 * place's URL through placeObject. Failures are stored in the reply's exception field instead of
 * escaping: ResioXcp 38 for I/O or decoding, 39 for an unknown place. The reply is posted after
 * the try in every handler.
 */
package nlk.resourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import core.base.Core;
import core.base.Module;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.ServerList;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * Answers the requests for resources, their infos and places: those of My Cmaps from the local store,
 * those of a remote place (nlk.places) through the place's requests.
 */
public class ResourceManagerMod extends Module
{
    /** The name of the local place. */
    public static final String MY_CMAPS = "My Cmaps";

    public ResourceManagerMod(Core core)
    {
        super(core);
        // These events are built with null fields only to name the event type whose instances go
        // to the method named beside it.
        core.registerForModuleEvt(this, new GetResourceReaderEvt(null, null, null, null, null, null, null),
                                  this, "getResourceReader", 0);
        core.registerForModuleEvt(this, new GetResourceInfoEvt(null, null, null, null, null, null, null),
                                  this, "getResourceInfo", 0);
        core.registerForModuleEvt(this, new GetPlaceInfoEvt(null, null, null, null, null),
                                  this, "getPlaceInfo", 0);
    }

    /** True for the ids of the local store (a C: server id, or none). */
    private static boolean isLocal(ObjectId serverId) throws ResioXcp
    {
        // A null id counts as local, as does any id whose text starts with "C:". Any other id is
        // local only when it equals the store's own server id.
        return serverId == null || serverId.toString().startsWith("C:")
            || serverId.equals(PrivServer.getPrivServer().getServerId());
    }

    /** The URL of the remote place (nlk.places) of the server id; ResioXcp 39 when there is none. */
    private static String placeURL(ObjectId serverId) throws ResioXcp
    {
        ServerInfo si = ServerList.getServerList().getServerInfo(serverId);
        // A server that is listed but has no URL is treated the same as an unknown one.
        if (si == null || si.getServerURL() == null)
            throw new ResioXcp(39, "unknown place " + serverId);
        return si.getServerURL();
    }

    /** The object a place answers to a request, /info or /info?id= (the requests: stubs/search/PlaceServer.java). */
    private static Object placeObject(ObjectId serverId, String request) throws ResioXcp
    {
        // The whole reply body is read as one serialized object. The caller casts it, so a reply
        // of the wrong class fails at the caller's cast, not here.
        try (ObjectInputStream in = new ObjectInputStream(ServerList.openPlace(placeURL(serverId) + request)
                 .getInputStream()))
        {
            return in.readObject();
        }
        catch (ResioXcp e)
        {
            // A ResioXcp from placeURL is rethrown unchanged, so code 39 is not turned into 38 by
            // the general catch below.
            throw e;
        }
        catch (Exception e)
        {
            throw new ResioXcp(38, e);
        }
    }

    private static String enc(ObjectId id)
    {
        return URLEncoder.encode(id.toString(), StandardCharsets.UTF_8);
    }

    /** A copy of a stored info of My Cmaps that carries its server and folder, as a place's carries its server. */
    private static ResourceInfo localInfo(ResourceInfo stored) throws ResioXcp
    {
        try
        {
            // The cached ids are set on the clone, not on the info object passed in.
            ResourceInfo ri = (ResourceInfo) stored.clone();
            ri.setCachedServerId(PrivServer.getPrivServer().getServerId());
            // The cached project id is the resource's parent folder in the local store.
            ri.setCachedProjectId(ProjectManager.getParentIdNoXcp(ri.getResourceId()));
            return ri;
        }
        catch (CloneNotSupportedException e)
        {
            throw new ResioXcp(38, e);
        }
    }

    /** A folder has no part: its reader only carries its info. */
    private static ResourceReader folderReader(ResourceInfo ri)
    {
        // The content type is the info's own MIME type and the body is empty, since a folder has
        // no part to read.
        return new ResourceReader(ri, ri.getResourceMIMETypeRef().toString(), new byte[0]);
    }

    /** A reader of a place's resource: its info and its cmap part as CXL (none for a folder). */
    private static ResourceReader placeReader(ObjectId serverId, ObjectId resourceId) throws ResioXcp
    {
        ResourceInfo ri = (ResourceInfo) placeObject(serverId, "/info?id=" + enc(resourceId));
        ri.setCachedServerId(serverId);
        // A folder is recognised by the major type "x-nlk-project" and needs no second request.
        if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
            return folderReader(ri);
        try
        {
            // The second request asks for the "cmap" part. The reply's Content-Type becomes the
            // reader's content type, and the body is read whole into memory.
            HttpURLConnection con = ServerList.openPlace(placeURL(serverId) + "/part?id=" + enc(resourceId) + "&part=cmap");
            return new ResourceReader(ri, con.getContentType(), con.getInputStream().readAllBytes());
        }
        catch (IOException e)
        {
            throw new ResioXcp(38, e);
        }
    }

    public void getResourceReader(GetResourceReaderEvt evt)
    {
        GetResourceReaderRepEvt rep = new GetResourceReaderRepEvt();
        try
        {
            // A local folder has no cmap part, so this check comes before the part reader is asked
            // for one.
            if (isLocal(evt._serverId) && ProjectManager.isFolder(evt._resourceId))
                rep._resourceReader = folderReader(localInfo(PrivServer.getPrivServer().getResourceInfo(evt._resourceId)));
            else if (isLocal(evt._serverId))
            {
                // The cmap part is requested as "x-serializable". Its bytes are read whole, and
                // its info is swapped for the localInfo copy so that it carries the server id.
                ResourceReader rr = PrivServer.getPrivServer().getResourcePartReader(null, evt._resourceId, "cmap",
                                                                                     true, null, "x-serializable");
                rep._resourceReader = new ResourceReader(localInfo(rr.getResourceInfo()), rr.getContentType(),
                                                         rr.getInputStream().readAllBytes());
            }
            else
                rep._resourceReader = placeReader(evt._serverId, evt._resourceId);
        }
        catch (ResioXcp e)
        {
            rep._exception = e;
        }
        catch (IOException e)
        {
            // Reading the local part's bytes may throw IOException; it is wrapped as ResioXcp 38,
            // like the I/O failures of a place.
            rep._exception = new ResioXcp(38, e);
        }
        postReply(evt, rep);
    }

    public void getResourceInfo(GetResourceInfoEvt evt)
    {
        GetResourceInfoRepEvt rep = new GetResourceInfoRepEvt();
        try
        {
            // A place's info is returned as it arrives. Unlike localInfo and placeReader, this
            // path sets no cached server id.
            if (isLocal(evt._serverId))
                rep._resourceInfo = localInfo(PrivServer.getPrivServer().getResourceInfo(evt._resourceId));
            else
                rep._resourceInfo = (ResourceInfo) placeObject(evt._serverId, "/info?id=" + enc(evt._resourceId));
        }
        catch (ResioXcp e)
        {
            rep._exception = e;
        }
        postReply(evt, rep);
    }

    public void getPlaceInfo(GetPlaceInfoEvt evt)
    {
        GetPlaceInfoRepEvt rep = new GetPlaceInfoRepEvt();
        try
        {
            // A request with no server info counts as local, because isLocal accepts a null id.
            ObjectId serverId = evt._serverInfo == null ? null : evt._serverInfo.getServerId();
            PrivServer ps = PrivServer.getPrivServer();
            // The local place is built here, named My Cmaps, with the store's server id and root
            // folder id.
            if (isLocal(serverId))
                rep._placeInfo = new PlaceInfo(MY_CMAPS, ps.getServerId(), ps.getRootFolderId(), null);
            else
                rep._placeInfo = (PlaceInfo) placeObject(serverId, "/info");
        }
        catch (ResioXcp e)
        {
            rep._exception = e;
        }
        postReply(evt, rep);
    }
}
