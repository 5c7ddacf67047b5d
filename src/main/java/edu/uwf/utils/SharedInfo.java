package edu.uwf.utils;

/**
 * What the current request thread shares with the code it calls: who asks, and what the last write took.
 */
public class SharedInfo
{
    private static final ThreadLocal<String> _requester = new ThreadLocal<String>();
    private static final ThreadLocal<long[]> _write = ThreadLocal.withInitial(() -> new long[2]);

    public static String getRequester()
    {
        return _requester.get();
    }

    public static void setRequester(String requester)
    {
        _requester.set(requester);
    }

    public static long getWriteTime()
    {
        return _write.get()[0];
    }

    public static void setWriteTime(long time)
    {
        _write.get()[0] = time;
    }

    public static int getNumBytesWritten()
    {
        return (int) _write.get()[1];
    }

    public static void setNumBytesWritten(int n)
    {
        _write.get()[1] = n;
    }
}
