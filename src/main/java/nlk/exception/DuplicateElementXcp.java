/*
 * A GenericXcp raised for a duplicate element; it holds only its message.
 */
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class DuplicateElementXcp extends GenericXcp
{
    public DuplicateElementXcp(String msg)
    {
        super(msg);
    }
}
