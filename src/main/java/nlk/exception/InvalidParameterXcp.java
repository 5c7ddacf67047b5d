/*
 * A GenericXcp raised for a bad parameter; it holds only its message.
 */
package nlk.exception;

import edu.uwf.exception.GenericXcp;

public class InvalidParameterXcp extends GenericXcp
{
    public InvalidParameterXcp(String msg)
    {
        super(msg);
    }
}
