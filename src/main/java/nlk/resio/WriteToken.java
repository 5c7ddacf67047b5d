/*
 * Identifies one write in progress by the ObjectId created with it. Equals and hashCode use that
 * id alone, so a token can serve as a map key and equals only tokens with the same id.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * The handle of one write in progress (WriteManager).
 */
public class WriteToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ObjectId _id = new ObjectId();

    public boolean equals(Object o)
    {
        return o instanceof WriteToken && _id.equals(((WriteToken) o)._id);
    }

    public int hashCode()
    {
        return _id.hashCode();
    }

    public String toString()
    {
        return "WriteToken[" + _id + "]";
    }
}
