package edu.uwf.exception;

/**
 * Base of the program's checked exceptions.
 */
public class GenericXcp extends Exception
{
    public GenericXcp(String msg)
    {
        super(msg);
    }

    public GenericXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
