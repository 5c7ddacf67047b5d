package nlk.event.resourceViewerFactory;

import java.awt.Window;

import core.base.ModuleEvt;

/**
 * The reply to ShowResourceInWnd_ResReaderEvt: the window that shows the resource (a cmap window
 * implements CMapComponentWndInterface), or null and the failure.
 */
public class ResourceWndShownEvt extends ModuleEvt
{
    public Window resWnd;
    public Exception _xcp;
}
