package nlk.event.folderBrowser;

import core.base.ModuleEvt;

/**
 * The folder browser's reply to NewFolderBrowserWndEvt; _xcp is set when no window opened.
 */
public class NewFolderBrowserWndRepEvt extends ModuleEvt
{
    public Exception _xcp;
}
