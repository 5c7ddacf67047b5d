package nlk.resio;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ExtDate;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The service side of the store: its log, credential lists and permission-checked folder creation.
 */
public class ResourceService
{
    /** The server log, in the store's root folder. */
    public static final String LOG_FILE = ".server.log";

    /** Writes one line to the server log (and to the console). */
    public static synchronized void log(String msg, String requester)
    {
        String line = new ExtDate() + " [" + (requester == null ? "-" : requester) + "] " + msg;
        System.out.println(line);
        try (PrintWriter w = new PrintWriter(new FileWriter(
            PrivServer.getPrivServer().getRootFolderPath() + java.io.File.separator + LOG_FILE, true)))
        {
            w.println(line);
        }
        catch (IOException e)
        {
            System.out.println("ResourceService::log: " + e);
        }
    }

    /** True when the resource the token writes already had a file. */
    public static boolean resourceFileExists(WriteToken wtkn)
    {
        return ProjectManager.resourceFileExists(WriteManager.getResourceId(wtkn));
    }

    /** A credentials list: the entries of list (each a String[] {account, password}) and then id with pwd. */
    public static Vector addToAccountsPasswordsList(String id, String pwd, Vector list)
    {
        Vector v = list == null ? new Vector() : new Vector(list);
        if (id != null)
            v.add(new String[] { id, pwd });
        return v;
    }

    /** Creates a folder in the parent, when one of the credentials may add to it. */
    public static ResourceInfo createFolder(Vector accountsPasswords, String id, String pwd, ObjectId parentId,
        ResourceInfo ri, ProjectAclInfo acl, Hashtable extraInfo) throws ResioXcp
    {
        NewCmapACLManager.checkPermission(addToAccountsPasswordsList(id, pwd, accountsPasswords),
            "add_modify_delete_resources", parentId);
        return ResourceHelper.createFolder(id, pwd, parentId, ri, acl, extraInfo);
    }

    /** True when the folder is directly in the root folder. */
    public static boolean isChildOfRoot(ObjectId folderId)
    {
        ObjectId parent = ProjectManager.getParentIdNoXcp(folderId);
        return parent != null && parent.equals(PrivServer.getPrivServer().getRootFolderId());
    }
}
