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
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps an ordered list of connection entries that connect() tries front to back, using one
 * username, password and principal set for every entry. The first driver that opens and
 * authenticates is returned.
 */
public class fDriverFactory
{
	private final Vector<fConnectionDetails> myConnectionList = new Vector();

	private final ReleaseIdentifiers lowestSupportedRelease;
	protected final String myUsername;
	protected final String myPassword;
	private boolean customSocketFactorySet =false;
	private String[] myPrincipals = null;

	private fLoginContextSSLAttributes mySSLAttributes;
	private final Set<fCustomHTTPRequestHeader> extraHeaders;
	private fConnectionDetails lastConnectedDetails = null;

	/**
	 * <p>
	 * Constructs a new instance of {@link fDriverFactory}.
	 * </p>
	 *
	 * @param aUsername	the username to use
	 * @param aPassword	the password to use
	 * @param lowestSupportedRelease the lowest support release for the ConnectHeader
	 * @param extraHeaders extra headers to be added to the request for NHP/NHPS connections only
	 */
	public fDriverFactory(String aUsername, String aPassword, ReleaseIdentifiers lowestSupportedRelease, Set<fCustomHTTPRequestHeader> extraHeaders)
	{
		myUsername = aUsername;
		// An empty password becomes null, so checkAuthenticationMode picks NONE rather than SASL.
		// For example, "" gives null and then NONE.
		myPassword = aPassword != null ? (aPassword.length() == 0 ? null : aPassword) : null;
		this.lowestSupportedRelease = lowestSupportedRelease != null ? lowestSupportedRelease : ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE;
		this.extraHeaders = extraHeaders;
	}

	/**
	 * <p>
	 * Constructs a new instance of {@link fDriverFactory}. Guest Connection no supplied username and password
	 * </p>
	 *
	 * @param lowestSupportedRelease	the lowest support release for the ConnectHeader
	 * @param extraHeaders our extra HTTPS headers if any
	 *
	 */
	public fDriverFactory(ReleaseIdentifiers lowestSupportedRelease, Set<fCustomHTTPRequestHeader> extraHeaders)
	{
		this(null, null, lowestSupportedRelease, extraHeaders);
	}

	/**
	 * Created on first use. All SSL setters and every nsps and nhps driver share this one
	 * instance.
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
	 * Configures the SSL certificate configuration for the connection.
	 *
	 * @param sslConfig The SSL certificate configuration details.
	 */
	public void configureSSL(fSslCertificateConfiguration sslConfig)
	{
		// When SSL is not configured nothing is set, and drivers get default attributes.
		if (sslConfig.isSSLConfigured())
		{
			setTrustStore(sslConfig.getTrustStorePath(), sslConfig.getTrustStorePassword());
			setKeyStore(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePassword(), sslConfig.getCertificateAlias());
			setEnabledCiphers(sslConfig.getEnabledCiphers());
			setSSLProtocol(sslConfig.getSslProtocol());
		}
	}

	private void setTrustStore(String aTrustStore, String aTrustStorePass)
	{
		// The system properties are used only when no store path is given. An explicit path with a
		// null password keeps the null password.
		if (aTrustStore == null)
		{
			aTrustStore = fSystemConfiguration.getProperty("javax.net.ssl.trustStore");
			if (aTrustStorePass == null)
			{
				aTrustStorePass = fSystemConfiguration.getProperty("javax.net.ssl.trustStorePassword");
			}
		}
		getSSLAttributes().setTrustStore(aTrustStore, aTrustStorePass);

	}

	private void setKeyStore(String aKeyStore, String aKeyStorePass, String certAlias)
	{
		// Same fallback rule as the trust store.
		if (aKeyStore == null)
		{
			aKeyStore = fSystemConfiguration.getProperty("javax.net.ssl.keyStore");
			if (aKeyStorePass == null)
			{
				aKeyStorePass = fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword");
			}
		}
		// With no alias given, the process-wide alias from fConnectionSettings is used.
		if(certAlias == null)
		{
			certAlias = fConnectionSettings.sCertificateAlias;
		}
		getSSLAttributes().setKeyStore(aKeyStore, aKeyStorePass, certAlias);
	}

