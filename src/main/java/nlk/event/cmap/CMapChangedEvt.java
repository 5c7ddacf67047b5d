package nlk.event.cmap;

import core.base.Module;

/**
 * Posted by a map after every change; the originating module is the one that caused it.
 */
public class CMapChangedEvt extends CMapEvt
{
    public CMapChangedEvt()
    {
    }

    public CMapChangedEvt(Module originatingModule)
    {
        super(originatingModule);
    }
}
