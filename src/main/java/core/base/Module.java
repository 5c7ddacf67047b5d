package core.base;

import core.util.I18N;

import javax.swing.JFrame;

/**
 * The base of every module of the program. A module answers and posts events through its core.
 */
public class Module
{
    public Core _core;
    /** The window this module's dialogs centre on. */
    public JFrame _coreWnd;

    private I18N _i18n;

    public Module(Core core)
    {
        _core = core;
        _coreWnd = core._coreWnd;
        core.addModule(this);
    }

    /** The strings of the bundle next to this module's class. */
    public synchronized I18N getI18N()
    {
        if (_i18n == null)
            _i18n = new I18N(getClass());
        return _i18n;
    }

    /** Posts the reply of this module to a request. */
    protected void postReply(ModuleEvt requestEvt, ModuleEvt replyEvt)
    {
        replyEvt.setReplyInfo(this, requestEvt);
        _core.postModuleEvt(replyEvt);
    }
}
