package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.client.ClientLoginContextNegotiator;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * A factory for building connection drivers.<br>
 * The connections added to the factory are tried from first to last until one works or the list runs out.<br>
 * The fDriverFactory holds the credentials used to authenticate a connection.<br>
 * <br>
 * SSL is configured through configureSSL. Where no trust store or key store path is supplied, the JSSE properties
 * (e.g. javax.net.ssl.trustStore) passed to the running JVM are used instead.
 */
public class fDriverFactory
{
	/** The client user name held by this driver to enable authentication */
	protected final String myUsername;
	/** The client password held by this driver to enable authentication */
	protected final String myPassword;
	/** The protected list of connection host+ports known by this driver */
	private final Vector<fConnectionDetails> myConnectionList = new Vector<fConnectionDetails>();
	
	/** Set of attributes enabling an SSL encrypted connection */
	private fLoginContextSSLAttributes mySSLAttributes;
	
	/**
	 * Guards the one-time replacement of the JVM-wide HttpsURLConnection default socket factory;
	 * set only on the first nhps connect with a certificate alias.
	 */
	private boolean customSocketFactorySet = false;
	private String[] myPrincipals = null;

	/**
	 * Base empty constructor with null credentials
	 */
	public fDriverFactory()
	{
		this(null, null);
	}

	/**
	 * Constructor with a user name and no password
	 * 
	 * @param aUsername the clients user name
	 */
	public fDriverFactory(String aUsername)
	{
		this(aUsername, null);
	}

	/**
	 * Constructor with a user name and password.<br>
	 * If the length of the password is zero then it is treated as a null password!
	 * 
	 * @param aUsername the clients user name credential
	 * @param aPassword the clients password credential
	 */
	public fDriverFactory(final String aUsername, final String aPassword)
	{
		myUsername = aUsername;
		// An empty password is stored as null, so checkAuthenticationMode later picks NONE rather
		// than SASL for it.
		myPassword = (aPassword != null && aPassword.length() == 0) ? null : aPassword;
	}

	/**
	 * Method for lazy initialization of attributes
	 * 
	 * @return Object containing the SSL configuration attributes
	 */
	private fLoginContextSSLAttributes getSSLAttributes()
	{
		if (mySSLAttributes == null)
		{
			mySSLAttributes = new fLoginContextSSLAttributes();
		}
		return mySSLAttributes;
	}

	/**
	 * Does nothing unless the configuration reports SSL as configured, so any earlier SSL
	 * attributes stay as they were.
	 */
	public void configureSSL(fSslCertificateConfiguration config)
	{
		if (config.isSSLConfigured())
		{
			// configure the ssl
			setTrustStore(config.getTrustStorePath(), config.getTrustStorePassword());
			setKeyStore(config.getKeyStorePath(), config.getKeyStorePassword(), config.getCertificateAlias());
			setEnabledCiphers(config.getEnabledCiphers());
			setSSLProtocol(config.getSslProtocol());
		}
	}

	/**
	 * Set the trust store to the path provided or the JSSE javax.net.ssl.trustStore property.<br>
	 * The path provided or property referenced is expected to contain the trust store file used by this connection.
	 * 
	 * @param aPath the file path to the protected broker certificates file
	 * @param aPassword the password associated with this file
	 */
	private void setTrustStore(final String aPath, String aPassword)
	{
		String pathToUse = aPath;
		// The JSSE trust store password is only read when the path also falls back, so an explicit
		// path with a null password keeps the null.
		if (pathToUse == null)
		{
			pathToUse = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
			if (aPassword == null)
			{
				aPassword = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
			}
		}
		getSSLAttributes().setTrustStore(pathToUse, aPassword);
	}

