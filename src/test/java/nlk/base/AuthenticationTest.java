/*
 * Exercises Authentication end to end against an in-memory LDAP server, a local e-mail
 * confirmation server and a temporary store, with both standard and LDAP modes and user creation
 * enabled. The static initializer must finish before Authentication.init, and the servers' random
 * ports go into the properties it sets. Tests cover mode lists, folder-scoped authentication
 * tokens, concurrent token creation, login and look-ups, sign-up with confirmation, and profile
 * and password changes. They also cover the uid and password store keyed by an arbitrary object.
 * Directory changes carry over between tests, so each test that writes works on a different user.
 */
package nlk.base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import auth.ConfirmEmailServer;
import auth.LdapLauncher;
import nlk.acl.PrincipalImpl;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.Authentication.AuthTokenException;
import nlk.base.Authentication.AuthTokenExpiredException;
import nlk.base.Authentication.AuthTokenNotFoundException;
import nlk.base.Authentication.AuthenticationToken;
import nlk.base.Authentication.AuthenticationTokenId;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

/**
 * Authentication against the LDAP stand-in and the e-mail confirmation stand-in, both modes on and
 * user creation enabled. Authentication reads its settings once per JVM (surefire forks one per
 * test class), so they are set here before the class loads.
 */
class AuthenticationTest
{
    /**
     * Base DN of the users, so every expected DN is uid= plus the user id, a comma and this value.
     */
    static final String PEOPLE = LdapLauncher.USERS_DN;
    static InMemoryDirectoryServer ldap;
    static ConfirmEmailServer confirm;
    /**
     * Temporary store root, passed as nlk.root and removed after all tests.
     */
    static Path store;

