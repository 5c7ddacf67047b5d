package nlk.resio;

import nlk.base.ObjectId;

/**
 * What WriteManager keeps for a resource being written: when it was last used, and so whether it is stale.
 */
public abstract class BaseWriteInfo
{
    /** A write left idle this long is given up. */
    public static final long DEFAULT_IDLE_MILLIS = 15 * 60 * 1000L;

    protected long _lastAccessTime = System.currentTimeMillis();

    public boolean tooOld()
    {
        return tooOld(DEFAULT_IDLE_MILLIS);
    }

    public boolean tooOld(long maxIdleMillis)
    {
        return System.currentTimeMillis() - _lastAccessTime > maxIdleMillis;
    }

    public abstract ObjectId getResourceId();
}
