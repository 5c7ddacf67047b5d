/*
 * Looks up, authenticates, creates and changes users of an LDAP directory through JNDI. Each
 * public call opens a connection with connect, does its work and closes it in a finally block, so
 * no connection or state is kept between calls. Identities given as names pass through dnOf, which
 * first resolves them to a DN with an anonymous search, so one call may open two connections.
 * Naming errors are turned by failure into AccessDeniedXcp, PrincipalNotFoundXcp or DirectoryXcp.
 * Entries become LDAPPrincipalImpl objects through toPrincipal, carrying the attributes listed in
 * attributeIds.
 */
package nlk.acl.directory.ldap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;

import us.quadenia.net.ssl.CustomSSLSocketFactory;

/**
 * The users of an LDAP directory, through JNDI. Each call opens its own connection: bound as the
 * given identity (a DN, or a name that is looked up first), or anonymous for look-ups that carry no
 * password. Users are found under the users' base DN by the user attribute or by their e-mail.
 *
 * The connection mode is "normal" (plain LDAP) or "ssl": LDAP over TLS through
 * CustomSSLSocketFactory. In ssl mode a keystore (the client's key) and a CA certificate (the
 * server's issuer), when given, make the JVM's default SSL context, which that factory uses.
 */
public class LDAPUserDirectory
{
    private final String _url;
    private final boolean _ssl;
    private final String _usersBaseDN;
    private final int _searchScope;
    private final String _userAttr;
    private final int _maxResults;
    private final String _createUserAttr;
    private final String _createUsersBaseDN;
    private final HashSet _resultingAttrs;
    private final String _displayUserAttr;
    private final HashMap _jndiProps;

    public LDAPUserDirectory(String url, String connectionMode, String keystorePath,
            String keystorePassword, String caCertPath, String usersBaseDN, String groupsBaseDN,
            int searchScope, String userAttr, String groupAttr, int maxResults,
            String createUserAttr, String createUsersBaseDN, HashSet resultingAttrs,
            String displayUserAttr, HashMap jndiProps)
    {
        _url = url;
        // Any connection mode other than "ssl", in any case, means plain LDAP.
        _ssl = "ssl".equalsIgnoreCase(connectionMode);
        _usersBaseDN = usersBaseDN;
        _searchScope = searchScope;
        _userAttr = userAttr;
        _maxResults = maxResults;
        _createUserAttr = createUserAttr;
        // Without a creation base DN, new users go under the same base DN as the searches.
        _createUsersBaseDN = createUsersBaseDN != null ? createUsersBaseDN : usersBaseDN;
        _resultingAttrs = resultingAttrs;
        _displayUserAttr = displayUserAttr;
        _jndiProps = jndiProps;
        // SSLContext.setDefault replaces the default context of the whole JVM, so every later
        // default TLS connection in the process uses these keys and trust, not only this
        // directory's.
        if (_ssl && (keystorePath != null || caCertPath != null))
        {
            setDefaultSSLContext(keystorePath, keystorePassword, caCertPath);
        }
    }

    public LDAPUserDirectory(String ip, int port, String connectionMode, String keystorePath,
            String keystorePassword, String caCertPath, String usersBaseDN, String groupsBaseDN,
            int searchScope, String userAttr, String groupAttr, int maxResults,
            String createUserAttr, String createUsersBaseDN, HashSet resultingAttrs,
            String displayUserAttr, HashMap jndiProps)
    {
        this("ldap://" + ip + ":" + port, connectionMode, keystorePath, keystorePassword,
                caCertPath, usersBaseDN, groupsBaseDN, searchScope, userAttr, groupAttr,
                maxResults, createUserAttr, createUsersBaseDN, resultingAttrs, displayUserAttr,
                jndiProps);
    }

