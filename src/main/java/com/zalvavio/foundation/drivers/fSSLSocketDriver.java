package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Extensions of fSocketDriver for SSL support.
 */
public class fSSLSocketDriver extends fSocketDriver implements fSSLDriver
{
	private long myStartCloseTime = 0L;
	private final boolean requireClientAuth;
	private KeyManager[] customKeyManager;
	private fLoginContextSSLAttributes mySSLAttributes;
	
	/**
	 * Constructor
	 * 
	 * @param mySocket the socket which has been accepted from the stream.
	 * @param myAuthHandler the authentication handler implementation.
	 * @param requiresAuthentication whether the server requires client authentication.
	 * @throws IOException
	 */
	fSSLSocketDriver(Socket mySocket, fLoginContext myAuthHandler, boolean requiresAuthentication) throws IOException
	{
		super(mySocket, myAuthHandler);
		requireClientAuth = requiresAuthentication;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
	}
	
	/**
	 * Constructor
	 * 
	 * @param host if successfully connected, the hostname connected to.
	 * @param port if successfully connected, the port connected to.
	 * @param aLoginContext the authentication handler provided by the client. Required to contact trusted realm.
	 * @param mySSLAttributes 
	 * @throws IOException if connection was unsuccessful. Will include reason for connection failure.
	 */
	public fSSLSocketDriver(String host, int port, fLoginContext aLoginContext, fLoginContextSSLAttributes mySSLAttributes) throws IOException
	{
		super(aLoginContext);
		this.mySSLAttributes = mySSLAttributes;
		this.requireClientAuth = false;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
		init(host, port);
	}
	
	/**
	 * Constructor
	 * 
	 * @param host if successfully connected, the hostname connected to.
	 * @param port if successfully connected, the port connected to.
	 * @param aLoginContext the authentication handler provided by the client. Required to contact trusted realm.
	 * @param theSocket existing socket with bound address. SSL handshake is performed and SSLSocket is created on top of this.
	 * @throws IOException if connection was unsuccessful. Will include reason for connection failure.
	 */
	public fSSLSocketDriver(String host, int port, fLoginContext aLoginContext, Socket theSocket, fLoginContextSSLAttributes mySSLAttributes) throws IOException
	{
		super(aLoginContext);
		this.mySSLAttributes = mySSLAttributes;
		requireClientAuth = false;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
		createSocket(theSocket, host, port);
		socketSetup();
	}
	
	/**
	 * Opens the connection.
	 * 
	 * @param host if successfully connected, the hostname connected to.
	 * @param nPort if successfully connected, the port connected to.
	 * @throws IOException if connection was unsuccessful. Will include reason for connection failure.
	 */
	protected void createSocket(Socket theSocket, String host, int nPort) throws IOException
	{
		SSLSocket aSocket = null;
		SSLSocketFactory aSocketFactory = null;
		try
		{
			aSocketFactory = getSSLFact();
			
		}
		catch(Exception e)
		{
			if(e instanceof IOException)
			{
				throw (IOException)e;
			}
			throw new IOException(e);
		}
		// Wraps the already connected plain socket; autoClose false means closing the SSL socket
		// does not close theSocket underneath.
		aSocket = (SSLSocket)aSocketFactory.createSocket(theSocket, host, nPort, false);
		try
		{
			SSLParameters params = aSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
			aSocket.setSSLParameters(params);
			aSocket.setSoTimeout(fConnectionSettings.getSocketConnectTimeout());
			// getSession() runs the handshake if it has not happened yet, so handshake failures
			// surface here under the connect timeout set just above.
			SSLSession session = aSocket.getSession();
			Certificate[] certChain = session.getPeerCertificates();
			int length = certChain.length;
			// Only the last entry of the peer chain is checked for its validity dates; an empty
			// chain would throw here and be reported as an IOException.
			((X509Certificate) certChain[length-1]).checkValidity();
			
			// mySocket is assigned only after the handshake and date check pass, so a failed
			// connect never leaves a half-set-up socket in the driver.
			mySocket = aSocket;
		}
		catch(Exception t)	
		{
			// The SSL socket is closed before the failure is rethrown, so the caller receives only
			// the exception.
			try
			{
				aSocket.close();
			}
			catch(IOException f){}
			fConstants.logger.info(t);
			if(t instanceof IOException)
			{
				throw (IOException)t;
			}
			throw new IOException(t);
		}
	}
	
