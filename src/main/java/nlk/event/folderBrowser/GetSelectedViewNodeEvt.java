package nlk.event.folderBrowser;

import core.base.Module;
import core.base.ModuleEvt;

/**
 * Asks the folder browser which resource is selected in its window.
 */
public class GetSelectedViewNodeEvt extends ModuleEvt
{
    public GetSelectedViewNodeEvt(Module originatingModule)
    {
        super(originatingModule);
    }
}