	/**
	 * Set the key store to the path provided or the JSSE javax.net.ssl.keyStore property.<br>
	 * The path provided or property referenced is expected to contain the key store file used by this connection.
	 * 
	 * @param aPath the file path to the protected broker certificates file
	 * @param aPassword the password associated with this file
	 * @param aAlias the private certificate alias
	 */
	private void setKeyStore(final String aPath, String aPassword, String aAlias)
	{
		String pathToUse = aPath;
		// As for the trust store, the JSSE key store password is only used when the path itself
		// comes from the JSSE property.
		if (pathToUse == null)
		{
			pathToUse = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");
			if (aPassword == null)
			{
				aPassword = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
			}
		}
		// A null alias falls back to the process-wide fConnectionSettings alias.
		if (aAlias == null)
		{
			aAlias = fConnectionSettings.sCertificateAlias;
		}
		getSSLAttributes().setKeyStore(pathToUse, aPassword, aAlias);
	}

	/**
	 * Set the SSL protocol to be used.<br>
	 * 
	 * @param aProtocol the SSL protocol
	 */
	private void setSSLProtocol(final String aProtocol)
	{
		getSSLAttributes().setSSLProtocol(aProtocol);
	}

	/**
	 * Set the cipher suites to be enabled.<br>
	 * 
	 * @param ciphers the Cipher algorithms that are acceptable to the client
	 */
	private void setEnabledCiphers(final String[] ciphers)
	{
		getSSLAttributes().setEnabledCiphers(ciphers);
	}

	/**
	 * Parse and add the connection string to the list of possible connections.
	 * 
	 * @param aConnection the connection string eg. nsps://192.168.0.22:6159/Channel
	 * @throws fException when the connection string is malformed
	 */
	public void addConnection(String aConnection) throws fException
	{
		try
		{
			myConnectionList.add(new fConnectionDetails(aConnection));
		}
		catch (Exception ex)
		{
			// Only the message is kept; the original exception and its stack are not chained.
			throw new fException(ex.getMessage());
		}
	}

	/**
	 * Add the connection object to the list of possible connections.
	 * 
	 * @param aConnection Connection object
	 */
	public void addConnection(fConnectionDetails aConnection)
	{
		myConnectionList.add(aConnection);
	}