    static {
        try {
            store = Files.createTempDirectory("auth-store");
            System.setProperty("nlk.root", store.toString());
            ldap = LdapLauncher.start(0, LdapLauncher.LDIF);
            // The confirmation server takes the LDAP port as its second argument; its confirmed
            // collection records what it received, such as new:dan.
            confirm = new ConfirmEmailServer(0, ldap.getListenPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The modes are listed as ldap then standard, yet getModesAsString later reports standard
        // first.
        System.setProperty("user.authentication", "authentication.ldap,authentication.standard");
        System.setProperty("ldap.user.directory.url", "ldap://127.0.0.1:" + ldap.getListenPort());
        System.setProperty("ldap.user.directory.usersBaseDN", PEOPLE);
        System.setProperty("ldap.user.directory.createUsers.enable", "true");
        System.setProperty("ldap.user.directory.authUserDN", LdapLauncher.ADMIN_DN);
        System.setProperty("ldap.user.directory.authUserPwd", LdapLauncher.ADMIN_PASSWORD);
        System.setProperty("ldap.user.directory.createUsers.userAttr", "uid");
        // The object class list has uneven spacing around its commas, and the sign-up test still
        // expects cmapUser on the created entry.
        System.setProperty("ldap.user.directory.createUsers.objectClasses", "top, inetOrgPerson,cmapUser");
        System.setProperty("cloud.confirmEmail.urlPrefix", confirm.urlPrefix());
        // JNDI LDAP connections give up after 5000 ms instead of hanging a test.
        System.setProperty("com.sun.jndi.ldap.connect.timeout", "5000");
        // the stand-in's certificate is self-signed: accepted with validation off
        CustomSSLSocketFactory.setValidateCertificates(false);
        Authentication.init();
    }

    @AfterAll
    static void stop()
    {
        confirm.stop();
        ldap.shutDown(true);
        // Reverse path order deletes files before their folders, because a directory must be empty
        // to be deleted; failures are ignored.
        try (Stream<Path> files = Files.walk(store)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (Exception e) {
        }
    }

    /**
     * Asserts that the call throws ResioXcp and returns its code, so a test can compare codes in
     * one line.
     */
    static int code(ThrowingCall call)
    {
        return assertThrows(ResioXcp.class, call::run).getCode();
    }

    /**
     * Lets the lambdas throw checked exceptions; call::run adapts them to JUnit's assertThrows.
     */
    interface ThrowingCall
    {
        void run() throws Exception;
    }

    /**
     * Reads the entry straight from the in-memory server, bypassing Authentication, and gives null
     * when no such entry exists.
     */
    static Entry entry(String uid) throws Exception
    {
        return ldap.getEntry("uid=" + uid + "," + PEOPLE);
    }

    @Test
    void modesAndAuthenticatorsComeFromTheProperties()
    {
        assertEquals("authentication.standard,authentication.ldap", Authentication.getModesAsString());
        assertTrue(Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP));
        assertFalse(Authentication.onlyModeSupported(Authentication.AUTHENTICATION_STANDARD));
        assertFalse(Authentication.onlyModeSupported("authentication.ldap"));
        // Including a mode that is already enabled leaves the list unchanged.
        Authentication.includeMode(Authentication.AUTHENTICATION_LDAP);
        assertEquals("authentication.standard,authentication.ldap", Authentication.getModesAsString());

        Vector enabled = Authentication.getEnabledAuthenticators();
        assertEquals(2, enabled.size());
        assertSame(Authentication.getStandardAuthenticator(), enabled.get(0));
        assertInstanceOf(LDAPAuthenticator.class, enabled.get(1));
        // The test expects that clearing the returned vector has no effect on the next
        // getEnabledAuthenticators result.
        enabled.clear();
        assertEquals(2, Authentication.getEnabledAuthenticators().size());
    }

    /**
     * Creates a folder with an empty ACL under the parent directly through the server and returns
     * its id.
     */
    static ObjectId folder(ObjectId parent, String name) throws Exception
    {
        ResourceInfo ri = new ResourceInfo(name, "", "", "", new MIMEType("x-nlk-project", "x-binary"));
        return PrivServer.getPrivServer().createFolder(parent, ri, new ProjectAclInfo()).getResourceId();
    }

    @Test
    void tokenIsValidForItsFolderAndItsChildren() throws Exception
    {
        ObjectId root = PrivServer.getPrivServer().getRootFolderId();
        ObjectId a = folder(root, "a"), child = folder(a, "child");
        Principal ann = new PrincipalImpl("ann");
        AuthenticationToken token = Authentication.createAuthenticationToken(ann, a);
        // The id is rebuilt from its string form, so validation has to match tokens by value, not
        // by object.
        AuthenticationTokenId id = new AuthenticationTokenId(token.getId().toString());
        assertSame(ann, Authentication.validateAuthenticationToken(id, a));
        assertSame(ann, Authentication.validateAuthenticationToken(id, child));
        // A folder outside the token's folder must raise the base AuthTokenException itself, and
        // the class check rules out its subclasses.
        AuthTokenException other = assertThrows(AuthTokenException.class,
            () -> Authentication.validateAuthenticationToken(id, root));
        assertEquals(AuthTokenException.class, other.getClass());

        // A token made with no folder also validates for the root.
        AuthenticationToken anyFolder = Authentication.createAuthenticationToken(ann, null);
        assertSame(ann, Authentication.validateAuthenticationToken(anyFolder.getId(), root));

        // A freshly made id was never issued, so the token is not found.
        assertThrows(AuthTokenNotFoundException.class,
            () -> Authentication.validateAuthenticationToken(new AuthenticationTokenId(), a));
    }

    @Test
    void expiredTokenIsDropped() throws Exception
    {
        AuthenticationToken token = Authentication.createAuthenticationToken(new PrincipalImpl("ann"), null);
        // A negative validity period makes the token expired at once; the first check reports it
        // expired and drops it, so the second check no longer finds it.
        token.setValidityPeriod(-1);
        assertThrows(AuthTokenExpiredException.class,
            () -> Authentication.validateAuthenticationToken(token.getId(), null));
        assertThrows(AuthTokenNotFoundException.class,
            () -> Authentication.validateAuthenticationToken(token.getId(), null));
    }

    @Test
    void tokensMadeAtOnceAllValidate() throws Exception
    {
        Principal ann = new PrincipalImpl("ann");
        // The list is synchronized because four threads add to it at once.
        List<AuthenticationToken> tokens = Collections.synchronizedList(new Vector<AuthenticationToken>());
        Thread[] makers = new Thread[4];
        // 4 threads times 20000 gives 80000 tokens, and every one must validate to the same
        // principal, which catches lost or clashing ids.
        for (int t = 0; t < makers.length; t++) {
            makers[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++)
                    tokens.add(Authentication.createAuthenticationToken(ann, null));
            });
            makers[t].start();
        }
        for (Thread t : makers)
            t.join();
        for (AuthenticationToken token : tokens)
            assertSame(ann, Authentication.validateAuthenticationToken(token.getId(), null));
    }

