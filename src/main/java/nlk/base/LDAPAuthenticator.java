package nlk.base;

import nlk.acl.directory.ldap.LDAPUserDirectory;

/**
 * The LDAP authentication mode: users are checked against the directory it is given.
 */
public class LDAPAuthenticator
{
    private final LDAPUserDirectory _directory;

    public LDAPAuthenticator(LDAPUserDirectory directory)
    {
        _directory = directory;
    }
}