	private void setSSLProtocol(String sslProtocol)
	{
		getSSLAttributes().setSSLProtocol(sslProtocol);
	}

	private void setEnabledCiphers(String[] enabledCiphers)
	{
		getSSLAttributes().setEnabledCiphers(enabledCiphers);
	}

	/**
	 * <p>
	 * Adds a fConnectionDetails entry to the list.
	 * </p>
	 *
	 * @param aConnectionString a connection string to use
	 * @throws fException Exception value if an error occurs.
	 */
	public void addConnection(String aConnectionString) throws fException
	{
		try
		{
			myConnectionList.add(new fConnectionDetails(aConnectionString));
		}
		catch (Exception e)
		{
			// Only the message of the parse failure is carried into the fException.
			throw new fException(e.getMessage());
		}
	}
	
	/**
	 * <p>
	 * Add a fConnectionDetails entry on to the end of the list.
	 * </p>
	 * 
	 * @param aDetails Details of the connection to be added
	 */
	public void addConnection(fConnectionDetails aDetails)
	{
		myConnectionList.add(aDetails);
	}

	/**
	 * <p>
	 * If more than one fConnectionDetails entry is set, remove the first from the list and append it to the end.
	 * </p>
	 *
	 * @return true if the rotate happened
	 */
	public boolean rotateConnectionList()
	{
		// Locks the list so the move is one step. For example, [A,B,C] becomes [B,C,A]. With zero
		// or one entry nothing moves and false is returned.
		synchronized(myConnectionList)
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
	 * <p>
	 * Returns a {@link java.util.List} of fConnectionDetails.
	 * </p>
	 *
	 * @return a List of {@link fConnectionDetails}s
	 */
	public List<fConnectionDetails> getConnectionList()
	{
		// This is a read-only view of the live list, so later rotations and replacements show
		// through it.
		return Collections.unmodifiableList(myConnectionList);
	}

	/**
	 * <p>
	 * Clear the existing {@link fConnectionDetails}s and set the connection list
	 * </p>
	 * 
	 * @param aConnections List of {@link fConnectionDetails} to replace the current connections.
	 */
	public void clearAndSetConnectionList(Collection<fConnectionDetails> aConnections)
	{
		myConnectionList.clear();
		// The iteration order of aConnections becomes the order in which entries are tried.
		myConnectionList.addAll(aConnections);
	}

	/**
	 * <p>
	 * Attempts a connection, returns a fDriver connected to the server.
	 * </p>
	 *
	 * @param admin if the connection should be an admin connection
	 * @return fDriver the driver connected to the server.
	 * @throws fException if we fail to connect
	 */
	public fDriver connect(boolean admin) throws fException
	{
		// Null means every entry failed without an authentication or SSL error. Those two errors
		// propagate out of doConnect instead.
		fDriver driver = doConnect(admin);
		if (driver == null)
			throw new fException("Retry count=1 exceeded attempting to connect to host - " + myConnectionList);
		else
		{
			if (fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("Connected to remote server, we have a driver...");
			}
		}

		return driver;
	}

	private fDriver doConnect(boolean admin) throws fException
	{
		fDriver driver = null;

		// Each entry is tried once per call, in list order, and the loop stops at the first
		// driver.
		for (int i = 0; i < myConnectionList.size(); i++)
		{
			fConnectionDetails connectionDetails = myConnectionList.elementAt(i);

			// For an nhps entry behind a proxy, a plain nsps socket through the proxy is tried
			// first. The normal nhps attempt below is the fallback.
			if (connectionDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps && connectionDetails.useConnect()
				&& fJDKHelper.getHTTPFactory() != null)
			{
				fHTTPSettingsFactory httpConnections = fJDKHelper.getHTTPFactory();
				URL uri = null;
				try
				{
					uri = new URL("https://" + connectionDetails.getHost() + ":" + connectionDetails.getPort());

					fProxyInfo proxyDetails = httpConnections.getProxyInfo(uri);
					if (proxyDetails != null)
					{
						Socket socket = fJDKHelper.getProxySocket(proxyDetails, uri);
						if (socket != null)
						{
							// A timeout of 0 means reads on the tunnelled socket never time out.
							// The driver sets its own timeouts in attemptConnection.
							socket.setSoTimeout(0);
						}
						// The empty file argument is used because the nsps driver takes no path.
						driver = attemptConnection(new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, connectionDetails.getHost(), connectionDetails.getPort(), ""), myPassword, socket, admin);
						if (driver == null)
						{
							// A failed attempt returns null without taking over the socket, so it
							// is closed here.
							if (socket != null)
							{
								socket.close();
							}
						}
						else
						{
							fConstants.logger.log("Connection: Direct connect to server via proxy successful");
							break;
						}
					}
				}
				catch (Exception e2)
				{
					// We dont really need to log this, the hope is that the
					// connection will
					// work regardless.
				}
			}

			// This is reached when no proxy applies or the proxied attempt failed. Any exception
			// from the proxied attempt, including authentication errors, was swallowed above.
			driver = attemptConnection(connectionDetails, myPassword, null, admin);
			if (driver != null)
				break;
		}
		return driver;
	}

