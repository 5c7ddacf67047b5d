package nlk.event.resourceManager;

import core.base.Module;
import core.base.ModuleEvt;
import core.util.CoreProgressDialog;
import nlk.cmapSrvLoc.ServerInfo;

/**
 * Asks the resource manager for the info of a place (a server and its root folder).
 */
public class GetPlaceInfoEvt extends ModuleEvt
{
    public ServerInfo _serverInfo;
    public String _userName;
    public String _password;
    public CoreProgressDialog _progressReporter;

    public GetPlaceInfoEvt(Module originatingModule, ServerInfo serverInfo, String userName,
                           String password, CoreProgressDialog progressReporter)
    {
        super(originatingModule);
        _serverInfo = serverInfo;
        _userName = userName;
        _password = password;
        _progressReporter = progressReporter;
    }
}
