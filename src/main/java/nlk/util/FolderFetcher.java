package nlk.util;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import core.base.Core;
import core.base.Module;
import core.base.ModuleEvt;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.resio.ProjectManager;

/**
 * Fetches the infos, folder contents and bytes of resources for a module, through the resource
 * manager's events (and, for a folder's contents, the local store).
 */
public class FolderFetcher {
	protected Core _core;
	protected Module _module;

	public FolderFetcher(Core core, Module module) {
		_core = core;
		_module = module;
	}

	/** Posts the request and waits for its reply. */
	protected ModuleEvt ask(ModuleEvt request, ModuleEvt replyPrototype) throws Exception {
		EventSynchronizer es = new EventSynchronizer(_core, _module);
		es.addEventToPost(request);
		es.addExpectedReplyEvent(replyPrototype);
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0L, 17);
		return es.getReplyEvent();
	}

	/** The info of a resource; throws when it cannot be had. */
	public ResourceInfo getResourceInfo(ObjectId serverId, ObjectId projectId, ObjectId resourceId, String user,
			String password, CoreProgressDialog reporter) throws Exception {
		GetResourceInfoRepEvt rep = (GetResourceInfoRepEvt) ask(new GetResourceInfoEvt(_module, serverId, projectId,
			resourceId, user, password, reporter), new GetResourceInfoRepEvt());
		if (rep._exception != null)
			throw rep._exception;
		return rep._resourceInfo;
	}

	/** The place of a server. */
	public PlaceInfo getPlaceInfo(ObjectId serverId) throws Exception {
		GetPlaceInfoRepEvt rep = (GetPlaceInfoRepEvt) ask(new GetPlaceInfoEvt(_module,
			ServerList.getServerList().getServerInfo(serverId), "guest", "guest", null), new GetPlaceInfoRepEvt());
		if (rep._exception != null)
			throw rep._exception;
		return rep._placeInfo;
	}

	/** The info of the local place's root folder (My Cmaps). */
	public ResourceInfo getLocalInfo() throws Exception {
		PlaceInfo place = getPlaceInfo(ServerList.getServerList().getLocalServerId());
		// a local info comes as a copy carrying its server id
		return getResourceInfo(place.getServerId(), place.getRootFolderId(), place.getRootFolderId(), "guest", "guest", null);
	}

	/** The bytes of a resource. */
	public byte[] getResourceBytes(ResourceInfo ri) throws Exception {
		GetResourceReaderRepEvt rep = (GetResourceReaderRepEvt) ask(new GetResourceReaderEvt(_module,
			ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), "guest", "guest", null),
			new GetResourceReaderRepEvt());
		if (rep._exception != null)
			throw rep._exception;
		ResourceReader rr = rep._resourceReader;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = rr.readResourceBytes(buf, 0, buf.length)) > 0;)
			out.write(buf, 0, n);
		rr.closeResource();
		return out.toByteArray();
	}

	/** The resources of a folder of the local store. */
	public Vector<ResourceInfo> getFolderContents(ResourceInfo folder) throws Exception {
		Vector<ResourceInfo> v = new Vector<ResourceInfo>();
		for (Enumeration<ResourceInfo> e = ProjectManager.getProject(folder.getResourceId()).getResourceInfoRefs(); e.hasMoreElements();)
			v.add(e.nextElement());
		return v;
	}
}
