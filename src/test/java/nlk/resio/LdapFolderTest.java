/*
 * Starts an in-memory LDAP directory from LdapLauncher once, opens a store, and sets the
 * authentication properties so both LDAP and standard logins are used. The first test creates
 * folders through each ResourceHelper folder creator and reads back the ACL entry names to see who
 * becomes owner. An LDAP login becomes its full DN, a local account stays as given, a DN is used
 * as is, and an ACL passed in replaces the owner. The second test sets the home-folder properties
 * and checks that a cloud folder goes into a numbered subfolder with the DN as its id.
 */
package nlk.resio;

import static nlk.resio.StoreTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import auth.LdapLauncher;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;

/** Every form of folder creation, and cloud folders, with owners from the LDAP stand-in. */
class LdapFolderTest
{
    /**
     * Full DNs of the LDAP users ann and carl, as they appear in ACLs.
     */
    static final String ANN = "uid=ann," + LdapLauncher.USERS_DN, CARL = "uid=carl," + LdapLauncher.USERS_DN;

    static InMemoryDirectoryServer ldap;

    static ObjectId root;

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system choose; the real port is read back with getListenPort.
        ldap = LdapLauncher.start(0, LdapLauncher.LDIF);
        root = PrivServer.openStore(dir.getPath());
        System.setProperty("user.authentication", "authentication.ldap,authentication.standard");
        System.setProperty("ldap.user.directory.url", "ldap://127.0.0.1:" + ldap.getListenPort());
        System.setProperty("ldap.user.directory.usersBaseDN", LdapLauncher.USERS_DN);
        System.setProperty("ldap.user.directory.authUserDN", LdapLauncher.ADMIN_DN);
        System.setProperty("ldap.user.directory.authUserPwd", LdapLauncher.ADMIN_PASSWORD);
        // Runs only after all five properties are set.
        Authentication.init();
    }

    @AfterAll
    static void stop()
    {
        ldap.shutDown(true);
    }

    static String owners(ResourceInfo folder) throws Exception
    {
        ProjectAclInfo acl = ResourceHelper.getProjectAclInfo(folder.getResourceId());
        // No permissions are left for the "dummy_owner" entry; the owners are the ACL's entry
        // names in order, written as a list.
        assertNull(acl.getPermissionsForEntry("dummy_owner"));
        return Collections.list(acl.getEntryNames()).toString();
    }

    @Test
    void foldersGetTheirOwnerByAccountByDnOrByTheAclGiven() throws Exception
    {
        // ann logs in with her LDAP password, and the owner recorded is her full DN.
        ResourceInfo byLdapAccount = ResourceHelper.createFolderWithName("A", root, "req", "ann", "ann-pw");
        assertEquals("[" + ANN + "]", owners(byLdapAccount));
        assertEquals("x-nlk-project/x-binary", byLdapAccount.getResourceMIMETypeRef().toString());
        assertEquals(root, ProjectManager.getParentId(byLdapAccount.getResourceId()));
        assertTrue(new File(ProjectManager.getPathname(byLdapAccount.getResourceId())).isDirectory());

        // "local" is not in the directory, so it stays as given; the folder keeps the fixed id.
        ResourceInfo byLocalAccount = ResourceHelper.createFolderWithNameAndId("B", root, "req", "local", "pw", "fixed-b");
        assertEquals(new ObjectId("fixed-b"), byLocalAccount.getResourceId());
        assertEquals("[local]", owners(byLocalAccount));

        // A DN alone, without a password, is recorded as the owner as is.
        assertEquals("[" + CARL + "]", owners(ResourceHelper.createFolderWithName("C", root, "req", CARL)));
        ResourceInfo byDnWithId = ResourceHelper.createFolderWithNameAndId("D", root, "req", CARL, "fixed-d");
        assertEquals("fixed-d", byDnWithId.getResourceId().toString());
        assertEquals("[" + ANN + "]", owners(ResourceHelper.createFolder(ANN, root, folderInfo("E"), null, null)));

        ProjectAclInfo given = new ProjectAclInfo();
        given.addEntry("zed", "pw", perms("read"));
        // An ACL passed in replaces the creator as owner: only zed is listed, not ann.
        assertEquals("[zed]", owners(ResourceHelper.createFolder("ann", "ann-pw", root, folderInfo("F"), given, null)));
        // Reusing an id that is already taken fails with 26.
        assertEquals(26, code(() -> ResourceHelper.createFolderWithNameAndId("G", root, "req", "local", "pw", "fixed-b")));
    }

    @Test
    void cloudFoldersGoInNumberedSubfoldersWithTheDnAsId() throws Exception
    {
        ObjectId homes = ResourceHelper.createFolderWithName("Cloud", root, "req", "local", "pw").getResourceId();
        // These properties name the homes folder, its admin user, and the account that makes the
        // folders.
        System.setProperty("nlk.homeFolders.folderId", homes.toString());
        System.setProperty("nlk.homeFolders.adminUser", "bob");
        System.setProperty("nlk.homeFolders.adminPassword", "bob-pw");
        System.setProperty("nlk.ldapRootFolder.account", "local");
        System.setProperty("nlk.ldapRootFolder.password", "pw");
        // The first subfolder for new accounts is named "1" and sits in the homes folder.
        ObjectId sub = ResourceHelper.getCloudSubfolderForNewAccounts(homes, null);
        assertEquals("1", ResourceHelper.getResourceInfo(sub).getResourceName());
        assertEquals(homes, ProjectManager.getParentId(sub));

        // The cloud folder's id is the DN, its name is the uid value, and it goes into the
        // numbered subfolder.
        ResourceInfo ann = ResourceHelper.createCloudFolder(ANN, null, null);
        assertEquals(new ObjectId(ANN), ann.getResourceId());
        assertEquals("ann", ann.getResourceName());
        assertEquals(sub, ProjectManager.getParentId(ann.getResourceId()));
        ProjectAclInfo acl = ResourceHelper.getProjectAclInfo(ann.getResourceId());
        // The ACL does not inherit and gives admin to both the user and the homes admin, each by
        // full DN.
        assertFalse(acl.getInherit());
        assertEquals(perms("admin"), acl.getPermissionsForEntry(ANN));
        assertEquals(perms("admin"), acl.getPermissionsForEntry("uid=bob," + LdapLauncher.USERS_DN));
        // A second cloud folder for the same DN fails with 26, the code for a taken id.
        assertEquals(26, code(() -> ResourceHelper.createCloudFolder(ANN, null, null)));
    }
}