	/**
	 * Increment the connection list so the next object is at the front of the list
	 * 
	 * @return true if it was incremented false if not. Due to the list being empty or there being a single object
	 */
	public boolean incrementConnectionList()
	{
		// Rotation is done under the list lock so the remove and add are seen as one step; for
		// example [A,B,C] becomes [B,C,A].
		synchronized (myConnectionList)
		{
			if (myConnectionList.size() > 1)
			{
				myConnectionList.add(myConnectionList.remove(0));
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the unmodifiable list of connections this manager is configured for
	 * 
	 * @return unmodifiable list
	 */
	public List<fConnectionDetails> getConnectionList()
	{
		return Collections.unmodifiableList(myConnectionList);
	}

	/**
	 * Clear the current list of connections and add the collection given.
	 * 
	 * @param c Collection of fConnectionObjects
	 */
	public void clearAndSetConnectionList(Collection<fConnectionDetails> c)
	{
		// Clear and addAll are not under the list lock, so a concurrent rotation or connect may
		// see a partly filled list.
		myConnectionList.clear();
		myConnectionList.addAll(c);
	}

	/**
	 * Connect to the server, authenticate and obtain the driver object for interaction.<br>
	 * <br>
	 * If this is an SSL connection the configured SSL attributes will be used during authentication and then further
	 * communications will use these properties.<br>
	 * 
	 * @param autoClearClientSuppliedPassword if true the connection is made in native admin mode, otherwise in native
	 *        client mode
	 * @return the driver for interaction with the server once a connection is established and authentication is
	 *         successful
	 * @throws fException When a connection has not succeeded after trying every connection.
	 */
	public fDriver connect(boolean autoClearClientSuppliedPassword) throws fException
	{
		fDriver driver = doConnect(autoClearClientSuppliedPassword);
		if (driver == null)
		{
			// The count is fixed at 1 because doConnect walks the list only once.
			throw new fException("Retry count=" + 1 + " exceeded attempting to connect to host - " + myConnectionList);
		}
		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug("Connected to remote server, we have a driver...");
		}
		return driver;
	}

	/**
	 * Connect to the server, authenticate and obtain the driver object for interaction.<br>
	 * The connections are tried in list order.
	 * 
	 * @param aClearClientSuppliedPassword if true the connection is made in native admin mode, otherwise in native
	 *        client mode
	 * @return the driver (null on no connection)
	 * @throws fException on an unrecoverable error eg. authentication
	 */
	private fDriver doConnect(boolean aClearClientSuppliedPassword) throws fException
	{
		// Each entry is tried once in order; the first driver opened is returned and the rest are
		// not tried.
		for (int x = 0; x < myConnectionList.size(); x++)
		{
			fConnectionDetails details = (fConnectionDetails) myConnectionList.elementAt(x);
			fDriver driver = null;
			// An nhps entry may first be tried as a direct nsps connection through an HTTP proxy,
			// falling back to the normal nhps attempt below.
			if (details.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps
					&& details.useConnect() && fJDKHelper.getHTTPFactory() != null)
			{
				// The URL is using nhps, connect is to be tried and we have
				// external code to get our HTTP proxy configuration
				fHTTPSettingsFactory httpSettings = fJDKHelper.getHTTPFactory();
				try
				{
					URL connectTo = new URL("https://" + details.getHost() + ":" + details.getPort());
					fProxyInfo proxyInfo = httpSettings.getProxyInfo(connectTo);
					if (proxyInfo!=null)
					{
						Socket s=fJDKHelper.getProxySocket(proxyInfo, connectTo);
						if (s!=null){
							// A read timeout of zero means reads on the tunnelled socket block
							// with no limit.
							s.setSoTimeout(0);
						}
						// The proxy tunnel carries raw SSL, so the entry is rebuilt as nsps with
						// the same host and port and an empty file part.
						driver=attemptConnection(new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, details.getHost(), details.getPort(), ""), myPassword, s, aClearClientSuppliedPassword);
						if (driver != null)
						{
							fConstants.logger.log("Connection: Direct connect to server via proxy successful");
							return driver;
						}
						else if (s!=null)
						{
							s.close();
						}
					}
				}
				catch (Exception e)
				{
					// Something failed, lets just move on to doing the normal connect/.
				}
			}
			// Reached when the proxy path is skipped, fails or throws; failures there are
			// swallowed so this normal attempt still runs.
			driver = attemptConnection(details, myPassword, null, aClearClientSuppliedPassword);
			if (driver != null)
			{
				return driver;
			}
		}
		return null;
	}

	/**
	 * Attempt to establish a connection on the transport bearing the supplied connection string.<br>
	 * Authenticate the connection using the stored user name and the supplied password.
	 * 
	 * @param aConnectionDetails the transport level connection string
	 * @param aClearClientSuppliedPassword if true the connection is made in native admin mode, otherwise in native
	 *        client mode
	 * @return the driver (null on no connection)
	 * @throws fAuthenticationException on an authentication failure
	 */
	private fDriver attemptConnection(fConnectionDetails aConnectionDetails, String myPassword, Socket s, boolean aClearClientSuppliedPassword) throws fException
	{		
		fConstants.logger.info("Attempting connection to " + aConnectionDetails.toString());
		fDriver driver = null;
		try
		{
			// A null password gives AuthenticationMode NONE and a non-null one SASL; the boolean
			// picks the admin or client connection mode.
			ConnectHeader connectHeader = new ConnectHeader(checkAuthenticationMode(myPassword), ReleaseIdentifiers.getClientSupportedReleases(),(aClearClientSuppliedPassword? ConnectionMode.NATIVE_ADMIN : ConnectionMode.NATIVE_CLIENT), new HeaderMap());
			
			ClientLoginContextNegotiator negotiator = new ClientLoginContextNegotiator(connectHeader,myUsername,myPassword,myPrincipals);

			switch (aConnectionDetails.getDriverType())
			{
				case rdma:
					driver = new fRDMADriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), negotiator);
					break;
				case shm:
					driver = new fSHMDriver(aConnectionDetails.getFile(), negotiator);
					break;
				case nsp:
					driver = new fSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), negotiator);
					break;
				case nsps:
					if(s==null){
						driver = new fSSLSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), negotiator,
								getSSLAttributes());
					}
					else
					{
						driver = new fSSLSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), negotiator, s,
								getSSLAttributes());
					}
					break;
				case nhp:
					driver = new fURLDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), aConnectionDetails
							.getFile(), negotiator, null);
					break;
				case nhps:
					// The default socket factory is installed only when a non-empty certificate
					// alias is set, and only once per factory instance.
					if (fConnectionSettings.sCertificateAlias != null
							&& (fConnectionSettings.sCertificateAlias.length() != 0))
					{
						if (!customSocketFactorySet)
						{
							customSocketFactorySet = true;
							HttpsURLConnection.setDefaultSSLSocketFactory(new fSSLSocketFactory());
						}
					}
					driver = new fURLDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), aConnectionDetails
							.getFile(), negotiator, getSSLAttributes());
					break;
				default:
					break;
			}
			if (driver != null)
			{
				// The connect timeout applies only while open runs; it is then reset to 0 so later
				// reads never time out.
				driver.setTimeout(fConnectionSettings.getSocketConnectTimeout());
				driver.open();
				driver.setTimeout(0);
			}
			return driver;
		}
		catch (Exception ex)
		{
			// A half-opened driver is closed before the failure is classified; errors from that
			// close are ignored.
			try
			{
				if (driver != null)
					driver.close();
			}
			catch (Exception ex2)
			{
				// ignore ...
			}
			// Reason 1: retry the connection without a password
			if (fAuthenticationException.isReason(ex, 1))
			{
				return attemptConnection(aConnectionDetails, null, s, aClearClientSuppliedPassword);
			}
			else if (ex instanceof fAuthenticationException)
			{
				throw (fAuthenticationException) ex;
			}

			// Any fAuthenticationException in the cause chain is raised as an authentication
			// failure, which stops doConnect trying further entries.
			Throwable thisEx = ex;
			while (thisEx != null)
			{
				if (thisEx instanceof fAuthenticationException)
				{
					throw new fAuthenticationException(ex);
				}
				thisEx = thisEx.getCause();
			}

			// SSL failures also abort the whole connect; only IO and other errors return null so
			// the next entry is tried.
			if (ex instanceof SSLException
					|| (ex.getCause() != null && ex.getCause() instanceof SSLException))
			{
				throw new fException("SSL exception received when connecting to - " + myConnectionList
						+ " (check cause for underlying exception)", ex);
			}
			else if (ex instanceof IOException
					|| (ex instanceof fException && ex.getCause() instanceof IOException))
			{
				fConstants.logger.error(ex);
			}
			else
			{
				fConstants.logger.warn(ex);
			}
		}
		return null;
	}

	/**
	 * The username that is used in this connection
	 * 
	 * @return the username in the connection string
	 */
	public String getUserName()
	{
		return myUsername;
	}

	public void setPrincipals(String[] principals)
	{
		myPrincipals=principals;
	}

	@Override
	public String toString()
	{
		return myConnectionList.toString();
	}
	
	/**
	 * Only null counts as no password; the constructors have already turned empty strings into
	 * null.
	 */
	public static AuthenticationMode checkAuthenticationMode(String passwordTBC)
	{
		AuthenticationMode authenticationModeTBC;
		
		if (passwordTBC!=null)
		{
			authenticationModeTBC = AuthenticationMode.SASL;
		}
		else
		{
			authenticationModeTBC = AuthenticationMode.NONE;
		}
		
		return authenticationModeTBC;
	}
}
