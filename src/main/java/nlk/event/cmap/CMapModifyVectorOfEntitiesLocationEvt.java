package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;
import nlk.util.CMapComponent;

/**
 * Asks the map to move each entity of _vEntities (PositionalEntity) to the point at the same
 * index of _vExtPointValues (ExtPoint).
 */
public class CMapModifyVectorOfEntitiesLocationEvt extends CMapEvt
{
    public CMapComponent _cmapComp;
    public Vector _vEntities;
    public Vector _vExtPointValues;

    public CMapModifyVectorOfEntitiesLocationEvt()
    {
    }

    public CMapModifyVectorOfEntitiesLocationEvt(Module originatingModule)
    {
        super(originatingModule);
    }
}
