/*
 * Carries a request for one resource's info, naming it by server, folder (_projectId) and resource
 * id, together with the user name and password to use and a progress dialog. The constructor sets
 * every field, and GetResourceInfoRepEvt carries the answer.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.base.ModuleEvt;
import core.util.CoreProgressDialog;
import nlk.base.ObjectId;

/**
 * Asks the resource manager for the info of a resource.
 */
public class GetResourceInfoEvt extends ModuleEvt
{
    public ObjectId _serverId;
    public ObjectId _projectId;
    public ObjectId _resourceId;
    public String _userName;
    public String _password;
    public CoreProgressDialog _progressReporter;

    public GetResourceInfoEvt(Module originatingModule, ObjectId serverId, ObjectId projectId,
                              ObjectId resourceId, String userName, String password,
                              CoreProgressDialog progressReporter)
    {
        super(originatingModule);
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
        _userName = userName;
        _password = password;
        _progressReporter = progressReporter;
    }
}