    @Test
    void loginBindsAsTheUser() throws Exception
    {
        // A login yields an LDAPPrincipal named by its DN, with mail among its extra attributes
        // and cn as its full name.
        Principal ann = Authentication.authenticateUser("ann", "ann-pw");
        assertEquals("uid=ann," + PEOPLE, ann.getName());
        assertEquals("ann@example.org", ((LDAPPrincipal) ann).getExtraAttributes().get("mail"));
        assertEquals("Ann Lee", ((LDAPPrincipal) ann).getFullName());

        // A wrong password, an empty password and an unknown uid all give code 55.
        assertEquals(55, code(() -> Authentication.authenticateUser("ann", "wrong")));
        assertEquals(55, code(() -> Authentication.authenticateUser("ann", "")));
        assertEquals(55, code(() -> Authentication.authenticateUser("nobody", "x")));
    }

    @Test
    void lookUpsFindUsersByUidMailAndDN() throws Exception
    {
        // Look-ups bind with other credentials: one user is found with bob's credentials and again
        // by mail with the admin DN.
        assertEquals("uid=ann," + PEOPLE, Authentication.getPrincipal("ann", "bob", "bob-pw").getName());
        Principal byMail = Authentication.getPrincipal("ann@example.org",
            LdapLauncher.ADMIN_DN, LdapLauncher.ADMIN_PASSWORD);
        assertEquals("Example College", ((LDAPPrincipal) byMail).getExtraAttributes().get("o"));
        // An unknown uid gives 59, while wrong credentials for the binding user give 55.
        assertEquals(59, code(() -> Authentication.getPrincipal("zed", "bob", "bob-pw")));
        assertEquals(55, code(() -> Authentication.getPrincipal("ann", "bob", "wrong")));

        Principal ann = Authentication.getPrincipalByDN("uid=ann," + PEOPLE, "guest", "guest");
        assertEquals("Ann Lee", ((LDAPPrincipal) ann).getFullName());
        // A look-up by a DN with no entry gives 56.
        assertEquals(56, code(() -> Authentication.getPrincipalByDN("uid=zed," + PEOPLE, "guest", "guest")));

        // Three entries have an sn containing e; the names are sorted before comparing because the
        // search order is not fixed.
        Enumeration found = Authentication.getPrincipals(new SearchFilter("sn", "*e*"), null, "ann");
        List<String> names = Collections.list(found).stream().map(p -> ((Principal) p).getName()).toList();
        assertEquals(List.of("uid=ann," + PEOPLE, "uid=bob," + PEOPLE, "uid=guest," + PEOPLE),
            names.stream().sorted().toList());
        assertTrue(Authentication.getSearchFilterInfo().getAttributes().containsAll(List.of("uid", "mail")));
        // getUserDN is checked to give uid=carl followed by the users' base DN.
        assertEquals("uid=carl," + PEOPLE, Authentication.getUserDN("carl"));
    }

    @Test
    void signUpWritesTheEntryAndPostsTheConfirmation() throws Exception
    {
        // An organisation of a single space leaves no o attribute on the new entry.
        Principal dan = Authentication.createUser("dan", "dan-pw", "Dan", "Ito", "dan@example.org", " ");
        assertEquals("uid=dan," + PEOPLE, dan.getName());
        Entry e = entry("dan");
        assertEquals("Dan Ito", e.getAttributeValue("cn"));
        assertEquals("dan@example.org", e.getAttributeValue("mail"));
        assertFalse(e.hasAttribute("o"));
        assertTrue(e.hasObjectClass("cmapUser"));
        assertTrue(confirm.confirmed.contains("new:dan"));
        assertEquals("uid=dan," + PEOPLE, Authentication.authenticateUser("dan", "dan-pw").getName());

        // A second account with a mail already in use fails with 119 and writes no entry, and
        // reusing the uid dan fails with 56.
        ResioXcp used = assertThrows(ResioXcp.class,
            () -> Authentication.createUser("dan2", "pw", "Dan", "Ito", "dan@example.org", null));
        assertEquals(119, used.getCode());
        assertNull(entry("dan2"));
        assertEquals(56, code(() -> Authentication.createUser("dan", "pw", "D", "I", "other@example.org", null)));
    }

