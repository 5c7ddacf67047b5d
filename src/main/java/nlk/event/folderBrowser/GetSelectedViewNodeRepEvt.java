package nlk.event.folderBrowser;

import core.base.ModuleEvt;
import nlk.base.ObjectId;

/**
 * The selection of the folder window: its server and folder, and the selected resource, which
 * may itself be a folder. The ids are null when no folder window is open.
 */
public class GetSelectedViewNodeRepEvt extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;
    public boolean _isFolder;
}
