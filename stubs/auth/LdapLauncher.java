/*
 * Stand-in for the LDAP server of the users (ldap.user.directory.*): UnboundID's in-memory directory
 * server (a real LDAP server) on 127.0.0.1, loaded with the test users of stubs/auth/users.ldif.
 * Its schema is the standard one plus the auxiliary class cmapUser, which allows `activated`.
 * Usage: auth.LdapLauncher [port [ldif]]   (default 10389, stubs/auth/users.ldif)
 */
package auth;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

public class LdapLauncher
{
    public static final String BASE_DN = "dc=example,dc=org";
    public static final String USERS_DN = "ou=people," + BASE_DN;
    /** The service account that creates and modifies users (ldap.user.directory.authUserDN). */
    public static final String ADMIN_DN = "cn=admin," + BASE_DN;
    public static final String ADMIN_PASSWORD = "admin-pw";
    public static final String LDIF = "stubs/auth/users.ldif";

    /** Starts the server on 127.0.0.1 (port 0: a free one) with the users of the LDIF file. */
    public static InMemoryDirectoryServer start(int port, String ldif) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), port, null));
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(
            "dn: cn=schema",
            "objectClass: top",
            "objectClass: subschema",
            "cn: schema",
            "attributeTypes: ( 1.3.6.1.4.1.32473.1.1 NAME 'activated' EQUALITY booleanMatch"
                + " SYNTAX 1.3.6.1.4.1.1466.115.121.1.7 SINGLE-VALUE )",
            "objectClasses: ( 1.3.6.1.4.1.32473.2.1 NAME 'cmapUser' SUP top AUXILIARY"
                + " MAY activated )"))));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        InMemoryDirectoryServer server = start(port, args.length > 1 ? args[1] : LDIF);
        System.out.println("LDAP server listening on 127.0.0.1:" + server.getListenPort()
            + " with " + (server.countEntries() - 2) + " users under " + USERS_DN);
        System.out.println("Point Authentication at it with:\n"
            + "  -Duser.authentication=authentication.standard,authentication.ldap\n"
            + "  -Dldap.user.directory.url=ldap://127.0.0.1:" + server.getListenPort() + "\n"
            + "  -Dldap.user.directory.usersBaseDN=" + USERS_DN + "\n"
            + "  -Dldap.user.directory.createUsers.enable=true\n"
            + "  -Dldap.user.directory.authUserDN=" + ADMIN_DN + "\n"
            + "  -Dldap.user.directory.authUserPwd=" + ADMIN_PASSWORD + "\n"
            + "  -Dldap.user.directory.createUsers.userAttr=uid\n"
            + "  -Dldap.user.directory.createUsers.objectClasses=top,inetOrgPerson,cmapUser");
        Thread.sleep(Long.MAX_VALUE);
    }
}
