package nlk.acl.directory.ldap;

import java.util.HashMap;
import java.util.Map;

import nlk.acl.PrincipalImpl;

/**
 * A user of the LDAP directory: its DN (the name), uid, full name and the attributes read with it.
 */
public class LDAPPrincipalImpl extends PrincipalImpl implements LDAPPrincipal
{
    private static final long serialVersionUID = 1L;

    private final String _uid;
    private final String _fullName;
    private final HashMap _extraAttributes;

    public LDAPPrincipalImpl(String dn, String uid, String fullName)
    {
        this(dn, uid, fullName, new HashMap());
    }

    public LDAPPrincipalImpl(String dn, String uid, String fullName, Map extraAttributes)
    {
        super(dn);
        _uid = uid;
        _fullName = fullName;
        _extraAttributes = new HashMap(extraAttributes);
    }

    public String getFullName()
    {
        return _fullName;
    }

    public Map getExtraAttributes()
    {
        return _extraAttributes;
    }
}
