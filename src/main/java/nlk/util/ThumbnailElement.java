package nlk.util;

import nlk.base.ObjectId;

/**
 * A resource waiting in the ThumbnailList for its thumbnail.
 */
public class ThumbnailElement
{
    /** A resource whose thumbnail is made from its content. */
    public static final int TYPE_RESOURCE = 0;
    /** A placeholder cmap: it gets the fixed empty-cmap thumbnail. */
    public static final int TYPE_EMPTY_CMAP = 1;

    private final ObjectId _resourceId;
    private final int _type;

    public ThumbnailElement(ObjectId resourceId)
    {
        this(resourceId, TYPE_RESOURCE);
    }

    public ThumbnailElement(ObjectId resourceId, int type)
    {
        _resourceId = resourceId;
        _type = type;
    }

    public ObjectId getResourceId()
    {
        return _resourceId;
    }

    public int getType()
    {
        return _type;
    }
}
