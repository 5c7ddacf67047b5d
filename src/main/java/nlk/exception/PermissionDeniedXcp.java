/*
 * A GenericXcp raised when permission is refused; it holds only its message.
 */
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class PermissionDeniedXcp extends GenericXcp
{
    public PermissionDeniedXcp(String msg)
    {
        super(msg);
    }
}
