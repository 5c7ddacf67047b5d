package nlk.base;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The access control list of a folder: entries (an account with its password, or a directory principal)
 * with their permissions ("admin", "read", "add_modify_delete_resources", ...), and whether the ACLs of
 * the folders above apply as well (inherit).
 */
public class ProjectAclInfo implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private Hashtable<String, Entry> _entries = new Hashtable<String, Entry>();

    private boolean _inherit = true;

    private static class Entry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String _password;

        Principal _principal;

        Vector _permissions;
    }

    public ProjectAclInfo()
    {
    }

    public void setInherit(boolean inherit)
    {
        _inherit = inherit;
    }

    public boolean getInherit()
    {
        return _inherit;
    }

    /** Adds (or replaces) the entry of a directory principal, named by its getName(). */
    public void addEntry(Principal principal, Vector permissions)
    {
        Entry e = new Entry();
        e._principal = principal;
        e._permissions = permissions;
        _entries.put(principal.getName(), e);
    }

    /** Adds (or replaces) the entry of an account with its password. */
    public void addEntry(String account, String password, Vector permissions)
    {
        Entry e = new Entry();
        e._password = password;
        e._permissions = permissions;
        _entries.put(account, e);
    }

    /** The permissions of an entry, or null when there is none of that name. */
    public Vector getPermissionsForEntry(String name)
    {
        Entry e = _entries.get(name);
        return e == null ? null : e._permissions;
    }

    public void removeEntry(String name)
    {
        _entries.remove(name);
    }

    /** Gives an entry's permissions to the account instead. */
    public void replaceEntry(String oldName, String account, String password)
    {
        Entry e = _entries.remove(oldName);
        if (e != null)
            addEntry(account, password, e._permissions);
    }

    public Enumeration<String> getEntryNames()
    {
        return _entries.keys();
    }

    /** The password of an account entry; null for a principal's entry or an unknown name. */
    public String getPasswordForEntry(String name)
    {
        Entry e = _entries.get(name);
        return e == null ? null : e._password;
    }

    public Object clone() throws CloneNotSupportedException
    {
        ProjectAclInfo acl = (ProjectAclInfo) super.clone();
        acl._entries = new Hashtable<String, Entry>();
        for (String name : _entries.keySet())
        {
            Entry e = _entries.get(name), c = new Entry();
            c._password = e._password;
            c._principal = e._principal;
            c._permissions = e._permissions == null ? null : new Vector(e._permissions);
            acl._entries.put(name, c);
        }
        return acl;
    }
}
