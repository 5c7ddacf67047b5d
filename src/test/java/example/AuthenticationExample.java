package example;

import java.security.Principal;
import java.util.Collections;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.resio.PrivServer;

/**
 * The request layer's part for authentication, with the settings of the README: signs a user up,
 * logs in, looks the user up, changes the e-mail and the password, and makes a token for the store's
 * root folder. Usage: example.AuthenticationExample [uid]   (default "dora")
 */
public class AuthenticationExample
{
    public static void main(String[] args) throws Exception
    {
        String uid = args.length > 0 ? args[0] : "dora";
        System.out.println("modes: " + Authentication.getModesAsString());

        Principal p = Authentication.createUser(uid, uid + "-pw", "Dora", "Kim", uid + "@example.org", "Example College");
        System.out.println("signed up " + p.getName() + " (confirmation posted)");

        LDAPPrincipal me = (LDAPPrincipal) Authentication.authenticateUser(uid, uid + "-pw");
        System.out.println("logged in as " + me.getName() + ": " + me.getExtraAttributes());

        System.out.println("by e-mail: " + Authentication.getPrincipal(uid + "@example.org", uid, uid + "-pw").getName());
        System.out.println("search sn=K*: " + Collections.list(Authentication.getPrincipals(new SearchFilter("sn", "K*"), null, uid)));

        Authentication.modifyUser(uid, uid + "-pw", "Dora", "Kim", uid + "@new.example.org", "");
        me = (LDAPPrincipal) Authentication.authenticateUser(uid, uid + "-pw");
        System.out.println("new e-mail (confirmation posted): " + me.getExtraAttributes());

        Authentication.changeUserPassword(uid, uid + "-pw", uid + "-new");
        me = (LDAPPrincipal) Authentication.authenticateUser(uid, uid + "-new");
        System.out.println("password changed, logged in again as " + me.getFullName());

        ObjectId root = PrivServer.getPrivServer().getRootFolderId();
        Authentication.AuthenticationToken token = Authentication.createAuthenticationToken(me, root);
        System.out.println("token " + token.getId() + " for folder " + root + " is " +
            Authentication.validateAuthenticationToken(token.getId(), root).getName() + "'s");
    }
}