    private static void setDefaultSSLContext(String keystorePath, String keystorePassword,
            String caCertPath)
    {
        try
        {
            // A null array left here makes SSLContext.init use the platform's default managers, so
            // giving only a keystore keeps the default trust, and giving only a CA certificate
            // sends no client key.
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            if (keystorePath != null)
            {
                char[] pwd = keystorePassword == null ? null : keystorePassword.toCharArray();
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(keystorePath))
                {
                    ks.load(in, pwd);
                }
                KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pwd);
                keyManagers = kmf.getKeyManagers();
            }
            if (caCertPath != null)
            {
                KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream makes an empty keystore that the one CA certificate
                // is then added to; trust comes from that certificate alone.
                ts.load(null, null);
                try (InputStream in = new FileInputStream(caCertPath))
                {
                    ts.setCertificateEntry("ca",
                        CertificateFactory.getInstance("X.509").generateCertificate(in));
                }
                TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                trustManagers = tmf.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            SSLContext.setDefault(context);
        }
        catch (Exception e)
        {
            // On failure the error is only printed and the constructor carries on, so ssl
            // connections use whatever default context was already in place.
            System.err.println("LDAPUserDirectory: cannot use the keystore " + keystorePath +
                " or the CA certificate " + caCertPath);
            e.printStackTrace();
        }
    }

    /** Opens a connection bound as the DN, or anonymous when the DN is null. */
    private DirContext connect(String dn, String password) throws DirectoryXcp
    {
        // The environment is copied so that the per-call principal and password never end up in
        // the shared _jndiProps map.
        Hashtable env = new Hashtable(_jndiProps);
        // These entries are put after the copy, so they override the same keys given in jndiProps.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, _url);
        if (_ssl)
        {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", CustomSSLSocketFactory.class.getName());
        }
        // Without a DN no authentication entries are set, and the connection is an anonymous one.
        if (dn != null)
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, dn);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        try
        {
            // For LDAP the bind happens here, so a wrong password or an unknown DN comes out as a
            // NamingException from this line.
            return new InitialDirContext(env);
        }
        catch (NamingException e)
        {
            throw failure("bind as " + dn + " at " + _url, e);
        }
    }

    /** Binds as the identity: a DN, or a user found by name. An empty password is refused. */
    private DirContext bind(String id, String password) throws DirectoryXcp
    {
        return connect(dnOf(id, password), password);
    }

    private String dnOf(String id, String password) throws DirectoryXcp
    {
        // Under LDAP rules a simple bind with a DN and an empty password can succeed as an
        // unauthenticated bind; refusing it here keeps an empty password from passing as a login.
        if (id == null || password == null || password.length() == 0)
        {
            throw new AccessDeniedXcp("no user name or password given for " + id);
        }
        // An id with '=' is taken as a DN and used as is; for example "uid=ann,ou=people" binds
        // directly, while "ann" is looked up first.
        if (id.indexOf('=') >= 0)
        {
            return id;
        }
        // The look-up is anonymous, so it finds only entries an anonymous user may search.
        String dn = findDN(id);
        if (dn == null)
        {
            throw new AccessDeniedXcp("unknown user " + id);
        }
        return dn;
    }

    private static DirectoryXcp failure(String what, NamingException e)
    {
        String msg = what + ": " + e;
        // A refused bind or operation becomes AccessDeniedXcp, a missing entry
        // PrincipalNotFoundXcp, and any other error, such as an unreachable server, a plain
        // DirectoryXcp; the message keeps the operation and the JNDI text.
        if (e instanceof AuthenticationException || e instanceof NoPermissionException)
        {
            return new AccessDeniedXcp(msg, e);
        }
        if (e instanceof NameNotFoundException)
        {
            return new PrincipalNotFoundXcp(msg, e);
        }
        return new DirectoryXcp(msg, e);
    }

    private static void close(DirContext ctx)
    {
        try
        {
            // Errors while closing are dropped so that, called from a finally block, they cannot
            // replace the result or the exception already on its way out.
            ctx.close();
        }
        catch (NamingException e)
        {
        }
    }

    private String[] attributeIds()
    {
        // The set merges the attributes to read with the user and display attributes without
        // duplicates; for example {mail, cn} with uid and cn gives mail, cn and uid, in no fixed
        // order.
        HashSet ids = new HashSet(_resultingAttrs);
        ids.add(_userAttr);
        if (_displayUserAttr != null)
        {
            ids.add(_displayUserAttr);
        }
        return (String[]) ids.toArray(new String[0]);
    }

    /** The entry under the users' base DN whose user attribute or e-mail is the name, or null. */
    private SearchResult findEntry(DirContext ctx, String name) throws NamingException
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(_searchScope);
        controls.setReturningAttributes(attributeIds());
        // The name is passed as a filter argument, which JNDI escapes, so characters such as '('
        // or '*' in it are matched literally rather than read as filter syntax.
        NamingEnumeration en = ctx.search(_usersBaseDN,
            "(|(" + _userAttr + "={0})(mail={0}))", new Object[] { name }, controls);
        try
        {
            // Only the first match is returned; when a name is both one user's uid and another's
            // mail, which one comes first depends on the server.
            return en.hasMore() ? (SearchResult) en.next() : null;
        }
        finally
        {
            en.close();
        }
    }

    private static String value(Attributes attrs, String id) throws NamingException
    {
        Attribute a = id == null ? null : attrs.get(id);
        // Only the first value of a multi-valued attribute is kept; a null id, a missing attribute
        // or one without values gives null.
        return a == null || a.size() == 0 ? null : String.valueOf(a.get());
    }

    private LDAPPrincipal toPrincipal(String dn, Attributes attrs) throws NamingException
    {
        HashMap extra = new HashMap();
        for (Object id : _resultingAttrs)
        {
            String v = value(attrs, (String) id);
            // Attributes without a value are left out of the map rather than stored as null.
            if (v != null)
            {
                extra.put(id, v);
            }
        }
        String uid = value(attrs, _userAttr);
        String fullName = value(attrs, _displayUserAttr != null ? _displayUserAttr : "cn");
        // When neither the display attribute nor cn has a value, the uid stands in as the full
        // name.
        return new LDAPPrincipalImpl(dn, uid, fullName != null ? fullName : uid, extra);
    }

    /** Finds a user by uid or by e-mail, bound as authId. */
    public Principal getPrincipal(String principalName, String authId, String authPassword)
            throws DirectoryXcp
    {
        // Binding as authId decides what the search may see; the entry's DN from the result
        // becomes the principal's name.
        DirContext ctx = bind(authId, authPassword);
        try
        {
            SearchResult r = findEntry(ctx, principalName);
            if (r == null)
            {
                // This exception is no NamingException, so it passes the catch below unchanged
                // while the finally block still closes the connection.
                throw new PrincipalNotFoundXcp("no user " + principalName);
            }
            return toPrincipal(r.getNameInNamespace(), r.getAttributes());
        }
        catch (NamingException e)
        {
            throw failure("look-up of " + principalName, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /** Reads the user of the DN, bound as authId. */
    public Principal getPrincipalByDN(String dn, String authId, String authPassword)
            throws DirectoryXcp
    {
        DirContext ctx = bind(authId, authPassword);
        try
        {
            // A DN with no entry raises NameNotFoundException, which failure turns into
            // PrincipalNotFoundXcp.
            return toPrincipal(dn, ctx.getAttributes(dn, attributeIds()));
        }
        catch (NamingException e)
        {
            throw failure("look-up of " + dn, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /** Binds as the user (a uid, an e-mail or a DN); the principal's name is its DN. */
    public Principal authenticateUser(String userName, String password) throws DirectoryXcp
    {
        // The bind itself checks the password: a wrong one fails in connect with AccessDeniedXcp,
        // and the entry is then read with the user's own rights.
        String dn = dnOf(userName, password);
        DirContext ctx = connect(dn, password);
        try
        {
            return toPrincipal(dn, ctx.getAttributes(dn, attributeIds()));
        }
        catch (NamingException e)
        {
            throw failure("reading " + dn, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /**
     * Adds the entry createUserAttr=uid under the creation base DN, bound as authId, with the
     * attributes, the uid and the password. Returns the new DN.
     */
    public String createUser(String uid, String password, BasicAttributes attrs, String authId,
            String authPassword) throws DirectoryXcp
    {
        // Rdn.escapeValue escapes the uid for the DN; for example createUserAttr "uid", uid "a,b"
        // and base "ou=people,dc=x" give "uid=a\,b,ou=people,dc=x".
        String dn = _createUserAttr + "=" + Rdn.escapeValue(uid) + "," + _createUsersBaseDN;
        // These puts change the caller's attrs object and replace any attribute of the same id
        // already in it.
        attrs.put(_createUserAttr, uid);
        attrs.put(_userAttr, uid);
        attrs.put("userPassword", password);
        DirContext ctx = bind(authId, authPassword);
        try
        {
            // createSubcontext returns a context for the new entry, which is closed at once since
            // only the entry is needed.
            ctx.createSubcontext(dn, attrs).close();
            return dn;
        }
        catch (NamingException e)
        {
            throw failure("creating " + dn, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /** Applies the modifications to the user's entry, bound as authId. Returns the DN. */
    public String modifyUser(String uid, String authId, String authPassword,
            ModificationItem[] mods) throws DirectoryXcp
    {
        DirContext ctx = bind(authId, authPassword);
        try
        {
            // The entry is found with the rights of authId; the whole array of modifications is
            // then sent as one modify operation, which LDAP applies entirely or not at all.
            SearchResult r = findEntry(ctx, uid);
            if (r == null)
            {
                throw new PrincipalNotFoundXcp("no user " + uid);
            }
            String dn = r.getNameInNamespace();
            ctx.modifyAttributes(dn, mods);
            return dn;
        }
        catch (NamingException e)
        {
            throw failure("modifying " + uid, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /** Binds as the user with the old password and replaces it. */
    public void changeUserPassword(String uid, String oldPassword, String newPassword)
            throws DirectoryXcp
    {
        // Binding as the user with the old password makes the server check it before the replace;
        // an empty old password is refused by dnOf.
        String dn = dnOf(uid, oldPassword);
        DirContext ctx = connect(dn, oldPassword);
        try
        {
            ctx.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPassword)) });
        }
        catch (NamingException e)
        {
            throw failure("changing the password of " + uid, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /**
     * The users under baseDN (the users' base DN when null) that match the filter, at most
     * maxResults of them. The search is anonymous; authId only names who asks.
     */
    public Enumeration getPrincipals(SearchFilter filter, String baseDN, String authId)
            throws DirectoryXcp
    {
        Vector principals = new Vector();
        // The connection is anonymous, so the results are those an anonymous user may search,
        // whoever authId names.
        DirContext ctx = connect(null, null);
        try
        {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(_searchScope);
            // A count limit of 0 means no limit in JNDI; past the limit the server stops and the
            // iteration throws SizeLimitExceededException.
            controls.setCountLimit(_maxResults);
            controls.setReturningAttributes(attributeIds());
            NamingEnumeration en = ctx.search(baseDN != null ? baseDN : _usersBaseDN,
                "(&(" + _userAttr + "=*)" + filter + ")", controls);
            try
            {
                while (en.hasMore())
                {
                    SearchResult r = (SearchResult) en.next();
                    principals.addElement(toPrincipal(r.getNameInNamespace(), r.getAttributes()));
                }
            }
            catch (SizeLimitExceededException e)
            {
                // maxResults reached: the first ones are returned
            }
            // The principals are built from attributes already read, so the enumeration stays
            // usable after the connection is closed.
            return principals.elements();
        }
        catch (NamingException e)
        {
            throw failure("search " + filter + " by " + authId, e);
        }
        finally
        {
            close(ctx);
        }
    }

    /** The attributes a search may name: the user attribute and those read with each user. */
    public SearchFilterInfo getSearchFilterInfo()
    {
        List attributes = new ArrayList();
        attributes.add(_userAttr);
        // The user attribute comes first, followed by the other attributes in sorted order.
        attributes.addAll(new TreeSet(_resultingAttrs));
        return new SearchFilterInfo(attributes);
    }

    /** The DN of the user whose user attribute or e-mail is uid (anonymous look-up), or null. */
    public String getUserDN(String uid)
    {
        try
        {
            return findDN(uid);
        }
        catch (DirectoryXcp e)
        {
            // Both a missing user and a directory failure end in null, so the caller cannot tell
            // them apart; only the trace tells.
            e.printStackTrace();
            return null;
        }
    }

    private String findDN(String name) throws DirectoryXcp
    {
        // The look-up is anonymous, because it serves to resolve a name before any bind.
        DirContext ctx = connect(null, null);
        try
        {
            SearchResult r = findEntry(ctx, name);
            return r == null ? null : r.getNameInNamespace();
        }
        catch (NamingException e)
        {
            throw failure("look-up of " + name, e);
        }
        finally
        {
            close(ctx);
        }
    }

    public String toString()
    {
        // The text shows the URL, mode and users' base DN, never credentials.
        return "LDAPUserDirectory[" + _url + (_ssl ? " over ssl" : "") + ", users under " +
            _usersBaseDN + "]";
    }
}
