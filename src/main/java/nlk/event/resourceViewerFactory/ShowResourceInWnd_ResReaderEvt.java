package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.base.ModuleEvt;
import core.util.CoreProgressDialog;
import nlk.base.ResourceReader;

/**
 * Asks the resource viewer factory to show the resource of a reader in a window.
 */
public class ShowResourceInWnd_ResReaderEvt extends ModuleEvt
{
    public ResourceReader resReader;
    public String viewHints;
    public CoreProgressDialog progressReporter;
    public boolean _bSetVisible = true;

    public ShowResourceInWnd_ResReaderEvt(Module originatingModule)
    {
        super(originatingModule);
    }
}
