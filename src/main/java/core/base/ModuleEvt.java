package core.base;

/**
 * The base of every event the modules post through {@link Core#postModuleEvt}. It carries the
 * module that posted it and, for a reply, the request it answers.
 */
public class ModuleEvt
{
    private Module _originatingModule;
    private ModuleEvt _requestEvt;

    /** A prototype, or a reply whose module is set when it is posted. */
    public ModuleEvt()
    {
    }

    public ModuleEvt(Module originatingModule)
    {
        _originatingModule = originatingModule;
    }

    public Module getOriginatingModule()
    {
        return _originatingModule;
    }

    /** The request this event answers, or null if it is no reply. */
    public ModuleEvt getRequestEvt()
    {
        return _requestEvt;
    }

    /** Makes this event the reply of the answering module to the request. */
    public void setReplyInfo(Module answeringModule, ModuleEvt requestEvt)
    {
        _originatingModule = answeringModule;
        _requestEvt = requestEvt;
    }
}
