package nlk.acl;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.PermissionDeniedXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * Checks permissions against the folders' ACLs: a resource's folder first, then, while an ACL says it
 * inherits, the folders above it.
 */
public class NewCmapACLManager
{
    /** The code of the ResioXcp thrown when no credential grants the permission (access denied). */
    public static final int PERMISSION_DENIED = 55;

    /**
     * Returns when one of the credentials (String[] {account, password}) has the permission, or "admin", on
     * the resource; otherwise throws ResioXcp PERMISSION_DENIED (caused by a PermissionDeniedXcp).
     */
    public static void checkPermission(Vector accountsPasswords, String permission, ObjectId resourceId) throws ResioXcp
    {
        PrivServer ps = PrivServer.getPrivServer();
        ObjectId folder = ProjectManager.isFolder(resourceId) ? resourceId : ProjectManager.getParentId(resourceId);
        while (folder != null)
        {
            ProjectAclInfo acl = ps.getProjectAclInfo(folder);
            if (acl != null && grants(acl, accountsPasswords, permission))
                return;
            if (acl != null && !acl.getInherit())
                break;
            folder = ProjectManager.getParentIdNoXcp(folder);
        }
        throw new ResioXcp(PERMISSION_DENIED, new PermissionDeniedXcp("\"" + permission + "\" refused on " + resourceId));
    }

    /** An entry grants when it has the permission (or "admin") and a credential names it with its password. */
    private static boolean grants(ProjectAclInfo acl, Vector accountsPasswords, String permission)
    {
        for (Enumeration<String> e = acl.getEntryNames(); e.hasMoreElements();)
        {
            String name = e.nextElement();
            Vector perms = acl.getPermissionsForEntry(name);
            if (perms == null || !(perms.contains(permission) || perms.contains("admin")))
                continue;
            String pwd = acl.getPasswordForEntry(name);
            for (Object o : accountsPasswords)
            {
                String[] cred = (String[]) o;
                if (name.equals(cred[0]) && (pwd == null || pwd.equals(cred[1])))
                    return true;
            }
        }
        return false;
    }
}
