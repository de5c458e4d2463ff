/*
 * Holds one connection's copy of a session's settings. The constructor reads the settings from
 * another session-attributes object, but keeps only the connection-details list at the given
 * index, so the copy describes a single connection rather than the whole group. Getters return the
 * stored values unchanged. The exceptions are the horizontal-scalability flag, which is fixed, and
 * the SSL check, which is derived from the seven SSL fields. The daemon-thread flag is the only
 * value that can change after construction.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * Session Attribute holding class
 */
class SessionAttributes implements com.zalvavio.nirvana.base.clientimpl.SessionAttributes
{
	/**
	 * After construction the outer list holds exactly one element, which is the inner list taken
	 * from the source at connectionIndex.
	 */
	private final List<List<fConnectionDetails>> connectionDetails;
	private final String[] enabledCiphers;
	private final String keyStorePath;
	private final String keyStorePassword;
	private final String certificateAlias;
	private final String trustStorePath;
	private final String trustStorePassword;
	private final String sslProtocol;
	private final  String sessionNameIdentifier;
	private final long reconnectInterval;
	private final long initialConnectionRetryCount;
	private final boolean isFollowTheMaster;
	private final String clientAppID;
	private final boolean isDisableReconnect;
	private final boolean isRequestUnthrottledConnection;
	/**
	 * This is the only non-final field; the boolean setter overload below changes it.
	 */
	private boolean isSessionThreadsDaemon;
	private final boolean isAdviseAsynchronousEventListenersOfStoreDelete;
	private final boolean isReconnectImmediately;
	private final ReleaseIdentifiers lowestSupportedRelease;
	
	/**
	 * Copies the provided attributes, keeping only the connection details at the given index.
	 * 
	 * @param attributes The attributes to copy
	 * @param connectionIndex The index of the connection details to keep
	 */
	public SessionAttributes(com.zalvavio.nirvana.base.clientimpl.SessionAttributes attributes, int connectionIndex)
	{
		enabledCiphers = attributes.getEnabledCiphers();
		keyStorePath = attributes.getKeyStorePath();
		keyStorePassword = attributes.getKeyStorePassword();
		certificateAlias = attributes.getCertificateAlias();
		trustStorePath = attributes.getTrustStorePath();
		trustStorePassword = attributes.getTrustStorePassword();
		sslProtocol = attributes.getSslProtocol();
		sessionNameIdentifier = attributes.getSessionName();
		reconnectInterval = attributes.getReconnectInterval();
		initialConnectionRetryCount = attributes.getInitialConnectionRetryCount();
		isFollowTheMaster = attributes.isFollowTheMaster();
		isDisableReconnect = attributes.isDisableReconnect();
		isRequestUnthrottledConnection = attributes.isRequestUnthrottledConnection();
		isSessionThreadsDaemon = attributes.isSessionThreadsDaemon();
		isAdviseAsynchronousEventListenersOfStoreDelete = attributes.isAdviseAsynchronousEventListenersOfStoreDelete();
		isReconnectImmediately = attributes.isReconnectImmediately();
		// A new outer list is built here instead of reusing the source's, so the source's other
		// connection lists are not carried over.
		connectionDetails = new ArrayList<List<fConnectionDetails>>();
		// List.get throws IndexOutOfBoundsException when connectionIndex is negative or not less
		// than the source list's size. For example, index 2 on a three-list source keeps only the
		// third inner list.
		connectionDetails.add(attributes.getConnectionDetails().get(connectionIndex));
		clientAppID = attributes.getClientAppID();
		lowestSupportedRelease = attributes.getLowestSupportedRelease();
	}
	
	@Override
 	public List<List<fConnectionDetails>> getConnectionDetails()
	{
		return connectionDetails;
	}
	
	@Override
	public boolean isSSLConfigured()
	{
		// Returns true as soon as any one of the seven SSL values is non-null, for example a
		// protocol set with no stores. Only null is tested, so an empty cipher array still counts
		// as configured; all seven null gives false.
		return getTrustStorePath() != null || getTrustStorePassword() != null || getKeyStorePath() != null
				|| getKeyStorePassword() != null || getCertificateAlias() != null || getEnabledCiphers() != null
				|| getSslProtocol() != null;
	}
	
	@Override
	public String[] getEnabledCiphers()
	{
		return enabledCiphers;
	}
	
	@Override
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	@Override
	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}
	
	@Override
	public String getCertificateAlias()
	{
		return certificateAlias;
	}

	@Override
	public String getTrustStorePath()
	{
		return trustStorePath;
	}

	@Override
	public String getTrustStorePassword()
	{
		return trustStorePassword;
	}

	@Override
	public String getSslProtocol()
	{
		return sslProtocol;
	}

	@Override
	public String getSessionName()
	{
		return sessionNameIdentifier;
	}

	@Override
	public long getReconnectInterval()
	{
		return reconnectInterval;
	}

	@Override
	public long getInitialConnectionRetryCount()
	{
		return initialConnectionRetryCount;
	}
	
	@Override
	public boolean isHorizontalScalabilitySession()
	{
		// This is always false whatever the source reported; the source's value is never read.
		return false;
	}

	@Override
	public String getClientAppID()
	{
		return clientAppID;
	}

	@Override
	public boolean isFollowTheMaster()
	{
		return isFollowTheMaster;
	}

	@Override
	public boolean isDisableReconnect()
	{
		return isDisableReconnect;
	}

	@Override
	public boolean isRequestUnthrottledConnection()
	{
		return isRequestUnthrottledConnection;
	}

	@Override
	public boolean isSessionThreadsDaemon()
	{
		return isSessionThreadsDaemon;
	}

	/**
	 * This overload reuses the getter's name as a setter and changes only this copy, not the
	 * source attributes object.
	 */
	@Override
	public void isSessionThreadsDaemon(boolean isSessionThreadsDaemon)
	{
		this.isSessionThreadsDaemon = isSessionThreadsDaemon;
	}

	@Override
	public boolean isAdviseAsynchronousEventListenersOfStoreDelete()
	{
		return isAdviseAsynchronousEventListenersOfStoreDelete;
	}

	@Override
	public boolean isReconnectImmediately()
	{
		return isReconnectImmediately;
	}

	@Override
	public ReleaseIdentifiers getLowestSupportedRelease()
	{
		return lowestSupportedRelease;
	}

	@Override
	public String toString()
	{
		// The count is 1 after construction, and the release part is appended only when the
		// release is non-null.
		return "nSessionAttributes:conns=" + connectionDetails.size() + "/" + connectionDetails + (lowestSupportedRelease != null?",lowestSupportedRelease=" +lowestSupportedRelease:"");
	}
	
}
