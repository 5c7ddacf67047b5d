package nlk.acl.directory;

/**
 * No entry of the directory matches the name or DN looked up.
 */
public class PrincipalNotFoundXcp extends DirectoryXcp
{
    public PrincipalNotFoundXcp(String msg)
    {
        super(msg);
    }

    public PrincipalNotFoundXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
