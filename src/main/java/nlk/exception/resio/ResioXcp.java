package nlk.exception.resio;

import edu.uwf.exception.GenericXcp;

/**
 * A failure of the resource store; the code tells which.
 */
public class ResioXcp extends GenericXcp
{
    /** A file of the store (a resource, a part, the scratch space) could not be written, renamed or deleted. */
    public static final int WRITE_RESOURCE_FAILED = 52;

    private int _code;

    public ResioXcp(int code, String msg)
    {
        super("ResioXcp " + code + ": " + msg);
        _code = code;
    }

    public ResioXcp(int code, Throwable cause)
    {
        this(code, cause, String.valueOf(cause));
    }

    public ResioXcp(int code, Throwable cause, String msg)
    {
        super("ResioXcp " + code + ": " + msg, cause);
        _code = code;
    }

    public ResioXcp(Throwable cause)
    {
        this(0, cause);
    }

    public int getCode()
    {
        return _code;
    }
}
