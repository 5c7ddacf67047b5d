package nlk.acl;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name alone. Two principals of the same class and name are equal, so a
 * principal read back from a stored ACL matches the one that was written.
 */
public class PrincipalImpl implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _name;

    public PrincipalImpl(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && _name.equals(((PrincipalImpl) o)._name);
    }

    public int hashCode()
    {
        return _name.hashCode();
    }

    public String toString()
    {
        return _name;
    }
}
