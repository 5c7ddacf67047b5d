/*
 * Supplies SSL sockets by forwarding every createSocket call and cipher-suite query to a wrapped
 * SSLSocketFactory chosen once, in the constructor. A static flag shared by all instances decides
 * which factory a new instance wraps: the platform default when the flag is true, otherwise one
 * built from an SSLContext set up with the inner trust manager. The flag must be set before an
 * instance is created, because changing it later does not affect factories already built. Each
 * call to the static getDefault builds a fresh instance, so each one reads the flag as it stands
 * at that moment.
 */
package us.quadenia.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * An SSL socket factory that can optionally skip certificate
 * validation on the other end of the connection.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Read only by the constructor; it starts as true, so instances wrap the platform default
	 * factory unless setValidateCertificates(false) runs first.
	 */
	private static boolean _validateCerts = true;
	/**
	 * Assigned once in the constructor, and every socket and cipher-suite method forwards to it.
	 */
	private SSLSocketFactory _factory;
	
	public static void setValidateCertificates(boolean flag)
	{
		_validateCerts = flag;
	}

	public static boolean isValidateCertificates()
	{
		return _validateCerts;
	}

	/**
	 * Creates a factory backed by the default SSL socket factory,
	 * or by one that accepts any certificate if certificate validation is disabled.
	 */
	public CustomSSLSocketFactory()
	{
		if (_validateCerts)
			_factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		else {
			try {
	            TrustManager[] trustManagers = new TrustManager[] { new MyTrustManager() };
	            SSLContext sslContext = SSLContext.getInstance("SSL");
	            // Null key managers and a null SecureRandom let the provider choose its own
	            // defaults, so only trust handling differs from the default context.
	            sslContext.init(null, trustManagers, null);
	            _factory = sslContext.getSocketFactory();
	        } catch (Exception e) {
	            e.printStackTrace();
			}
	    }
    }

    /**
     * Static, so it hides rather than overrides SocketFactory.getDefault; code that finds this
     * factory by class name and calls getDefault reflectively gets a new instance.
     */
    public static SocketFactory getDefault()
    {
    	return new CustomSSLSocketFactory();
    }
    
    public Socket createSocket() throws IOException
    {
    	return _factory.createSocket();
    }
    
    /**
     * Layers SSL over the already connected socket s; autoClose decides whether closing the
     * returned socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
    	return _factory.createSocket(s, host, port, autoClose);
    }
    
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
    	return _factory.createSocket(host, port);
    }
    
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
    	return _factory.createSocket(address, port, localAddress, localPort);
    }
    
    public Socket createSocket(String host, int port) throws IOException
    {
    	return _factory.createSocket(host, port);
    }
    
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
    	return _factory.createSocket(host, port, localHost, localPort);
    }

    public String[] getDefaultCipherSuites()
    {
        return _factory.getSupportedCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return _factory.getSupportedCipherSuites();
    }
    
    /**
     * Used only in the constructor's branch taken when the static flag is false.
     */
    private class MyTrustManager extends X509ExtendedTrustManager
	{
		public X509Certificate[] getAcceptedIssuers()
		{			
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType)
		{
			//allow everything
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType)
		{
			//allow everything
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException
		{
			//allow everything
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException
		{
			//allow everything
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException
		{
			//allow everything
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException
		{
			//allow everything
		}
	}

}