	/**
	 * Returns null for I/O and other failures so the caller moves to the next entry.
	 * Authentication and SSL failures are thrown instead.
	 */
	private fDriver attemptConnection(fConnectionDetails connectionDetails, String password, Socket socket, boolean admin) throws fException
	{
		fConstants.logger.info("Attempting connection to " + connectionDetails.toString());
		fDriver d = null;
		try
		{
			List<ReleaseIdentifier> supportedReleases;
			if (admin)
			{
				List<ReleaseIdentifiers> releases = ReleaseIdentifiers.getAdminClientSupportedReleases();
				// Keeps only releases at or above lowestSupportedRelease. For admin connections an
				// empty result is not rejected.
				supportedReleases = releases.stream().filter(r -> r.isReleaseGreatThanEqualTo(lowestSupportedRelease)).map(ReleaseIdentifiers::getReleaseIdentifier).collect(Collectors.toList());
			}
			else
			{
				List<ReleaseIdentifiers> releases = ReleaseIdentifiers.getClientSupportedReleases();
				supportedReleases = releases.stream().filter(r -> r.isReleaseGreatThanEqualTo(lowestSupportedRelease)).map(ReleaseIdentifiers::getReleaseIdentifier).collect(Collectors.toList());
				// This RuntimeException is caught by the handler below, logged as a warning, and
				// the attempt returns null.
				if (supportedReleases.isEmpty())
				{
					// No supported client release is at or above the lowest supported release
					throw new RuntimeException("Illegal client supported release, cannot continue in this state");
				}
			}
			// A non-null password announces SASL, and null announces NONE.
			ConnectHeader connectHeader = new ConnectHeader(checkAuthenticationMode(password),
					supportedReleases, admin ? ConnectionMode.NATIVE_ADMIN : ConnectionMode.NATIVE_CLIENT,
					new HeaderMap());
			ClientLoginContextNegotiator context = new ClientLoginContextNegotiator(connectHeader, myUsername,
					password, myPrincipals);
			// A driver type not listed here leaves d null, and no driver is opened.
			switch (connectionDetails.getDriverType())
			{
				case rdma:
					d = new fRDMADriver(connectionDetails.getHost(), connectionDetails.getPort(), context);
					break;
				case shm:
					d = new fSHMDriver(connectionDetails.getFile(), context);
					break;
				case nsp:
					d = new fSocketDriver(connectionDetails.getHost(), connectionDetails.getPort(), context);
					break;
				case nsps:
					if (socket == null)
					{
						d = new fSSLSocketDriver(connectionDetails.getHost(), connectionDetails.getPort(), context,
							getSSLAttributes());
					}
					else
					{
						d = new fSSLSocketDriver(connectionDetails.getHost(), connectionDetails.getPort(), context, socket,
							getSSLAttributes());
					}
					break;
				case nhps:
					// The factory becomes the JVM-wide default for every HttpsURLConnection. The
					// guard flag is per instance, so each fDriverFactory may install it once.
					if(!(fConnectionSettings.sCertificateAlias == null || fConnectionSettings.sCertificateAlias.length() == 0) && !customSocketFactorySet)
					{
						customSocketFactorySet = true;
						SSLSocketFactory factory = new fSSLSocketFactory();
						HttpsURLConnection.setDefaultSSLSocketFactory(factory);
					}
					d = new fURLDriver(connectionDetails.getHost(), connectionDetails.getPort(), connectionDetails.getFile(), context, getSSLAttributes(), extraHeaders );
					break;
				case nhp:
					// Plain HTTP, so no SSL attributes are passed.
					d = new fURLDriver(connectionDetails.getHost(), connectionDetails.getPort(), connectionDetails.getFile(), context, null, extraHeaders );
					break;
			}

			if (d != null)
			{
				// The connect timeout covers only open and authenticate.
				d.setTimeout(fConnectionSettings.getSocketConnectTimeout());
				d.open();
				d.authenticate();
				d.setTimeout(0); // 0 = blocking socket
			}
		}
		catch (Exception e)
		{
			// If things went wrong we ensure that the client returns to previous state
			if(d != null)
			{
				// Close errors are ignored so the original exception decides the outcome.
				try {d.close();} catch (Exception ex) {}
			}
			// Reason 1 retries the same entry and socket once without the password, so the header
			// announces NONE.
			if (fAuthenticationException.isReason(e, 1))
			{
				return attemptConnection(connectionDetails, null, socket, admin);
			}
			if (e instanceof fAuthenticationException)
			{
				throw (fAuthenticationException) e;
			}
			// An authentication failure anywhere in the cause chain is rethrown, and it ends the
			// whole connect loop.
			Throwable ee = e;
			while (ee != null)
			{
				if (ee instanceof fAuthenticationException)
				{
					throw new fAuthenticationException(e);
				}
				ee = ee.getCause();
			}
			// Only the exception and its direct cause are checked for SSLException.
			if (e instanceof SSLException || (e.getCause() != null && e.getCause() instanceof SSLException))
			{
				throw new fException("SSL exception received when connecting to - " + myConnectionList + " (check cause for underlying exception)", e);
			}
			// account for IO Exception wrapped in an fException
			else if (e instanceof IOException || (e instanceof fException && e.getCause() instanceof IOException))
			{
				fConstants.logger.error(e);
			}
			else
			{
				// Log the exception to help with diagnosing unchecked/unexpected errors.
				fConstants.logger.warn(e);
			}
			return null;
		}
		// Set whenever no exception occurred, including when d is null for an unlisted driver
		// type.
		lastConnectedDetails  = connectionDetails;
		return d;
	}

	/**
	 * Get the username of the login context
	 * @return String The username
	 */
	public String getUserName()
	{
		return myUsername;
	}

	/**
	 * Set the principal names to be used during login handshake
	 * @param aValue the principal names to use during handshake.
	 */
	public void setPrincipals(String[] aValue)
	{
		myPrincipals = aValue;
	}

	public String toString()
	{
		return myConnectionList.toString();
	}

	/**
	 * Example: "secret" gives SASL and null gives NONE. Empty strings never reach here from the
	 * constructor.
	 */
	public static AuthenticationMode checkAuthenticationMode(String aPassword)
	{
		if (aPassword != null)
			return AuthenticationMode.SASL;

		return AuthenticationMode.NONE;
	}
	
	public fConnectionDetails getLastConnectedDetails()
	{
		return lastConnectedDetails;
	}
}
