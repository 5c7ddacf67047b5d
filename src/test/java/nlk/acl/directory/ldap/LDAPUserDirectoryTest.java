/*
 * Checks that an LDAPUserDirectory in ssl mode reaches an LDAPS server only when it is given the
 * server's CA certificate. The test makes a self-signed key pair with the JDK keytool and exports
 * its certificate as PEM. It then starts an in-memory UnboundID directory that serves that key on
 * a free loopback port. Directories built by directory with and without the PEM are used to log
 * in, and the server is shut down in finally whatever the outcome.
 */
package nlk.acl.directory.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import auth.LdapLauncher;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;

/** The ssl connection mode, against an LDAPS server whose certificate is trusted through the CA setting. */
class LDAPUserDirectoryTest
{
    /**
     * Runs the keytool of the running JDK and fails the test on any non-zero exit code; inheritIO
     * sends its output to the test log.
     */
    static void keytool(String... args) throws Exception
    {
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static LDAPUserDirectory directory(int port, String caCert)
    {
        return new LDAPUserDirectory("ldaps://127.0.0.1:" + port, "ssl", null, null, caCert,
            LdapLauncher.USERS_DN, null, 2, "uid", "cn", 500, "uid", null,
            new HashSet<>(List.of("mail", "cn")), null, new HashMap<>());
    }

    @Test
    void sslModeTrustsTheConfiguredCA(@TempDir Path dir) throws Exception
    {
        String ks = dir.resolve("server.p12").toString(), ca = dir.resolve("ca.pem").toString();
        keytool("-genkeypair", "-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "ldap", "-keystore", ks, "-storepass", "changeit", "-file", ca);

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LdapLauncher.BASE_DN);
        // With no schema set, the LDIF entries are imported without schema checks.
        config.setSchema(null);
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(new File(ks), "changeit".toCharArray(), "PKCS12", "ldap"), null);
        // Port 0 lets the server pick a free port, which is read back after startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
            InetAddress.getByName("127.0.0.1"), 0, ssl.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, LdapLauncher.LDIF);
        server.startListening();
        try {
            int port = server.getListenPort();
            // Without a CA the connection fails, and the error must be a DirectoryXcp but not an
            // AccessDeniedXcp, so a trust failure is not reported as a bad password.
            DirectoryXcp untrusted = assertThrows(DirectoryXcp.class,
                () -> directory(port, null).authenticateUser("ann", "ann-pw"));
            assertFalse(untrusted instanceof AccessDeniedXcp);

            LDAPUserDirectory trusting = directory(port, ca);
            LDAPPrincipal ann = (LDAPPrincipal) trusting.authenticateUser("ann", "ann-pw");
            assertEquals("uid=ann," + LdapLauncher.USERS_DN, ann.getName());
            assertEquals("ann@example.org", ann.getExtraAttributes().get("mail"));
            // Once the certificate is trusted, a wrong password is reported as AccessDeniedXcp.
            assertThrows(AccessDeniedXcp.class, () -> trusting.authenticateUser("ann", "wrong"));
        } finally {
            server.shutDown(true);
        }
    }
}
