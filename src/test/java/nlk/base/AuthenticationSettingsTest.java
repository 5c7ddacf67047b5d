/*
 * Sets up LDAP-only authentication through system properties in a static initializer, before
 * Authentication.init runs, then checks the resulting modes and authenticators and that account
 * changes are refused. The directory is addressed by ip and port properties rather than by a URL.
 * createUsers is enabled without the bind DN, bind password or object classes that
 * AuthenticationTest supplies. The in-memory server starts first because its random port goes into
 * the properties.
 */
package nlk.base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import auth.LdapLauncher;
import nlk.exception.resio.ResioXcp;

/**
 * LDAP alone, reached by address and port, with user creation asked for but none of the settings
 * it needs: the directory answers, creation and edits are refused (60). Its own JVM (see pom.xml).
 */
class AuthenticationSettingsTest
{
    /**
     * Started on port 0 in the static setup, read by the tests, and shut down in stop.
     */
    static InMemoryDirectoryServer ldap;

    static {
        try {
            ldap = LdapLauncher.start(0, LdapLauncher.LDIF);
        } catch (Exception e) {
            // Wrapping the failure aborts class initialisation, so no test runs without a
            // directory.
            throw new IllegalStateException(e);
        }
        // Only LDAP is listed, so standard mode stays off.
        System.setProperty("user.authentication", "authentication.ldap");
        System.setProperty("ldap.user.directory.ip", "127.0.0.1");
        System.setProperty("ldap.user.directory.port", "" + ldap.getListenPort());
        System.setProperty("ldap.user.directory.usersBaseDN", LdapLauncher.USERS_DN);
        System.setProperty("ldap.user.directory.createUsers.enable", "true");
        Authentication.init();
    }

    @AfterAll
    static void stop()
    {
        ldap.shutDown(true);
    }

    @Test
    void ldapOnlyMode()
    {
        assertEquals("authentication.ldap", Authentication.getModesAsString());
        assertTrue(Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP));
        assertTrue(Authentication.onlyModeSupported("authentication.ldap"));
        assertFalse(Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD));
        Vector enabled = Authentication.getEnabledAuthenticators();
        // Exactly one authenticator is enabled, the LDAP one.
        assertEquals(1, enabled.size());
        assertInstanceOf(LDAPAuthenticator.class, enabled.get(0));
    }

    @Test
    void userCreationRefusedWhileItsSettingsAreMissing() throws Exception
    {
        assertEquals("uid=ann," + LdapLauncher.USERS_DN,
            Authentication.authenticateUser("ann", "ann-pw").getName());
        // Creating, editing and changing a password each fail with code 60, while a login with the
        // same settings succeeds.
        assertEquals(60, assertThrows(ResioXcp.class, () -> Authentication.createUser(
            "fay", "pw", "Fay", "Wu", "fay@example.org", null)).getCode());
        assertEquals(60, assertThrows(ResioXcp.class, () -> Authentication.modifyUser(
            "ann", "ann-pw", "Ann", "Lee", "a@example.org", null)).getCode());
        assertEquals(60, assertThrows(ResioXcp.class,
            () -> Authentication.changeUserPassword("ann", "ann-pw", "x")).getCode());
        // The refused creation left no entry in the directory.
        assertNull(ldap.getEntry("uid=fay," + LdapLauncher.USERS_DN));
    }
}