	/**
	 * Opens the connection.
	 * 
	 * @param host if successfully connected, the hostname connected to.
	 * @param nPort if successfully connected, the port connected to.
	 * @throws IOException if connection was unsuccessful. Will include reason for connection failure.
	 */
	@Override
	protected void createSocket(String host, int nPort) throws IOException
	{
		SSLSocket aSocket = null;
		try
		{
		    // An unconnected socket is created first so the connect timeout below can bound the
		    // TCP connect as well as the handshake.
		    aSocket = (SSLSocket)getSSLFact().createSocket();
			SSLParameters params = aSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
			aSocket.setSSLParameters(params);

			aSocket.setSoTimeout(fConnectionSettings.getSocketConnectTimeout());
			// bind(null) picks an ephemeral local port and any local address.
			aSocket.bind(null);
			final SocketAddress address = new InetSocketAddress(host, nPort);
			aSocket.connect(address, fConnectionSettings.getSocketConnectTimeout());
			SSLSession session = aSocket.getSession();
			Certificate[] certChain = session.getPeerCertificates();
			int length = certChain.length;
			((X509Certificate) certChain[length-1]).checkValidity();
			mySocket = aSocket;
		}
		catch(Exception t)	
		{
			try
			{
				// aSocket is null when building the factory or creating the socket failed, so only
				// an opened socket is closed.
				if(aSocket!=null)
				{
					aSocket.close();
				}
			}
			catch(Exception f){}
			if(t instanceof IOException)
			{
				throw (IOException)t;
			}
			throw new IOException(t);
		}
	}
		
	/**
	 * Selects the correct SSLSocketFactory based on settings defined in the system configuration.
	 * 
	 * @return the correct SSLSocketFactory.
	 * @throws Exception if the factory could not be created.
	 */
	@SuppressWarnings("restriction")
	private SSLSocketFactory getSSLFact () throws Exception
    {
	    // Factory choice order: NSS FIPS, then NSS crypto, then explicit store or protocol
	    // attributes, then a configured certificate alias, and finally the JVM default factory.
	    if(fDriverConstants.sUseNSSFIPS)
		{
			return new fCustomNSSSocketFactory(mySSLAttributes.getKeyStorePass(), mySSLAttributes.getPKCS11NSSConfigFile(), mySSLAttributes.getPKCS11NSSName(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers());
		} 
	    else if (fDriverConstants.sUseNSSCrypto) 
	    {
	    	return new fCustomNSSCryptoSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers(), mySSLAttributes.getPKCS11NSSConfigFile(), mySSLAttributes.getPKCS11NSSName());
		} 
	    else 
	    {
	    	// Any one of key store path, trust store path or protocol being set is enough to build
	    	// a custom factory from the attributes.
	    	if((mySSLAttributes.getKeyStorePath() != null) || (mySSLAttributes.getTrustStorePath() != null) || (mySSLAttributes.getProtocol() != null))
	    	{
	    		return new fCustomSSLSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), mySSLAttributes.getEnabledCiphers());
	    	}
	    	
