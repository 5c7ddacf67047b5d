package nlk.event.folderBrowser;

import core.base.Module;
import core.base.ModuleEvt;
import nlk.base.ObjectId;

/**
 * Asks the folder browser to open a folder window on a folder.
 */
public class NewFolderBrowserWndEvt extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _projectId;
    /** The folder to show. */
    public ObjectId _resourceId;

    public NewFolderBrowserWndEvt(Module originatingModule, ObjectId serverId, ObjectId projectId,
                                  ObjectId resourceId)
    {
        super(originatingModule);
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
    }
}
