/*
 * Parses or builds a major/minor content type, and compares types case-insensitively by their text
 * form.
 */
package nlk.base;

import java.io.Serializable;

import nlk.exception.InvalidParameterXcp;

/**
 * A content type, "major/minor".
 */
public class MIMEType implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _major;
    private final String _minor;

    public MIMEType(String type) throws InvalidParameterXcp
    {
        // Null, a missing slash, or a slash first or last is rejected: text/ and /plain throw,
        // while text/plain gives text and plain, trimmed of spaces.
        int slash = type == null ? -1 : type.indexOf('/');
        if (slash <= 0 || slash == type.length() - 1)
            throw new InvalidParameterXcp("not a MIME type: " + type);
        _major = type.substring(0, slash).trim();
        _minor = type.substring(slash + 1).trim();
    }

    /**
     * Takes both parts as given, without the checks of the parsing constructor.
     */
    public MIMEType(String major, String minor)
    {
        _major = major;
        _minor = minor;
    }

    public String getMajorType()
    {
        return _major;
    }

    public String getMinorType()
    {
        return _minor;
    }

    /**
     * hashCode lowercases the same text that equals compares ignoring case, so Text/HTML and
     * text/html are equal and hash alike.
     */
    public boolean equals(Object o)
    {
        return o instanceof MIMEType && toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode()
    {
        return toString().toLowerCase().hashCode();
    }

    public String toString()
    {
        return _major + "/" + _minor;
    }
}
