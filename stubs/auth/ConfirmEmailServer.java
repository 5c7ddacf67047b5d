/*
 * Stand-in for the e-mail confirmation web service (cloud.confirmEmail.urlPrefix) that
 * Authentication posts to after creating a user or changing an e-mail address. HTTPS on 127.0.0.1
 * (the JDK's HttpsServer) with a self-signed key that keytool makes at start-up.
 * A POST to /confirm/<uid>/validate/new or /confirm/<uid>/validate/update answers
 * {"status":"success"} when the LDAP directory holds that uid, {"status":"error",...} otherwise;
 * no mail is sent. Usage: auth.ConfirmEmailServer [port [ldapPort]]   (default 8443, 10389)
 */
package auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchScope;

public class ConfirmEmailServer
{
    public static final String PASSWORD = "changeit";
    private static final Pattern PATH = Pattern.compile("/confirm/([^/]+)/validate/(new|update)");

    private final HttpsServer _server;
    private final int _ldapPort;
    private final File _keystore;
    /** The confirmations answered with success, as "new:uid" or "update:uid". */
    public final List<String> confirmed = new Vector<String>();

    /** Starts on 127.0.0.1 (port 0: a free one); uids are checked in the directory at ldapPort. */
    public ConfirmEmailServer(int port, int ldapPort) throws Exception
    {
        _ldapPort = ldapPort;
        _keystore = File.createTempFile("confirm-email", ".p12");
        _keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "confirm", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", _keystore.getPath(), "-storepass", PASSWORD)
            .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(_keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.createContext("/confirm/", this::handle);
        _server.start();
    }

    /** The value of cloud.confirmEmail.urlPrefix that reaches this server. */
    public String urlPrefix()
    {
        return "https://127.0.0.1:" + _server.getAddress().getPort() + "/confirm/";
    }

    /** The PKCS12 keystore (password "changeit") holding the server's certificate. */
    public File keystore()
    {
        return _keystore;
    }

    public void stop()
    {
        _server.stop(0);
        _keystore.delete();
    }

    private void handle(HttpExchange ex) throws java.io.IOException
    {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        int code = 200;
        JSONObject reply = new JSONObject();
        if (!m.matches()) {
            code = 404;
            reply.put("status", "error").put("message", "no such service");
        } else if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            reply.put("status", "error").put("message", "POST only");
        } else if (!userExists(m.group(1))) {
            reply.put("status", "error").put("message", "unknown user " + m.group(1));
        } else {
            reply.put("status", "success");
            confirmed.add(m.group(2) + ":" + m.group(1));
        }
        System.out.println("confirm-email: " + ex.getRequestMethod() + " " + ex.getRequestURI()
            + " -> " + reply);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean userExists(String uid)
    {
        try (LDAPConnection ldap = new LDAPConnection("127.0.0.1", _ldapPort)) {
            return ldap.search(LdapLauncher.BASE_DN, SearchScope.SUB,
                Filter.createEqualityFilter("uid", uid)).getEntryCount() > 0;
        } catch (Exception e) {
            System.out.println("confirm-email: directory not reachable: " + e);
            return false;
        }
    }

    public static void main(String[] args) throws Exception
    {
        ConfirmEmailServer server = new ConfirmEmailServer(
            args.length > 0 ? Integer.parseInt(args[0]) : 8443,
            args.length > 1 ? Integer.parseInt(args[1]) : 10389);
        System.out.println("E-mail confirmation service listening, point Authentication at it with:\n"
            + "  -Dcloud.confirmEmail.urlPrefix=" + server.urlPrefix() + "\n"
            + "  -Djavax.net.ssl.trustStore=" + server.keystore()
            + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.sleep(Long.MAX_VALUE);
    }
}