			if(fConnectionSettings.sCertificateAlias != null && fConnectionSettings.sCertificateAlias.length() != 0)
			{
				try
				{
					SSLContext original = SSLContext.getDefault();
					SSLParameters parameters = original.getDefaultSSLParameters();
					String[] protocols = parameters.getProtocols();
					// The new context uses the first protocol the default context enables.
					SSLContext aSSLContext = SSLContext.getInstance(protocols[0]);
					
					// The key manager is built once per driver and reused; later calls skip
					// reloading the key store.
					if(customKeyManager == null)
					{
						KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						// Key store location and password come from the standard javax.net.ssl
						// system properties; a missing password property would throw here.
						try(FileInputStream aInputFile = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore")))
						{
							keyStore.load(aInputFile, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
						}
						factory.init(keyStore, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
						final KeyManager[] keyManagers = factory.getKeyManagers();
						customKeyManager = new KeyManager[1];
						// Only the first key manager from the factory is used, cast to
						// X509KeyManager and wrapped in fCustomKeyManager.
						final X509KeyManager x509KeyManager = (X509KeyManager) keyManagers[0];
						customKeyManager[0] = new fCustomKeyManager(x509KeyManager);
					}
					
					// Null trust managers and a null random source make init fall back to the
					// installed defaults.
					aSSLContext.init(customKeyManager, null, null);
					return aSSLContext.getSocketFactory();
				}
				catch(Exception e)
				{
					fConstants.logger.debug(e);
					throw e;
				}
			}
			fConstants.logger.warn("Getting Default SSL SocketFactory");
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
    }
	
	/**
	 * Returns true if client authentication is required on the SSL connection.
	 * Otherwise, ignore client authentication even if a certificate is provided by the client.
	 * 
	 * @return true if client authentication is required on the SSL connection.
	 */
	@Override
	public boolean isRequireClientAuth() 
	{
		return requireClientAuth;
	}
	
	/**
	 * Returns true, as this driver is always secure.
	 */
	@Override
	public boolean isSecure() 
	{
		return true;
	}
	
	/**
	 * Returns the subject information held in the driver.
	 * 
	 * @return the fSubject.
	 */
	@Override
	public fSubject getSubject() 
	{
		if(mySubject==null)
		{
			if(isRequireClientAuth())
			{
				// The subject is extracted only when client auth is required, and is cached once
				// built; otherwise this returns whatever mySubject already holds.
				mySubject = fSubjectHelper.extractSubject(mySocket,((SSLSocket) mySocket).getSession(), myAuthHandler);
			}
		}
		return mySubject;
	}
	
	/**
	 * Closes and releases resources associated with this driver.
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException
	{
		setClosed(true);
		// The watcher logs an error if close has not finished within 40 seconds; it is removed in
		// finally so it never fires after a normal close.
		CloseWatcher aWatcher = new CloseWatcher();
		fThreadScheduler.getInstance().addTask(aWatcher, 40000L);
		try
		{    
			super.remove(); // Instruct server to remove the driver from its list of managed drivers.
			myStartCloseTime = fTimer.getTicks();
			if (!mySocket.isClosed()) 
			{
				try 
				{
					// Linger of one second bounds how long close may block flushing unsent data, and a
					// one second read timeout how long it waits for the peer's close_notify; failure
					// to set them is logged and the close goes on.
					mySocket.setSoLinger(true, 1);
					mySocket.setSoTimeout(1000);
				} 
				catch (Exception e) 
				{
					fConstants.logger.debug("Could not enable SoLinger or the close timeout when closing NSPS driver " + getId(), e);
				}
			}
	
			mySocket.close();
			// Only closes taking more than one second are logged at info level.
			if(fTimer.getTicks()-myStartCloseTime > 1000L)
			{
				fConstants.logger.info("Socket Close took "+(fTimer.getTicks()-myStartCloseTime));
			}
			if (fConstants.logger.isDebugEnabled()) 
			{
				fConstants.logger.debug("Protocol: " + "NSPS: " + getId() + " disconnected.");
			}
		}
		finally
		{
		    fThreadScheduler.getInstance().delTask(aWatcher);
		}
    }
	
	/**
	 * Returns the SSLSession providing the SSL connection properties.
	 * 
	 * @return the SSLSession providing the SSL connection properties.
	 */
	@Override
    public SSLSession getSSLSession() 
	{
	    return ((SSLSocket) mySocket).getSession();
    }

	public static class CloseWatcher extends fScheduledTask
	{

		@Override
		public void execute()
		{
			fConstants.logger.error("SSL-Socket> Close thread is blocked");
	    }

		@Override
		public String getName()
		{
			return "I/O Close monitor";
	    }

		@Override
		public long reSchedule()
		{
			// Returning -1 keeps the watcher from being rescheduled, so it fires at most once.
			return -1;
	    }
		
	}
}