    @Test
    void failedConfirmationIs100AndTheEntryStays() throws Exception
    {
        // The port is kept so the server can restart on it, which keeps the URL prefix in the
        // properties valid for the tests that run later.
        int port = new java.net.URL(confirm.urlPrefix()).getPort();
        confirm.stop();
        try {
            // With the confirmation server down, creation fails with 100, yet the entry with o set
            // to X has already been written.
            assertEquals(100, code(() -> Authentication.createUser("eve", "eve-pw", "Eve", "Ng", "eve@example.org", "X")));
            assertEquals("X", entry("eve").getAttributeValue("o"));
        } finally {
            confirm = new ConfirmEmailServer(port, ldap.getListenPort());
        }
    }

    @Test
    void newMailDeactivatesTheAccount() throws Exception
    {
        // Keeping the same mail updates cn but leaves activated at TRUE and sends no update
        // confirmation.
        Principal bob = Authentication.modifyUser("bob", "bob-pw", "Robert", "Stone", "bob@example.org", "Lab");
        assertEquals("uid=bob," + PEOPLE, bob.getName());
        assertEquals("TRUE", entry("bob").getAttributeValue("activated"));
        assertEquals("Robert Stone", entry("bob").getAttributeValue("cn"));
        assertFalse(confirm.confirmed.contains("update:bob"));

        // A new mail sets activated to FALSE and posts update:bob, and an empty organisation
        // removes o.
        Authentication.modifyUser("bob", "bob-pw", "Robert", "Stone", "rob@example.org", "");
        Entry e = entry("bob");
        assertEquals("FALSE", e.getAttributeValue("activated"));
        assertEquals("rob@example.org", e.getAttributeValue("mail"));
        assertFalse(e.hasAttribute("o"));
        assertTrue(confirm.confirmed.contains("update:bob"));
        // A modify with a wrong password gives 55.
        assertEquals(55, code(() -> Authentication.modifyUser("bob", "x", "R", "S", "r@example.org", "")));

        // The confirmation server then records new:bob.
        Authentication.confirmUserEmail("bob", "bob-pw", true);
        assertTrue(confirm.confirmed.contains("new:bob"));
    }

    @Test
    void passwordChangeNeedsTheOldPassword() throws Exception
    {
        assertEquals(55, code(() -> Authentication.changeUserPassword("carl", "wrong", "new-pw")));
        // After the change the old password gives 55 and only the new one logs in.
        Authentication.changeUserPassword("carl", "carl-pw", "carl-new");
        assertEquals(55, code(() -> Authentication.authenticateUser("carl", "carl-pw")));
        assertNotNull(Authentication.authenticateUser("carl", "carl-new"));
    }

    @Test
    void uidsPwdsAndDefaultAcls() throws Exception
    {
        Object key = new Object();
        // Any object serves as the key. A plain PrincipalImpl adds nothing, while an LDAP
        // principal is stored each time, so two adds give two tuples, each a list of uid and
        // password.
        Authentication.addUidsPwds(key, new PrincipalImpl("plain"), "plain", "pw");
        assertFalse(Authentication.getUidsPwds(key).hasMoreElements());
        Principal ann = Authentication.authenticateUser("ann", "ann-pw");
        Authentication.addUidsPwds(key, ann, "ann", "ann-pw");
        Authentication.addUidsPwds(key, ann, "ann", "ann-pw");
        List tuples = Collections.list(Authentication.getUidsPwds(key));
        assertEquals(List.of(List.of("ann", "ann-pw"), List.of("ann", "ann-pw")), tuples);
        // Deleting by key removes all of its tuples.
        Authentication.deleteUidsPwds(key);
        assertFalse(Authentication.getUidsPwds(key).hasMoreElements());

        // At level 1 the dummy_owner entry has admin, guest has read, and there is no inheritance;
        // level 2 has no guest entry and inherits.
        ProjectAclInfo level1 = Authentication.createDefaultRootLevel1ProjectAclInfo();
        assertEquals(List.of("admin"), level1.getPermissionsForEntry("dummy_owner"));
        assertEquals(List.of("read"), level1.getPermissionsForEntry("guest"));
        assertFalse(level1.getInherit());
        ProjectAclInfo level2 = Authentication.createDefaultRootLevel2ProjectAclInfo();
        assertNull(level2.getPermissionsForEntry("guest"));
        assertTrue(level2.getInherit());

        // The principal keeps the name and password exactly as given.
        Authentication.StandardPermsPrincipal p = new Authentication.StandardPermsPrincipal("joe", "joe-pw");
        assertEquals("joe", p.getName());
        assertEquals("joe-pw", p.password);
    }
}
