/*
 * Configures user authentication for the server from JVM system properties, and keeps short-lived
 * authentication tokens and per-key lists of uid/password pairs. A static initializer runs once,
 * when the class is initialized. It records the enabled modes (standard, LDAP or both) in a bit
 * set and builds the ordered authenticator list. For LDAP it also constructs one shared
 * LDAPUserDirectory and decides whether self-service user creation is allowed. The LDAP entry
 * points (create, modify, change password, lookups, authenticate) all go through that shared
 * directory, and most of them turn its exceptions into ResioXcp codes. Creating a user or changing
 * an email also posts to a confirmation web service and expects a JSON success status, while
 * tokens stay in a shared map keyed by id string until they are looked up after expiry.
 */
package nlk.base;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.net.ssl.HttpsURLConnection;

import nlk.acl.PrincipalImpl;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.acl.directory.ldap.LDAPUserDirectory;
import nlk.exception.PermissionDeniedXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.ProjectManager;

import org.json.JSONObject;

import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

/** Manages access control information */
public class Authentication {
    /**
     * Directory attribute and base DN for newly created users, passed to the LDAPUserDirectory
     * constructor; both come from ldap.user.directory.createUsers.* properties and stay null when
     * unset, and a blank user attribute disables user creation.
     */
    static private String _ldapUserDirectoryCreateUserAttr = null;
    static private String _ldapUserDirectoryCreateBaseDN = null;
    /**
     * Object class values for new entries, split from the comma separated
     * createUsers.objectClasses property; it stays an empty array when that property is missing or
     * LDAP mode is off.
     */
    static private String[] _createUserObjectClasses = new String[0];
    /**
     * Passed to the directory constructor as read; null when ldap.user.directory.displayUserAttr
     * is unset.
     */
    static private String _ldapUserDirectoryDisplayUserAttr = null;

    /**
     * Single shared standard authenticator; it joins the authenticator list only when standard
     * mode is enabled, but getStandardAuthenticator returns it either way.
     */
    static private StandardAuthenticator _standardAuthenticator = new StandardAuthenticator();
    /**
     * Ordered list of enabled authenticators, filled once by the static initializer, standard
     * first and then LDAP; later includeMode calls do not change it.
     */
    static private Vector _authenticators = new Vector();

    /**
     * Shared directory used by every LDAP entry point. It stays null unless LDAP mode is on and a
     * URL or IP plus a users base DN were configured; most entry points check for null and throw
     * code 60.
     */
    public static LDAPUserDirectory _ud;

    static private String _ldapUserDirectoryAddress = null;

    /**
     * Enabled modes, indexed by the AUTHENTICATION_* constants: bit 0 for standard, bit 1 for
     * LDAP. Setting user.authentication to both strings sets bits 0 and 1, so cardinality is 2.
     */
    static private transient BitSet _bitset = new BitSet();

    /**
     * The URL and the IP both locate the directory; when both are set the URL is used and the IP
     * and port are ignored.
     */
    public static String _ldapUserDirectoryURL = null;
    public static String _ldapUserDirectoryIP = null;
    /**
     * Parsed from _ldapUserDirectoryPortStr only when the IP form is used; otherwise it keeps the
     * int default of 0.
     */
    public static int _ldapUserDirectoryPort;
    public static String _ldapUserDirectoryPortStr = null;
    public static String _ldapUserDirectoryUserAttr = null;
    public static String _ldapUserDirectoryGroupAttr = null;
    public static String _ldapUserDirectoryGroupsBaseDN = null;
    public static String _ldapUserDirectoryUsersBaseDN = null;
    public static String _ldapUserDirectoryMaxResults = null;
    public static String _ldapUserDirectoryConnectionMode = null;

    public static String _ldapUserDirectoryKeystore = null;
    public static String _ldapUserDirectoryKeystorePassword = null;
    public static String _ldapUserDirectoryCaCert = null;

    public static String _ldapUserDirectoryAuthId = null;
    public static String _ldapUserDirectoryAuthPwd = null;
    /**
     * Read from ldap.user.directory.createUsers.enable, then cleared by the static initializer if
     * any prerequisite is missing; besides createUser it also gates modifyUser and
     * changeUserPassword.
     */
    public static boolean _ldapUserDirectoryEnableCreateUsers = false;

    /**
     * The confirmation URL is this prefix, then the uid, then one of the two suffixes below; a
     * blank prefix disables user creation.
     */
    public static String _confirmEmailUrlPrefix = null;
    public static String _confirmNewEmailSuffix = null;
    public static String _confirmModifyEmailSuffix = null;


    /**
     * These values serve both as bit indexes into _bitset and as the mode arguments of
     * modeSupported and onlyModeSupported.
     */
    public static transient int AUTHENTICATION_STANDARD = 0;
    public static transient int AUTHENTICATION_LDAP = 1;
    public static transient int AUTHENTICATION_DEFAULT = AUTHENTICATION_STANDARD;

    public static transient String AUTHENTICATION_STANDARD_STR =  "authentication.standard";
    public static transient String AUTHENTICATION_LDAP_STR =  "authentication.ldap";
    
    public static transient String LDAP_USER_DIRECTORY_IP_KEY =  "ldap.user.directory.ip";
    public static transient String LDAP_USER_DIRECTORY_URL_KEY =  "ldap.user.directory.url";
    public static transient String LDAP_USER_DIRECTORY_PORT_KEY =
            "ldap.user.directory.port";
    public static transient String USER_AUTHENTICATION_KEY =  "user.authentication";
    public static transient String LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY =
            "ldap.user.directory.usersBaseDN";
    public static transient String LDAP_USER_DIRECTORY_GROUPS_BASE_DN_KEY =
            "ldap.user.directory.groupsBaseDN";
    public static transient String LDAP_USER_DIRECTORY_USER_ATTR_KEY =
            "ldap.user.directory.userAttr";
    public static transient String LDAP_USER_DIRECTORY_GROUP_ATTR_KEY =
            "ldap.user.directory.groupAttr";
    public static transient String LDAP_USER_DIRECTORY_MAX_RESULTS_KEY =
            "ldap.user.directory.maxResults";
    public static transient String LDAP_USER_DIRECTORY_CONNECTION_MODE_KEY =
            "ldap.user.directory.connection.mode";

