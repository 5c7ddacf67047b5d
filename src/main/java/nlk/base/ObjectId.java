package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/**
 * The id of a resource, folder or server: any non-empty string.
 */
public class ObjectId implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _id;

    /** A fresh unique id. */
    public ObjectId()
    {
        this(UUID.randomUUID().toString());
    }

    public ObjectId(String id)
    {
        if (id == null || id.length() == 0)
            throw new IllegalArgumentException("empty id");
        _id = id;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectId && _id.equals(((ObjectId) o)._id);
    }

    public int hashCode()
    {
        return _id.hashCode();
    }

    public String toString()
    {
        return _id;
    }
}
