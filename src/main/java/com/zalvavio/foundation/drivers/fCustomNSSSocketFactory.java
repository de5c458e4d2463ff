package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fNSSHelper;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class to implement customization of SocketFactory to support Network Security Services
 * 
 *
 */
public class fCustomNSSSocketFactory extends javax.net.ssl.SSLSocketFactory {
	
	/**
	 * Underlying SSLSocketFactory built from the PKCS11 key store
	 */
	private final SSLSocketFactory sslFact;
	
	/**
	 * Cipher suite for NSS over TLS connections
	 */
	private final String[] enabledCiphers;
	
	/** PKCS11 key store type */ 
	private static final String keyStoreType = "PKCS11";
	
	/**
	 * Constructor method
	 * @param password - password of the keystore
	 * @param nssDBLocation - path to nss database
	 * @param nssPassword - password for NSS
	 * @param protocol - protocol name e.g. TLS
	 * @param enabledCiphers - TLS Cipher/s
	 * @throws ProviderException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 */
	public fCustomNSSSocketFactory(String password, String nssDBLocation, String nssPassword, String protocol, String[] enabledCiphers) 
			throws ProviderException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException {
		try
		{
			// The FIPS provider must be registered before the PKCS11 key store is opened in
			// createCustomNSSSocketFactory.
			fNSSHelper.loadPKCS11NSSFIPSProvider(nssDBLocation,nssPassword);
			sslFact = createCustomNSSSocketFactory(password, protocol);
			// The final fields are only assigned once the factory is built. Any failure leaves no
			// partly built instance.
			this.enabledCiphers = enabledCiphers;
		}
		catch (Exception e) {
			// Checked exceptions are rethrown with their own type. Anything else, including the
			// runtime ProviderException, is wrapped in an IOException that keeps the original as
			// its cause.
			if (e instanceof CertificateException) throw (CertificateException)e;
			else if (e instanceof UnrecoverableKeyException) throw (UnrecoverableKeyException)e;
			else if (e instanceof NoSuchAlgorithmException) throw (NoSuchAlgorithmException)e;
			else if (e instanceof KeyManagementException) throw (KeyManagementException)e;
			else if (e instanceof KeyStoreException) throw (KeyStoreException)e;
			else if (e instanceof IOException) throw (IOException)e;
			else {
				IOException newe = new IOException(e.getMessage());
				newe.initCause(e);
				throw newe;
			}
		}		
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return sslFact.getDefaultCipherSuites();
	}


	@Override
	public String[] getSupportedCipherSuites() {
		return sslFact.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket remote, String host, int port, boolean autoClose) throws IOException {
		
		Socket s = sslFact.createSocket(remote, host, port, autoClose);
		// Every createSocket variant applies the same cipher restriction. A null cipher list
		// leaves the provider defaults in place.
		setEnabledCipherSuites(s);
		return s;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		
		Socket s = sslFact.createSocket(host, port);
		setEnabledCipherSuites(s);
		return s;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		
		Socket s = sslFact.createSocket(host, port, localAddress, localPort);
		setEnabledCipherSuites(s);
		return s;
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		
		Socket s = sslFact.createSocket(address, port);
		setEnabledCipherSuites(s);
		return s;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
	
		Socket s = sslFact.createSocket(address, port, localAddress, localPort);
		setEnabledCipherSuites(s);
		return s;
	}
	
	@Override
	public Socket createSocket() throws IOException{
		// An unconnected socket also gets its suites now, before any handshake can start.
		Socket s = sslFact.createSocket();
		setEnabledCipherSuites(s);
		return s;

	}
	/**
	 * Set cipher suites to the socket
	 * @param s - socket connection
	 * @throws IOException
	 */
	private void setEnabledCipherSuites(Socket s) throws IOException {
		// A socket that is not an SSLSocket, or an unsupported cipher name, is reported as
		// IOException. The cause chain runs IOException, then SSLException, then the original
		// exception.
		try
		{
			if( enabledCiphers != null)
			{
				((SSLSocket)s).setEnabledCipherSuites(enabledCiphers);
			}
		}
		catch (Exception e)
		{
			IOException ioe = new IOException("Error setting cipher suite on socket");
			ioe.initCause(new SSLException("Could not set cipher suite - check exception cause").initCause(e));
			throw ioe;
		}
	}
	
	/**
	 * default SSLContext protocol
	 * @return protocol
	 */
	private String getDefaultProtocol() {
		return "TLS";
	}
	
	/**
	 * logs the SSLContext protocol
	 * @param protocol - protocol enabled
	 */
	private void logMessage(String protocol) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append("--- Custom SSL Values ---" + System.lineSeparator());
		if (protocol != null) {
			logMessage.append("Protocol: " + protocol + System.lineSeparator());
		}
		fConstants.logger.info(logMessage.toString());
	}
	
	/**
	 * constructs TrustManager for the SSLContext
	 * @return TrustManager array
	 * @throws Exception - exception thrown while constructing TrustManager
	 */
	private TrustManager[] constructTrustManager(String password) throws Exception {
		try {
			// A null password is passed to load as null.
			char[] password2 = password == null ? null : password.toCharArray();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(keyStoreType);
			// A PKCS11 store is loaded from a null stream. Its contents come from the provider's
			// token, unlocked with the password.
			ks.load(null, password2);
			tmf.init(ks);			
			return tmf.getTrustManagers();
		}
		catch (Exception e) {
			// A wrong password arrives as the cause of the thrown exception and is reported as
			// SSLKeyException.
			if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
				SSLKeyException sslke = new SSLKeyException("Invalid TrustStore Password");
				sslke.initCause(e.getCause());
				throw sslke;
			}
			else throw e;
		}
	}
	/**
	 * constructs KeyManager for the SSLContext
	 * @return KeyManager array
	 * @throws Exception - exception thrown while constructing KeyManager
	 */
	private KeyManager[] constructKeyManager(String password) throws Exception {
		try {
			char[] password2 = password == null ? null : password.toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(keyStoreType);
			ks.load(null, password2);
			// No separate key password is given. Keys are reached through the store loaded above.
			kmf.init(ks, null);			
			return kmf.getKeyManagers();
		}
		catch (Exception e) {
			if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
				SSLKeyException sslke = new SSLKeyException("Invalid KeyStore Password");
				sslke.initCause(e.getCause());
				throw sslke;
			}
			else throw e;
		}
	}

	private SSLSocketFactory createCustomNSSSocketFactory(String password, String protocol) throws Exception {
		try {
			fConstants.logger.log("Constructing Custom NSS SocketFactory");
			
			// Need to set the SSL protocol
			if (protocol == null) {
				// A null protocol means "TLS".
				protocol = getDefaultProtocol();
			}
			
			logMessage(protocol);
		
			// Initialize the SSLContext with the PKCS11 key and trust managers
			SSLContext sslCtx = SSLContext.getInstance(protocol);
			// Key and trust managers are both built from the same PKCS11 store with the same
			// password. A null SecureRandom leaves the choice to SSLContext.
			sslCtx.init(constructKeyManager(password), constructTrustManager(password), null);
			
			return sslCtx.getSocketFactory();
		}
		catch (Exception e) {
			fConstants.logger.error("Failed to construct SSL SocketFactory - " + e.getMessage());
			// The exception is logged and rethrown unchanged. The constructor then maps its type.
			throw e;
		}
	}
}
