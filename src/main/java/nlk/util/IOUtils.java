package nlk.util;

import nlk.base.ObjectId;

public class IOUtils
{
    /** True when the id is an absolute URL (scheme://...). */
    public static boolean isURL(ObjectId id)
    {
        return id != null && id.toString().matches("[A-Za-z][A-Za-z0-9+.-]*://.*");
    }
}
