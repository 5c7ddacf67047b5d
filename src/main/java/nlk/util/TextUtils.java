package nlk.util;

public class TextUtils
{
    /** The string in double quotes, for messages; null gives "null" quoted. */
    public static String quote(String s)
    {
        return "\"" + s + "\"";
    }
}
