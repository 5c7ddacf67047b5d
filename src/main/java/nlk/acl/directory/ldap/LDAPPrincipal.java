package nlk.acl.directory.ldap;

import java.security.Principal;
import java.util.Map;

/**
 * A user of the LDAP directory. getName() is the entry's DN.
 */
public interface LDAPPrincipal extends Principal
{
    /** The name to show: the display attribute, or "given sur". */
    String getFullName();

    /** The attributes read with the entry (mail, givenName, sn, cn, o, activated), by name. */
    Map getExtraAttributes();
}
