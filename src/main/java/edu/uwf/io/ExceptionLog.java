package edu.uwf.io;

import java.util.Date;

/**
 * The exception log: one dated line a message, on standard error.
 */
public class ExceptionLog
{
    public static synchronized void log(String msg)
    {
        System.err.println(new Date() + " " + msg);
    }
}
