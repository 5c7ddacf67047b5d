package nlk.acl.directory;

/**
 * The directory refused the credentials: an unknown user or a wrong password.
 */
public class AccessDeniedXcp extends DirectoryXcp
{
    public AccessDeniedXcp(String msg)
    {
        super(msg);
    }

    public AccessDeniedXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
