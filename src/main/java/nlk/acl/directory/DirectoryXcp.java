package nlk.acl.directory;

import edu.uwf.exception.GenericXcp;

/**
 * A failure of the user directory: the server cannot be reached, or it refused an operation.
 */
public class DirectoryXcp extends GenericXcp
{
    public DirectoryXcp(String msg)
    {
        super(msg);
    }

    public DirectoryXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