    /**
     * Used when cloud.confirmEmail.newSuffix or cloud.confirmEmail.modifySuffix is unset.
     */
    public static final String DEFAULT_CONFIRM_NEW_EMAIL_SUFFIX =
            "/validate/new";
    public static final String DEFAULT_CONFIRM_MODIFY_EMAIL_SUFFIX =
            "/validate/update";

    /**
     * Order matters here: modes are chosen first, the default is applied only if none matched, and
     * the authenticator list and LDAP directory are then built from the final bit set.
     */
    static
    {
        // figure out the appropriate mode we're going to authenticate with
        System.out.println("Project static initializer: " +
                "Checking for command line property of the form:" +
                "\n" +
                "   -D" + USER_AUTHENTICATION_KEY + "=" +
                        AUTHENTICATION_LDAP_STR + "\n" +
                "   -D" + USER_AUTHENTICATION_KEY + "=" +
                        AUTHENTICATION_STANDARD_STR + "\n" +
                "   -D" + USER_AUTHENTICATION_KEY + "=" +
                        AUTHENTICATION_STANDARD_STR + "," +
                                AUTHENTICATION_LDAP_STR + "\n" +
                "   etc.");
        // The value is matched by substring, so a list such as
        // authentication.standard,authentication.ldap enables both modes; separators and order
        // make no difference.
        String userAuthMode = System.getProperties().
                getProperty(USER_AUTHENTICATION_KEY);

        System.out.println("System.getProperties().getProperty " +
                "(\"" + USER_AUTHENTICATION_KEY + "\") " +
                "returned " + userAuthMode);
        
        // A null or empty value skips both checks and leaves the bit set empty, so the default
        // below applies.
        if (userAuthMode != null && !userAuthMode.equals(""))
        {
        	if (userAuthMode.indexOf(AUTHENTICATION_STANDARD_STR) >= 0)
        	{
        		System.out.println("Static initializer setting " +
        				USER_AUTHENTICATION_KEY + " to " +
        				modeString(AUTHENTICATION_STANDARD));
        		_bitset.set(AUTHENTICATION_STANDARD);
        	}
        	
        	if (userAuthMode.indexOf(AUTHENTICATION_LDAP_STR) >= 0)
        	{
        		System.out.println("Static initializer setting " +
        				USER_AUTHENTICATION_KEY + " to " +
        				modeString(AUTHENTICATION_LDAP));
        		_bitset.set(AUTHENTICATION_LDAP);
        	}
        }

        // LDAP settings are read even when LDAP mode is off and used only if it is on. Defaults:
        // port 389, user attribute uid, group attribute cn, at most 500 results, connection mode
        // normal.
        _ldapUserDirectoryURL = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_URL_KEY);
        _ldapUserDirectoryIP= System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_IP_KEY);
        _ldapUserDirectoryPortStr = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_PORT_KEY, "389");
        _ldapUserDirectoryUsersBaseDN = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY);
        _ldapUserDirectoryGroupsBaseDN = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_GROUPS_BASE_DN_KEY);
        _ldapUserDirectoryUserAttr = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_USER_ATTR_KEY, "uid");
        _ldapUserDirectoryGroupAttr = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_GROUP_ATTR_KEY, "cn");
        // The directory constructors parse this with Integer.valueOf, so it must be an integer
        // string such as the default 500; anything else throws and fails class initialization.
        _ldapUserDirectoryMaxResults = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_MAX_RESULTS_KEY, "500");
        _ldapUserDirectoryConnectionMode = System.getProperties().
                getProperty(LDAP_USER_DIRECTORY_CONNECTION_MODE_KEY, "normal");

        _ldapUserDirectoryKeystore = System.getProperties().
                getProperty("pki.keystore");
        _ldapUserDirectoryKeystorePassword = System.getProperties().
                getProperty ("pki.keystore.password");
        _ldapUserDirectoryCaCert = System.getProperties().
                getProperty ("pki.ca.certificate");

        // Boolean.getBoolean is true only when the property exists and equals true, ignoring case;
        // any other value, or no value, gives false.
        _ldapUserDirectoryEnableCreateUsers =
                Boolean.getBoolean("ldap.user.directory.createUsers.enable");

        // Credentials of the directory account used for the email lookup, for creating entries and
        // for modifying them; both must be non-blank for user creation to stay enabled.
        _ldapUserDirectoryAuthId = System.getProperties().
                getProperty("ldap.user.directory.authUserDN");
        _ldapUserDirectoryAuthPwd = System.getProperties().
                getProperty("ldap.user.directory.authUserPwd");

        _ldapUserDirectoryDisplayUserAttr = System.getProperties().
                getProperty("ldap.user.directory.displayUserAttr");

        _ldapUserDirectoryCreateUserAttr = System.getProperties().
                getProperty("ldap.user.directory.createUsers.userAttr");
        _ldapUserDirectoryCreateBaseDN = System.getProperties().
                getProperty("ldap.user.directory.createUsers.usersBaseDN");
        _confirmEmailUrlPrefix = System.getProperties().
                getProperty("cloud.confirmEmail.urlPrefix");
        _confirmNewEmailSuffix = System.getProperties().
                getProperty("cloud.confirmEmail.newSuffix",
                        DEFAULT_CONFIRM_NEW_EMAIL_SUFFIX);
        _confirmModifyEmailSuffix = System.getProperties().
                getProperty("cloud.confirmEmail.modifySuffix",
                        DEFAULT_CONFIRM_MODIFY_EMAIL_SUFFIX);
        // Kept local because it is only validated and split below, when user creation is
        // requested.
        String createUserObjectClasses = System.getProperties().
                getProperty("ldap.user.directory.createUsers." +
                        "objectClasses");

        // Make a copy of the com.sun.jndi.ldap.* properties, which
        // we will be passing to the LDAPUserDirectory() constructor
        HashMap jndiProps = new HashMap();
        // The map handed to the directory holds every com.sun.jndi.ldap.* system property except
        // those under com.sun.jndi.ldap.connect.pool.; for example com.sun.jndi.ldap.read.timeout
        // is passed on, but com.sun.jndi.ldap.connect.pool.maxsize is not.
        Set<String> s = System.getProperties().stringPropertyNames();
        for (String prop : s)
        {
            if (prop.startsWith("com.sun.jndi.ldap.") &&
                    !prop.startsWith("com.sun.jndi.ldap.connect.pool."))
                jndiProps.put(prop, System.getProperty(prop));
        }

        // Empty only when user.authentication was unset, empty, or contained neither mode string;
        // the standard mode (bit 0) then becomes the only enabled mode.
        if (_bitset.cardinality() == 0)
        {
            System.out.println("Since " + userAuthMode +
                    " is not a valid value, " +
                    "we will set " + USER_AUTHENTICATION_KEY +
                    " to the default value of " +
                    modeString(AUTHENTICATION_DEFAULT));
            _bitset.set(AUTHENTICATION_DEFAULT);
        }

        // Authenticator order follows the order of these blocks, so with both modes on,
        // getEnabledAuthenticators lists standard before LDAP.
        if (modeSupported(AUTHENTICATION_STANDARD))
        {
            _authenticators.addElement(_standardAuthenticator);
        }

        if (modeSupported(AUTHENTICATION_LDAP))
        {
            // When LDAP is requested but the location or the users base DN is missing, a message
            // is printed and _ud stays null, while the bit stays set, so modeSupported still
            // reports LDAP.
            if ((_ldapUserDirectoryURL == null) && (_ldapUserDirectoryIP == null))
            {
                System.out.println("Cannot start LDAP authentication " +
                    "because the field " + LDAP_USER_DIRECTORY_URL_KEY +
                    " was not specified.");
            }
            else if (_ldapUserDirectoryUsersBaseDN == null)
            {
                System.out.println("Cannot start LDAP authentication " +
                    "because the field " +
                    LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY +
                    " was not specified.");
            }
            else
            {
            	// Attribute names handed to the directory as resulting attributes; they cover what
            	// createUser and modifyUser write, and modifyUser reads mail back through
            	// getExtraAttributes.
            	HashSet resultingAttrs = new HashSet();
            	resultingAttrs.add("givenName");
            	resultingAttrs.add("sn");
            	resultingAttrs.add("cn");
            	resultingAttrs.add("mail");
            	resultingAttrs.add("o");
            	resultingAttrs.add("activated");

                if (_ldapUserDirectoryURL != null)
                {
                    System.out.println
                        ("The CmapServer will attempt to authenticate " +
                            "LDAP users at " +
                            _ldapUserDirectoryURL);
                    _ud = new LDAPUserDirectory
                            (_ldapUserDirectoryURL,
                                    _ldapUserDirectoryConnectionMode,
                                    _ldapUserDirectoryKeystore,
                                    _ldapUserDirectoryKeystorePassword,
                                    _ldapUserDirectoryCaCert,
                                    _ldapUserDirectoryUsersBaseDN,
                                    _ldapUserDirectoryGroupsBaseDN,
                                    SearchControls.SUBTREE_SCOPE,
                                    _ldapUserDirectoryUserAttr,
                                    _ldapUserDirectoryGroupAttr,
                                    Integer.valueOf
                                        (_ldapUserDirectoryMaxResults).
                                        intValue(),
                                    _ldapUserDirectoryCreateUserAttr,
                                    _ldapUserDirectoryCreateBaseDN,
                                    resultingAttrs,
                                    _ldapUserDirectoryDisplayUserAttr,
                                    jndiProps);
                }
                else
                {
                    // new Integer parses the string, for example 389 from the default, and the
                    // result is unboxed into the int field; a non-numeric value throws
                    // NumberFormatException during class initialization.
                    _ldapUserDirectoryPort = 
                        new Integer(_ldapUserDirectoryPortStr);
                    System.out.println("The CmapServer will attempt to " +
                        "authenticate LDAP users at ip address " +
                        _ldapUserDirectoryIP + " on port " +
                        _ldapUserDirectoryPort);
                    _ud = new LDAPUserDirectory
                            (_ldapUserDirectoryIP,
                                    _ldapUserDirectoryPort,
                                    _ldapUserDirectoryConnectionMode,
                                    _ldapUserDirectoryKeystore,
                                    _ldapUserDirectoryKeystorePassword,
                                    _ldapUserDirectoryCaCert,
                                    _ldapUserDirectoryUsersBaseDN,
                                    _ldapUserDirectoryGroupsBaseDN,
                                    SearchControls.SUBTREE_SCOPE,
                                    _ldapUserDirectoryUserAttr,
                                    _ldapUserDirectoryGroupAttr,
                                    Integer.valueOf
                                        (_ldapUserDirectoryMaxResults).
                                        intValue(),
                                    _ldapUserDirectoryCreateUserAttr,
                                    _ldapUserDirectoryCreateBaseDN,
                                    resultingAttrs,
                                    _ldapUserDirectoryDisplayUserAttr,
                                    jndiProps);
                }
                System.out.println("The LDAPUserDirectory object is " +
                                   _ud);
                // Reached only after _ud was built, so the LDAP authenticator is listed only when
                // the directory exists.
                _authenticators.addElement(new LDAPAuthenticator(_ud));
            }

            // Verify cloud properties and specify accepted object classes
            if (_ldapUserDirectoryEnableCreateUsers)
            {
                // validate auth user DN
                if (_ldapUserDirectoryAuthId == null ||
                     _ldapUserDirectoryAuthId.trim().length() == 0)
                {
                    // Each check runs even after an earlier one failed, so every missing field is
                    // reported in the start-up log. These checks run whether or not _ud was built,
                    // and the entry points still refuse when _ud is null.
                    System.out.println("LDAP user creation is disabled " +
                        "because the field " +
                        "ldap.user.directory.authUserDN was not specified.");
                    _ldapUserDirectoryEnableCreateUsers = false;
                }
                // validate auth user password
                if (_ldapUserDirectoryAuthPwd == null ||
                     _ldapUserDirectoryAuthPwd.trim().length() == 0)
                {
                    System.out.println("LDAP user creation is disabled " +
                        "because the field " +
                        "ldap.user.directory.authUserPwd was not specified.");
                    _ldapUserDirectoryEnableCreateUsers = false;
                }
                // validate create user attr
                if (_ldapUserDirectoryCreateUserAttr == null ||
                     _ldapUserDirectoryCreateUserAttr.trim().length() == 0)
                {
                    System.out.println("LDAP user creation is disabled " +
                        "because the field " +
                        "ldap.user.directory.createUsers.userAttr " +
                        "was not specified.");
                    _ldapUserDirectoryEnableCreateUsers = false;
                }
                // validate confirm email URL prefix
                if (_confirmEmailUrlPrefix == null ||
                     _confirmEmailUrlPrefix.trim().length() == 0)
                {
                    System.out.println("LDAP user creation is disabled " +
                        "because the field " +
                        "cloud.confirmEmail.urlPrefix " +
                        "was not specified.");
                    _ldapUserDirectoryEnableCreateUsers = false;
                }
                // validate object classes
                if (createUserObjectClasses == null ||
                    createUserObjectClasses.trim().length() == 0)
                {
                    System.out.println("LDAP user creation is disabled " +
                        "because the field " +
                        "ldap.user.directory.createUsers.objectClasses " +
                        "was not specified.");
                    _ldapUserDirectoryEnableCreateUsers = false;
                }
                else
                {
                    // object classes look OK
                    _createUserObjectClasses =
                        createUserObjectClasses.split(",");
                }
            }
        }

        // Both maps are created as the last step of the initializer; Hashtable methods are
        // synchronized, so single puts and gets from concurrent callers do not interleave.
        _authTokens = new Hashtable();
        _uidsPwds = new Hashtable();
    }

    /**
     * Has no body; calling it makes the static initializer run if it has not run yet, so
     * configuration can be triggered at a chosen moment.
     */
    static public void init()
    {
    }

    /** 
     Determines whether only the passed in transport mode is supported by
     the authentication code.
     
     @param mode the mode in question.
     @return <code>true</code> if the <code>mode</code>is supported.
     
     @see #AUTHENTICATION_STANDARD
     @see #AUTHENTICATION_LDAP
     @see #onlyModeSupported(String)

     */
    static public boolean onlyModeSupported(int mode)
    {
    	// True only when exactly one mode is enabled and it is this one; with both bits set it
    	// returns false even for a supported mode.
    	return _bitset.cardinality() == 1 && modeSupported(mode);
    }

    /** 
     Determines whether only the passed in mode string is supported by
     the authentication code.
     
     @param mode the mode string in question.
     @return <code>true</code> if the <code>mode</code>is supported.
     
     @see #AUTHENTICATION_STANDARD_STR
     @see #AUTHENTICATION_LDAP_STR
     @see #onlyModeSupported(int)
     */
    static public boolean onlyModeSupported(String mode)
    {
    	// With exactly one mode enabled, getModesAsString returns just that mode's string, so this
    	// becomes a substring test against it; with only LDAP enabled, authentication.ldap gives
    	// true.
    	return _bitset.cardinality() == 1 && modeSupported(
    			getModesAsString(), mode);
    }

    /** 
     Determines whether the passed in transport mode is supported by
     the authentication code.
     
     @param mode the mode in question.
     @return <code>true</code> if the <code>mode</code>is supported.
     
     @see #AUTHENTICATION_STANDARD
     @see #AUTHENTICATION_LDAP
     @see #modeSupported(String, String)
     
     */
    static public boolean modeSupported(int mode)
    {
    	// BitSet.get returns false for any index never set, including indexes past the two defined
    	// modes; a negative mode throws IndexOutOfBoundsException.
    	return _bitset.get(mode);
    }

    /** 
     Determines whether the passed in mode string is contained in the
     passed in set of modes.
     
     @param modeSet the comma separated set of modes.
     @param modeStr the mode string in question.
     @return <code>true</code> if <code>modeSet</code> contains
     <code>modeStr</code>.
     
     @see #AUTHENTICATION_STANDARD_STR
     @see #AUTHENTICATION_LDAP_STR
     @see #modeSupported(int)
     
     */
    static public boolean modeSupported(String modeSet, String modeStr)
    {
    	// Both arguments are required; null throws NullPointerException rather than returning
    	// false.
    	if (modeSet == null)
    	{
    		throw new NullPointerException("stringSet");
    	}
    	if (modeStr == null)
    	{
    		throw new NullPointerException("modeStr");
    	}

    	// Plain substring containment: authentication.standard,authentication.ldap contains
    	// authentication.ldap, so the result is true, and an empty modeStr is contained in any
    	// set.
    	if (modeSet.indexOf(modeStr) >= 0)
    	{
    		return true;
    	}
    	
    	return false;
    }

    /** 
     Adds a new authentication type to the list of supported authentication
     types.
     
     <p>
     
     This method does not actually enable the authentication type necessary
     for the mode passed in. This must be done manually.
     
     <p>
     
     This method will not add <code>mode</code>to the list of supported 
     authorization modes if it has already been added.
     
     @param mode the mode to be added.
     
     @see #AUTHENTICATION_STANDARD
     @see #AUTHENTICATION_LDAP

     @see #AUTHENTICATION_STANDARD_STR
     @see #AUTHENTICATION_LDAP_STR
     */
    static public void includeMode(int mode)
    {
    	// Only the bit changes; _authenticators was built during class initialization and is left
    	// as it is.
    	_bitset.set(mode);
    }

    /** 
     Returns the String representation of an authentication mode.
     
     @param mode an authentication mode.
     @return <code>AUTHENTICATION_STANDARD_STR</code> or
     <code>AUTHENTICATION_LDAP_STR</code> for the matching mode,
     an empty string otherwise.
     */
    static public String modeString (int mode)
    {
    	// Compares against the current static values; any other integer falls through to the empty
    	// string.
    	if (mode == AUTHENTICATION_STANDARD)
    	{
    		return AUTHENTICATION_STANDARD_STR;
    	}
    	else if (mode == AUTHENTICATION_LDAP)
    	{
    		return AUTHENTICATION_LDAP_STR;
    	}
    	else
    	{
    		return "";
    	}
    }

    /**
     * Returns the supported modes as a comma separated string.
     */
    static public String getModesAsString()
    {
        // Builds the list in a fixed order, standard before LDAP, with a comma only between
        // entries: both enabled give authentication.standard,authentication.ldap, and none gives
        // an empty string.
        StringBuffer buf = new StringBuffer();
        if (Authentication.modeSupported(AUTHENTICATION_STANDARD))
        {
            if (buf.length() > 0)
            {
                buf.append(",");
            }
            buf.append(AUTHENTICATION_STANDARD_STR);
        }
        if (Authentication.modeSupported(AUTHENTICATION_LDAP))
        {
             if (buf.length() > 0)
            {
                buf.append(",");
            }
            buf.append(AUTHENTICATION_LDAP_STR);
        }
        return buf.toString();
    }

    public static Vector getEnabledAuthenticators()
    {
        // Returns a shallow copy, so callers can reorder or remove entries without touching the
        // shared list, while the authenticator objects themselves are shared.
        return (Vector)_authenticators.clone();
    }

    /**
     * Returns the standard authenticator.
     */
     
    public static StandardAuthenticator getStandardAuthenticator()
    {
        return _standardAuthenticator;
    }

    /** Represents an error related to an authentication token. */
    public static class AuthTokenException extends PermissionDeniedXcp
    {
        /**
         * The argument goes unchanged to PermissionDeniedXcp; validateAuthenticationToken passes
         * either the token id or a full message.
         */
        public AuthTokenException(String uri)
        {
            super(uri);
        }
    }

    /** 
      Represents when an authentication token is not found. 
      */
    public static class AuthTokenNotFoundException extends AuthTokenException
    {
        public AuthTokenNotFoundException(String uri)
        {
            super(uri);
        }
    }

    /** 
      Represents when an authentication token has expired.
      */
    public static class AuthTokenExpiredException extends AuthTokenException
    {
        public AuthTokenExpiredException(String uri)
        {
            super(uri);
        }
    }

    /** 
      Validates an authentication token and returns its principal.
      
      @param id the authentication token id to be validated.
      @param folderId the folder id in question.
      @return the principal associated with the token.
      
      @exception AuthTokenException if there is a problem with the auth token.
      */
    public static Principal validateAuthenticationToken
            (AuthenticationTokenId id, ObjectId folderId)
            throws AuthTokenException
    {
        // Tokens are looked up by the string form of the id, because AuthenticationTokenId defines
        // no equals or hashCode of its own; a new AuthenticationTokenId built from the same string
        // finds the token.
        String idStr = id.toString();
        AuthenticationToken authToken =
            _authTokens.get(idStr);
        // No entry under this id: it was never issued here, or it was already removed after
        // expiring.
        if (authToken == null)
        {
            throw new AuthTokenNotFoundException(idStr);
        }
        // An expired token is removed when it is looked up, so a second lookup reports not found
        // instead of expired.
        if (authToken.isExpired())
        {
            _authTokens.remove(idStr);
            throw new AuthTokenExpiredException(id.toString());
        }
        // A token with no folder id is accepted for any folder; otherwise the requested folder
        // must equal the token's folder or be a child of it.
        boolean isChildFolder = false;
        if (authToken.getFolderId() != null)
        {
            try
            {
                // If the parent check itself fails, the error is printed and isChildFolder stays
                // false, so only an exact folder match can pass.
                isChildFolder = ProjectManager.isChildFolder
                    (authToken.getFolderId(), folderId);
            }
            catch(ResioXcp rx)
            {
                rx.printStackTrace();
            }
            
            if ( !authToken.getFolderId().equals(folderId) &&
                 !isChildFolder )
            {
                throw new AuthTokenException("token " + idStr +
                    " is not valid for folder " + folderId);
            }
        }
        // The principal is returned as it was stored at creation; the user is not checked again.
        return authToken.getPrincipal();
    }

    /**
      Creates a new authentication token for the given principal and folder.
      
      @param principal the principal to be associated with the token.
      @param folderId the folder id to be associated with the token.
      
      @return the new authentication token.
      */
    static public AuthenticationToken createAuthenticationToken
            (Principal principal, ObjectId folderId)
    {
        // A fresh token gets a random UUID id and the default one-day validity, and is stored
        // under that id's string, which is the key validateAuthenticationToken expects.
        AuthenticationToken token = new AuthenticationToken(principal, folderId);
        _authTokens.put(token.getId().toString(), token);
        return token;
    }

    /**
      An id used to represent an authentication token.
      */
    public static class AuthenticationTokenId
    {
        private final String _id;

        public AuthenticationTokenId()
        {
            // A randomly generated type 4 UUID in its 36-character string form.
            _id = UUID.randomUUID().toString();
        }

        /**
         * Wraps an existing id string so it can be passed to validateAuthenticationToken; its
         * format is not checked.
         */
        public AuthenticationTokenId(String id)
        {
            _id = id;
        }

        public String toString()
        {
            return _id;
        }
    }
    
    /**
      An authentication token, providing a principal and a folder for 
      authorization, and the creation time so it can be deleted or updated.
      */
    public static class AuthenticationToken
    {
        private final Principal _principal;
        private final ObjectId _folderId;
        private final AuthenticationTokenId _id;
        private final long _creationTime;
        /**
         * Validity in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It can be changed per token
         * after creation.
         */
        private long _validityPeriod = 86400000; // one day

        public AuthenticationToken(Principal principal, ObjectId folderId)
        {
            _id = new AuthenticationTokenId();
            _principal = principal;
            _folderId = folderId;
            // Creation time is fixed, so only the validity period can move the expiry.
            _creationTime = System.currentTimeMillis();
        }

        public long getValidityPeriod()
        {
            return _validityPeriod;
        }

        public void setValidityPeriod(long validityPeriod)
        {
            // The new period takes effect at the next isExpired call and is measured from the
            // original creation time, so it can revive or expire an existing token.
            _validityPeriod = validityPeriod;
        }

        public AuthenticationTokenId getId()
        {
            return _id;
        }

        public ObjectId getFolderId()
        {
            return _folderId;
        }

        public Principal getPrincipal()
        {
            return _principal;
        }

        /**
          Returns whether the auth token is expired
          */
        public boolean isExpired()
        {
            // The test is strictly greater than: with the default period, a token created at time
            // t is still valid at t + 86400000 ms and expired at t + 86400001 ms.
            return System.currentTimeMillis() - _creationTime > _validityPeriod;
        }
    }

    /** a map of token id to authentication token */
    private static final Hashtable<String, AuthenticationToken> _authTokens;

    /**
     * key Object
     * value Vector of tuples (uid, pwd)
     */
     
    private static Hashtable _uidsPwds;
    
    /**
     * Main entry point. Creates a new user with the given name and password.
     */
    static public Principal createUser(String uid, String password, String givenName, String surName, String eMail, String org) throws ResioXcp
    {
        // Creation needs both the shared directory and the create-users flag; if either is
        // missing, code 60 is thrown before any directory access.
        if (_ud == null)
        {
           throw new ResioXcp
               (60, 
               "LDAP directory API not initialized.");
        }
        if (!_ldapUserDirectoryEnableCreateUsers)
        {
           throw new ResioXcp
               (60, 
               "LDAP user creation is not enabled");
        }
        
        // A successful lookup by email means the address is taken: the try completes and control
        // falls through to the code 119 exception after the catch blocks. Only
        // PrincipalNotFoundXcp leads to creation; other directory errors become code 56.
        try 
        {
            // Search for the specified email address to see if it exists
            _ud.getPrincipal(eMail, _ldapUserDirectoryAuthId, _ldapUserDirectoryAuthPwd);
        } 
        // The searched for email address doesn't exist, so we can create a new user
        catch (PrincipalNotFoundXcp pnf)
        {
            // New entries carry givenName, sn, cn, mail, optionally o, and objectClass; uid and
            // password go to the directory as separate arguments.
            BasicAttributes attrs = new BasicAttributes();
            attrs.put("givenName", givenName);
            attrs.put("sn", surName);
            // cn is the given name and surname joined by one space, so Jane and Doe give Jane Doe;
            // modifyUser builds it the same way.
            String fullName = givenName + " " + surName;
            attrs.put("cn", fullName);
            attrs.put("mail", eMail);
            // A null or blank organization leaves o off the entry.
            if (org != null && org.trim().length() > 0)
                attrs.put("o", org);
            BasicAttribute ocAttr = new BasicAttribute("objectClass");
            // The configured list was split on commas without trimming, so each piece is trimmed
            // here: person, top becomes the two values person and top.
            for (String cl : _createUserObjectClasses)
                ocAttr.add(cl.trim());
            attrs.put(ocAttr);
            try
            {
                String userDN = _ud.createUser(uid, password, attrs, 
                                              _ldapUserDirectoryAuthId, 
                                              _ldapUserDirectoryAuthPwd);
                // send confirmation email
                confirmUserEmail(uid, true);
                // The entry is created first and the confirmation request second; a failing
                // request yields code 100 while the created entry remains in the directory.
                return new LDAPPrincipalImpl(userDN, uid, fullName);
            }
            catch (DirectoryXcp de)
            {
                // Directory errors while creating get the same code 56 as lookup errors.
                throw new ResioXcp(56, de);
            }
            catch (Exception exc)
            {
                // Any other exception becomes code 100, for example one from the confirmation
                // request: a network failure, a reply that is not JSON, or a status other than
                // success.
                throw new ResioXcp(100, 
                                   exc, "Problem confirming email address");
            }
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }

        // Specified email address already existed in the LDAP directory
        throw new ResioXcp(119, eMail);
    }

    /**
     * confirm a user's email after creating or updating the record
     *
     * @param uid uid of user to send email
     * @param password password for uid
     * @param isNewEmail true if this is a new email address
     */
     
    static public void confirmUserEmail(String uid, String password,
                                        boolean isNewEmail) throws ResioXcp
    {
        // Authenticate user to make sure we can get talk to LDAP directory
        Principal tmpPrincipal = Authentication.authenticateUser(uid, password);
        // A failed authentication surfaces as ResioXcp before any request is sent; the uid sent to
        // the service is taken from the authenticated DN, not from the uid argument.
        String dn = tmpPrincipal.getName();
        // parse uid from DN, which starts with uid=
        if (dn.startsWith("uid="))
        {
            // The uid is the text between uid= and the first comma: for
            // uid=jdoe,ou=people,dc=example,dc=com the comma is at index 8, so substring(4, 8)
            // gives jdoe. A DN with no comma gives -1 here, and substring then throws, which the
            // catch turns into code 100.
            int index = dn.indexOf(",");
            try 
            {
                confirmUserEmail(dn.substring(4, index), isNewEmail);
                return;
            }
            catch (Exception exc)
            {
                throw new ResioXcp(100,
                                   exc, "Problem confirming email address");
            }
        }
        else
        {
            // A DN that names the user by another attribute, such as cn=, is rejected with code
            // 100 and no request is sent.
            throw new ResioXcp(100,
                "problem parsing uid from " + dn);
        }
    }

    /**
     * Makes one confirmation request and returns normally only when the JSON reply has status
     * success; every failure is thrown as an exception for the public callers to wrap.
     */
    private static void confirmUserEmail(String uid, boolean isNewEmail)
      throws Exception
    {
        String urlSuffix = isNewEmail ? _confirmNewEmailSuffix :
            _confirmModifyEmailSuffix;
        // With the default suffix, uid jdoe and a new address give the prefix followed by
        // jdoe/validate/new; the uid is inserted without URL encoding.
        URL cloudURL = new URL(_confirmEmailUrlPrefix + uid + urlSuffix);
        // The cast requires an https prefix; any other scheme makes it throw ClassCastException,
        // which the callers report as code 100.
        HttpsURLConnection connection = (HttpsURLConnection)
            cloudURL.openConnection();
        // A POST with no body: output is enabled but nothing is written, and the request goes out
        // when getInputStream is called below.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setAllowUserInteraction(false);
        // The custom socket factory and hostname verifier replace the defaults for this connection
        // only, and must be set before getInputStream opens it.
        connection.setSSLSocketFactory(new CustomSSLSocketFactory());
        connection.setHostnameVerifier(new CustomHostnameVerifier());
        // getInputStream throws IOException for an HTTP error status, so such replies never reach
        // the JSON check.
        BufferedReader in = new BufferedReader
            (new InputStreamReader(connection.getInputStream()));
        String decodedString;
        String content = null;
        StringBuffer strbuf = new StringBuffer();
        try
        {
            // Lines are joined back with newline separators, and the reader is closed in finally
            // even if reading fails.
            while ((decodedString = in.readLine()) != null)
            {
                strbuf.append(decodedString);
                strbuf.append("\n");
            }
        }
        finally
        {
            in.close();
        }

        content = strbuf.toString();

        // parse JSON
        JSONObject jObj = new JSONObject(content);
        // JSONObject throws if the body is not a JSON object, and getString throws JSONException
        // when status is missing; both propagate as failures.
        String status = jObj.getString("status");

        // The comparison ignores case, so Success or SUCCESS also pass; any other status makes the
        // whole reply body the exception message.
        if (!"success".equalsIgnoreCase(status))
        {
            throw new Exception(content);
        }

        return;
    }

     

    /**
     * Main entry point. Modifies an existing user's information.
     */
     
    static public Principal modifyUser(String uid, String password,
            String givenName, String surName, String eMail,
            String org)
            throws ResioXcp
    {
        // Same gates as createUser, the shared directory and the create-users flag, each failing
        // with code 60.
        if (_ud == null)
        {
            throw new ResioXcp(60, 
                    "LDAP directory API not initialized.");
        }
        if (!_ldapUserDirectoryEnableCreateUsers)
        {
            throw new ResioXcp(60, 
                    "LDAP user creation is not enabled");
        }

        // get old user
        Principal oldUser = authenticateUser(uid, password);

        // check for change in email address
        boolean emailChanged = false;

        // The current password is checked first through authenticateUser, so a wrong password
        // fails before any change. The email comparison works only for an LDAPPrincipal with a
        // stored mail value; otherwise emailChanged stays false, activated is not reset and no
        // confirmation is sent.
        if (oldUser instanceof LDAPPrincipal)
        {
            String oldEmail = (String) ((LDAPPrincipal)oldUser).
                getExtraAttributes().get("mail");
            if (oldEmail != null)
            {
                // Exact, case-sensitive comparison: an address that differs only in letter case
                // counts as changed.
                emailChanged = !eMail.equals(oldEmail);
            }
            else
            {
                System.err.println("modifyUser: unable to determine if " +
                    "email address changed -- old email address is null");
            }
        }
        else
        {
            System.err.println("modifyUser: unable to determine if " +
                "email address changed -- principal is not LDAPPrincipal");
        }

        // Every attribute is replaced, not added, so the entry ends up with exactly these values;
        // the change runs under the directory account, not the user's own credentials.
        List modItems = new ArrayList();
        modItems.add(new ModificationItem
                (DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute("givenName", givenName)));
        modItems.add(new ModificationItem
                (DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute("sn", surName)));
        // Rebuilt from the new names with one space, as in createUser.
        String fullName = givenName + " " + surName;
        modItems.add(new ModificationItem
                (DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute("cn", fullName)));
        modItems.add(new ModificationItem
                (DirContext.REPLACE_ATTRIBUTE,
                        new BasicAttribute("mail", eMail)));
        if (org != null && org.trim().length() != 0)
        {
            modItems.add(new ModificationItem
                    (DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute("o", org)));
        }
        else
        {
            // A REPLACE with an attribute that has no values removes o from the entry, so a blank
            // organization clears any earlier value.
            modItems.add(new ModificationItem
                    (DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute("o")));
        }
        // Sets activated to FALSE whenever the address changed; the confirmation request below is
        // sent only in that same case.
        if (emailChanged)
        {
            modItems.add(new ModificationItem
                    (DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute("activated", "FALSE")));
        }

        try
        {
            String dn = _ud.modifyUser
                (uid, _ldapUserDirectoryAuthId, _ldapUserDirectoryAuthPwd,
                    (ModificationItem[])modItems.toArray
                        (new ModificationItem[0]));

            if (emailChanged)
            {
                // send confirmation email
                String dnStr = oldUser.getName();
                // parse uid from DN, which starts with uid=
                if (dnStr.startsWith("uid="))
                {
                    // Same uid extraction as in the public confirmUserEmail: the text between uid=
                    // and the first comma of the authenticated DN.
                    int index = dnStr.indexOf(",");
                    try
                    {
                        // Sent after the modification succeeded, so a failed request reports code
                        // 100 while the new values, including activated FALSE, stay stored.
                        confirmUserEmail(dnStr.substring(4, index), false);
                    }
                    catch (Exception exc)
                    {
                        throw new ResioXcp
                            (100,
                             exc, "Problem sending confirmation email");
                    }
                }
                else
                {
                    // Here the change is kept and only a message is printed, whereas the public
                    // confirmUserEmail throws for a DN without uid=.
                    System.err.println("modifyUser: could not send " +
                        "confirmation email -- problem extrating uid from " +
                        dnStr);
                }
            }

            // The principal is built from the DN the directory returned and the newly built full
            // name.
            return new LDAPPrincipalImpl(dn, uid, fullName);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }
    }

    /**
     * Main entry point. Changes a user's password.
     */

    static public void changeUserPassword(String uid, String oldPassword,
            String newPassword)
            throws ResioXcp
    {
        // Password changes are gated on the create-users flag as well as on the directory, each
        // with code 60.
        if (_ud == null)
        {
            throw new ResioXcp(60,
                               "LDAP directory API not initialized.");
        }
        if (!_ldapUserDirectoryEnableCreateUsers)
        {
            throw new ResioXcp(60, 
                    "LDAP user creation is not enabled");
        }

        try
        {
            // The user's own old password goes to the directory here, unlike modifyUser, which
            // acts through the directory account.
            _ud.changeUserPassword(uid, oldPassword, newPassword);
        }
        catch (AccessDeniedXcp ade)
        {
            // Access denied maps to code 55 and other directory errors to 56.
            throw new ResioXcp(55, ade);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }
    }

    /**
     * Main entry point
     */
     
    static public Principal getPrincipal( String principalName,
            String authId, String authPassword)
            throws ResioXcp
    {
        // Lookups need only the directory, not the create-users flag; the caller supplies the
        // credentials to search with.
        if (_ud == null)
        {
            throw new ResioXcp(60, 
                               "LDAP directory API not initialized.");
        }
    
        try
        {
            return _ud.getPrincipal(principalName, authId, authPassword);
        }
        catch (PrincipalNotFoundXcp pnf)
        {
            // Not found, access denied and other directory errors map to codes 59, 55 and 56 in
            // that order.
            throw new ResioXcp(59, pnf);
        }
        catch (AccessDeniedXcp ade)
        {
            throw new ResioXcp(55, ade);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }
    }

    /**
     * Main entry point.
     */
    static public Principal getPrincipalByDN( String principalName,
            String authId, String authPassword)
            throws ResioXcp
    {
        if (_ud == null)
        {
            throw new ResioXcp(60, 
                               "LDAP directory API not initialized.");
        }

        try
        {
            // Looks up by distinguished name; unlike getPrincipal there is no not-found mapping
            // here, only 55 for access denied and 56 for other directory errors.
            return _ud.getPrincipalByDN(principalName, authId, authPassword);
        }
        catch (AccessDeniedXcp ade)
        {
            throw new ResioXcp(55,
                               ade);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }
    }

    /**
     * Main entry point
     */
     
    static public Principal authenticateUser(String userName,
            String inputPwd)
            throws ResioXcp
    {
        if (_ud == null)
        {
            throw new ResioXcp(60, 
                               "LDAP directory API not initialized.");
        }

        try
        {
            // confirmUserEmail and modifyUser treat the returned principal's getName as a DN and
            // parse the uid from it.
            return _ud.authenticateUser(userName, inputPwd);
        }
        catch (AccessDeniedXcp ade)
        {
            throw new ResioXcp(55,
                               ade);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp(56, de);
        }
    }

    /**
     * Main entry point
     */
    static public Enumeration getPrincipals(SearchFilter inputFilter,
            String baseDN, String authId)
            throws ResioXcp
    {
        if (_ud == null)
        {
            throw new ResioXcp(60, 
                               "LDAP directory API not initialized.");
        }
        
        try
        {
            // The enumeration comes straight from the directory; filter, baseDN and authId are
            // passed through as given.
            return _ud.getPrincipals(inputFilter, baseDN, authId);
        }
        catch (AccessDeniedXcp ade)
        {
            throw new ResioXcp(55,
                               ade);
        }
        catch (DirectoryXcp de)
        {
            throw new ResioXcp
                     (56, de);
        }
    }
    
    /**
     * Main entry point
     */
     
    static public SearchFilterInfo getSearchFilterInfo()
    {
        // Unlike the other LDAP entry points, a missing directory gives null instead of an
        // exception, so callers must handle null.
        if (_ud == null)
        {
            return null;
        }
        else
        {
            return _ud.getSearchFilterInfo();
        }
    }

    /**
     * Add a tuple (uid, pwd) to a list.
     * @param objKey the key object
     * @param p the principal
     * @param nuid the uid
     * @param npwd the pwd
     */

    static public void addUidsPwds(Object objKey, Principal p, String nuid, String npwd)
    {
        // Pairs are recorded only for LDAP principals; null or other principals are ignored
        // without any message.
        if (!((p != null) && (p instanceof LDAPPrincipal)))
        {
            return;
        }

        // The list for a key is created on first use and reused afterwards; pairs are appended
        // without a duplicate check, so the same pair can appear twice.
        Vector uidsPwds = (Vector)_uidsPwds.get(objKey);
        if (uidsPwds == null)
        {
            uidsPwds = new Vector();
            _uidsPwds.put(objKey, uidsPwds);
        }
        
        // Set's semantics do not fit the bill because we need a list of tupules,
        // splitting the current (uid, pwd) as the key and the value
        //
        Vector tuple = new Vector();
            tuple.addElement(nuid);
            tuple.addElement(npwd);
        // Each entry is a two-element Vector, index 0 the uid and index 1 the password;
        // deleteUidsPwds prints only index 0.
        uidsPwds.addElement(tuple);
    }

    /**
     * Delete a tuple (uid, pwd) from a list.
     * @param objKey the key object
     */

    static public void deleteUidsPwds(Object objKey)
    {
        // Removes the whole list for the key at once; an unknown key changes nothing and prints
        // nothing.
        Vector uidsPwds = (Vector)_uidsPwds.remove(objKey);
        if (uidsPwds != null)
        {
        	// The size is taken after the removal, so it counts the keys still stored: with three
        	// keys before the call it reports 2, and with one it reports 0 using the plural
        	// message.
        	int sz = _uidsPwds.size();
        	System.out.print("Authentication::deleteUidsPwds: Just removed entry {");
            for (Enumeration e = uidsPwds.elements();
                e.hasMoreElements();)
            {
                Vector tuple = (Vector)e.nextElement();
                
                // Only uids are printed, comma separated, as in {u1,u2}; the passwords at index 1
                // are not written.
                System.out.print(tuple.elementAt(0));
                if (e.hasMoreElements())
                    System.out.print(",");
            }
            System.out.println("} with key " + objKey);
            if (sz == 1)
            {
            	System.out.println("Authentication::deleteUidsPwds: There is one entry left in the _uidsPwds Hashtable");
            }
            else
            {
            	System.out.println("Authentication::deleteUidsPwds: There are " + sz + " entries left in the _uidsPwds Hashtable");
            }
        }
    }

    /**
     * Get the User DN.
     * @param uid the user's UID
     * @return the user's DN
     */

    static public String getUserDN(String uid)
    {
       // There is no _ud check here, so callers must make sure the directory exists; a null _ud
       // makes this throw NullPointerException.
       return _ud.getUserDN(uid);
    }

    /**
     * Get a list of tuples (uid, pwd) for given arguments.
     * @param objKey the key object
     * @return the list
     */

    static public Enumeration getUidsPwds (Object objKey)
    {
        // An unknown key gives an empty enumeration; that empty Vector is not stored, so the map
        // is unchanged.
        Vector uidsPwds = (Vector)_uidsPwds.get(objKey);
        if (uidsPwds == null)
        {
            uidsPwds = new Vector();
        }
        // The enumeration reads the stored Vector itself rather than a copy.
        return uidsPwds.elements();
    }

    /**
     * Get a top-level <code>_aclInfo</code> for new projects.
     * 
     * @return the top-level <code>_aclInfo</code>.
     */

    static public ProjectAclInfo createDefaultRootLevel1ProjectAclInfo()
    {
        // Two entries, dummy_owner with admin and guest with read, each given the same string for
        // both name arguments.
        ProjectAclInfo nAclInfo = new ProjectAclInfo();

        Vector perms = new Vector();
            perms.addElement("admin");
        nAclInfo.addEntry("dummy_owner", "dummy_owner", perms);

        perms = new Vector();
            perms.addElement("read");
        nAclInfo.addEntry("guest", "guest", perms);

        // Inherit is false here and true in createDefaultRootLevel2ProjectAclInfo; that and the
        // guest entry are the only differences between the two.
        nAclInfo.setInherit(false);

        return nAclInfo;
    }

    /**
     * Get a top-level 2 <code>_aclInfo</code> for new projects.
     * 
     * @return the top-level <code>_aclInfo</code>.
     */

    static public ProjectAclInfo createDefaultRootLevel2ProjectAclInfo()
    {
        ProjectAclInfo nAclInfo = new ProjectAclInfo();

        Vector perms = new Vector();
            perms.addElement("admin");
        nAclInfo.addEntry("dummy_owner", "dummy_owner", perms);

        nAclInfo.setInherit(true);

        return nAclInfo;
    }

    /**
     * Empty; running the class does nothing beyond the static initializer, which runs before main.
     */
    static public void main( String[] args)
    {
    }
    
    /**
    * Principal and its password.
    */
    static public class StandardPermsPrincipal extends PrincipalImpl
    {
        /**
         * Public and mutable; the password is stored exactly as given.
         */
        public String password;
       
        /**
         * The name goes to PrincipalImpl and the password only to this field.
         */
        public StandardPermsPrincipal(String nname, String npassword)
        {
                super(nname);
                password = npassword;
        }
    }
}
