package nlk.event.resourceManager;

import core.base.ModuleEvt;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The reply to GetResourceInfoEvt: the info, or null and the failure.
 */
public class GetResourceInfoRepEvt extends ModuleEvt
{
    public ResourceInfo _resourceInfo;
    public ResioXcp _exception;
}
