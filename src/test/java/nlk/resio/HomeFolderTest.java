/*
 * Tests ResourceHelper.createHomeFolder and permission checks through folder ACLs, each test on a
 * fresh store. Before each test a store is opened in a new directory with a non-inheriting "Homes"
 * folder, where ann may add, modify, delete and read, and nlk.homeFolders.folderId names it as the
 * place for home folders. The four createHomeFolder cases depend on whether a folder of the
 * requested name exists under Homes and whether a resource with the credential id exists. Failures
 * are checked by the number code() gives for the thrown error.
 */
package nlk.resio;

import static nlk.resio.StoreTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;

/** Home folders (the four cases of createHomeFolder) and permissions through inherited ACLs. */
class HomeFolderTest
{
    /**
     * An instance field, so JUnit gives each test its own directory and store.
     */
    @TempDir
    File dir;

    ObjectId root, home;

    @BeforeEach
    void open() throws Exception
    {
        root = PrivServer.openStore(dir.getPath());
        home = folder(root, "Homes", null, true, "ann", "add_modify_delete_resources", "read");
        // createHomeFolder takes the parent for new homes from this property; it is cleared after
        // each test.
        System.setProperty("nlk.homeFolders.folderId", home.toString());
    }

    @AfterEach
    void settings()
    {
        System.clearProperty("nlk.homeFolders.folderId");
    }

    /** A folder whose ACL gives the account (password "pw") the permissions; inherit as said. */
    static ObjectId folder(ObjectId parent, String name, String id, boolean closed, String account, String... perms)
        throws Exception
    {
        ProjectAclInfo acl = new ProjectAclInfo();
        // A closed folder does not inherit rights from its parent.
        acl.setInherit(!closed);
        acl.addEntry(account, "pw", perms(perms));
        ResourceInfo ri = folderInfo(name);
        // Uses a fixed id when one is given; otherwise the store picks the id.
        if (id != null)
            ri.setNewResourceId(new ObjectId(id));
        // The folder is created by the account itself with password "pw".
        return ResourceHelper.createFolder(account, "pw", parent, ri, acl, null).getResourceId();
    }

    static ResourceInfo createHome(String name, String credential, String overwrite) throws Exception
    {
        // Always as ann with no parent; credential and overwrite are passed as strings, overwrite
        // being "true" or "false".
        return ResourceHelper.createHomeFolder("ann", "pw", null, folderInfo(name), null, credential, overwrite, null);
    }

    @Test
    void neitherCredentialNorFolderExists_theFolderIsMadeWithTheCredentialId() throws Exception
    {
        // When neither exists, the new folder takes the credential as its id, goes under Homes,
        // and gives ann admin without inheriting.
        ResourceInfo ri = createHome("ann home", "cred-ann", "false");
        assertEquals(new ObjectId("cred-ann"), ri.getResourceId());
        assertEquals(home, ProjectManager.getParentId(ri.getResourceId()));
        ProjectAclInfo acl = ResourceHelper.getProjectAclInfo(ri.getResourceId());
        assertEquals(perms("admin"), acl.getPermissionsForEntry("ann"));
        assertFalse(acl.getInherit());
        // both exist and are the same: the folder is returned
        assertEquals(ri.getResourceId(), createHome("ann home", "cred-ann", "false").getResourceId());
        // Homes still holds one entry, so the second call made no copy.
        assertEquals(1, ProjectManager.getProject(home).getSize());
        // With no credential and the name already taken, the call fails with 101.
        assertEquals(101, code(() -> createHome("ann home", null, "false")));
    }

