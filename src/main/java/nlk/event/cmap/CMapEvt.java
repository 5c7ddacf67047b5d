package nlk.event.cmap;

import core.base.Module;
import core.base.ModuleEvt;
import nlk.base.ObjectId;

/**
 * The base of the events about a concept map.
 */
public class CMapEvt extends ModuleEvt
{
    /** As an action id: the change continues the current action instead of starting one. */
    public static final ObjectId ignoreActionId = new ObjectId("ignoreActionId");

    /** The action the change belongs to; null starts a new one. */
    public ObjectId _actionId;

    public CMapEvt()
    {
    }

    public CMapEvt(Module originatingModule)
    {
        super(originatingModule);
    }
}
