package nlk.acl.directory;

import java.io.Serializable;

/**
 * A search of the user directory: the entries whose attribute matches a value, in which '*'
 * stands for any text ("Ann*", "*@example.org").
 */
public class SearchFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _attribute;
    private final String _value;

    public SearchFilter(String attribute, String value)
    {
        _attribute = attribute;
        _value = value;
    }

    public String getAttribute()
    {
        return _attribute;
    }

    public String getValue()
    {
        return _value;
    }

    /** The filter in LDAP syntax (RFC 4515); every special character but '*' is escaped. */
    public String toString()
    {
        StringBuilder b = new StringBuilder("(").append(_attribute).append('=');
        for (char c : _value.toCharArray())
        {
            if (c == '\\' || c == '(' || c == ')' || c == 0)
                b.append(String.format("\\%02x", (int) c));
            else
                b.append(c);
        }
        return b.append(')').toString();
    }
}
