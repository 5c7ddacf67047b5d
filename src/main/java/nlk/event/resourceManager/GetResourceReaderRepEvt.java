package nlk.event.resourceManager;

import core.base.ModuleEvt;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

/**
 * The reply to GetResourceReaderEvt: the reader, or the failure.
 */
public class GetResourceReaderRepEvt extends ModuleEvt
{
    public ResourceReader _resourceReader;
    public ResioXcp _exception;
}
