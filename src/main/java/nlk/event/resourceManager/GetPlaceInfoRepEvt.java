package nlk.event.resourceManager;

import core.base.ModuleEvt;
import nlk.base.PlaceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The reply to GetPlaceInfoEvt: the place, or null and the failure.
 */
public class GetPlaceInfoRepEvt extends ModuleEvt
{
    public PlaceInfo _placeInfo;
    public ResioXcp _exception;
}
