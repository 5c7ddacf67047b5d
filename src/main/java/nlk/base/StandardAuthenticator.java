package nlk.base;

/**
 * The standard authentication mode: accounts and passwords are those kept in the store's own
 * ACLs (ProjectAclInfo), so there is nothing to ask elsewhere.
 */
public class StandardAuthenticator
{
}