    @Test
    void bothExistApart_theFolderTakesTheCredentialIdOnlyWhenOverwriting() throws Exception
    {
        // The named folder sits in Homes, while the credential id belongs to a different folder at
        // the root.
        ObjectId target = folder(home, "bob home", null, true, "ann", "admin");
        ObjectId credential = folder(root, "old", "cred-bob", true, "ann", "admin");
        // Without overwrite the credential's folder is left alone and the call fails with 117.
        assertEquals(117, code(() -> createHome("bob home", "cred-bob", "false")));
        // With overwrite the credential's folder moves into Homes under the requested name, and
        // the old named folder is gone.
        ResourceInfo ri = createHome("bob home", "cred-bob", "true");
        assertEquals(credential, ri.getResourceId());
        assertEquals("bob home", ri.getResourceName());
        assertEquals(home, ProjectManager.getParentId(credential));
        assertNull(ProjectManager.getResourceInfo(target));
        assertEquals(3, ProjectManager.getProject(root).getSize() + ProjectManager.getProject(home).getSize());
    }

    @Test
    void onlyTheCredentialExists_itMovesAsideForANewFolder() throws Exception
    {
        folder(root, "old", "cred-carl", true, "ann", "admin");
        // As with both existing apart, the taken credential id gives 117 unless overwrite is
        // "true".
        assertEquals(117, code(() -> createHome("carl home", "cred-carl", "false")));
        ResourceInfo ri = createHome("carl home", "cred-carl", "true");
        assertEquals(new ObjectId("cred-carl"), ri.getResourceId());
        assertEquals(home, ProjectManager.getParentId(ri.getResourceId()));
        // The root still holds two entries, so the old folder stays there beside Homes.
        assertEquals(2, ProjectManager.getProject(root).getSize());
    }

    @Test
    void onlyTheFolderExists_itTakesTheCredentialIdWithItsContent() throws Exception
    {
        ObjectId target = folder(home, "dan home", null, true, "ann", "admin");
        // A file is put in the folder to check that its content follows the id change.
        ResourceInfo file = ResourceHelper.saveResource(target, "a.txt", new ByteArrayInputStream("a".getBytes()));
        // No overwrite is needed: the existing folder takes the credential id, and its file keeps
        // both its new parent and its data on disk.
        ResourceInfo ri = createHome("dan home", "cred-dan", "false");
        assertEquals(new ObjectId("cred-dan"), ri.getResourceId());
        assertEquals(ri.getResourceId(), ProjectManager.getParentId(file.getResourceId()));
        assertTrue(new File(ProjectManager.getPathname(file.getResourceId())).isFile());
    }

    @Test
    void permissionIsGrantedThroughAnInheritingAclAndRefusedPastAClosedOne() throws Exception
    {
        // "open" inherits and gives zed nothing; "closed" does not inherit and gives zed read
        // only.
        ObjectId open = folder(home, "open", null, false, "zed");
        ObjectId closed = folder(home, "closed", null, true, "zed", "read");
        ResourceInfo file = ResourceHelper.saveResource(open, "a.txt", new ByteArrayInputStream("a".getBytes()));
        // ann's account and password as the list that the permission checks take.
        Vector ann = ResourceService.addToAccountsPasswordsList("ann", "pw", null);
        // No exception means granted: ann's rights on Homes reach "open" and its file through
        // inheritance.
        NewCmapACLManager.checkPermission(ann, "add_modify_delete_resources", open);
        NewCmapACLManager.checkPermission(ann, "read", file.getResourceId());
        // The closed folder neither lists ann nor inherits, so the check fails with 55.
        assertEquals(55, code(() -> NewCmapACLManager.checkPermission(ann, "read", closed)));
        // Homes never gave ann admin, so inheritance can't give it either.
        assertEquals(55, code(() -> NewCmapACLManager.checkPermission(ann, "admin", open)));
        Vector wrong = ResourceService.addToAccountsPasswordsList("ann", "nope", null);
        // A wrong password fails with 55 even where ann's rights would apply.
        assertEquals(55, code(() -> NewCmapACLManager.checkPermission(wrong, "read", open)));
        assertEquals(55, code(() -> ResourceService.createFolder(wrong, "x", "y", home, folderInfo("x"), null, null)));
    }
}
