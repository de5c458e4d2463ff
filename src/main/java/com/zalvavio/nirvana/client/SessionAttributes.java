package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * The SessionAttributes class provides access to the configuration settings for 
 * the channel session.
 */
class SessionAttributes implements com.zalvavio.nirvana.base.clientimpl.SessionAttributes
{
	/**
	 * Nirvana connection details (host, port, protocol, etc.)
	 */
	private final List<List<fConnectionDetails>> connectionDetails;
	
	/**
	 * The enabled SSL cipher suites
	 */
	private final String enabledCiphers[];
	
	/**
	 * The key store path
	 */
	private final String keyStorePath;
	
	/**
	 * The password for the key store
	 */
	private final String keyStorePassword;
	
	/**
	 * The certificate alias
	 */
	private final String certificateAlias;
	
	/**
	 * The trust store path
	 */
	private final String trustStorePath;
	
	/**
	 * The password for the trust store
	 */
	private final String trustStorePassword;
	
	/** The protocol used by SSL */
	private final String sslProtocol;
	
	/**
	 * The session name identifier.  If no name is given, the name is
	 * generated based on whether this is a horizontally scalable
	 * session or not.
	 */
	private final String sessionNameIdentifier;
	
	/**
     * The time in milliseconds between successive reconnection attempts.
     */
	private final long reconnectInterval;
	
	/**
     * The number of initial connect attempts to the server before the attempt 
     * is defined as a failure.
     */
	private final long initialConnectionRetryCount;
	
	/**
	 * Flag indicating if this session should follow the cluster master.
	 */
	private final boolean isFollowTheMaster;
	
	/**
	 * Flag indicating if this session should disable reconnect or not.
	 */
	private final boolean isDisableReconnect;
	
	/**
	 * Flag indicating if a request should be made for an unthrottled connection
	 */
	private final boolean isRequestUnthrottledConnection;
	
	/**
	 * Flag indicating whether asynchronous event listeners are advised of store deletion.
	 */
	private final boolean isAdviseAsynchronousEventListenersOfStoreDelete;
	 
	/**
	 * Flag indicating whether the client reconnects immediately.
	 */
	private final boolean isReconnectImmediately;
	
	/**
	 * Flag indicating this is a horizontally scalable session
	 */
	private final boolean isHorizontalScalabilitySession;
	
	/**
     * Flag indicating whether session threads should be daemon threads.
     */
    private boolean isSessionThreadsDaemon;
    
    /**
     * Client Application Unique ID.
     */
    private String clientAppID ;
    
    /**
     * Lowest release details to connect to.
     */
    private final ReleaseIdentifiers lowestSupportedRelease ;
    
	SessionAttributes(nSessionAttributes sessionAttributes)
	{
		enabledCiphers = sessionAttributes.getEnabledCiphers();
		keyStorePath = sessionAttributes.getKeyStorePath();
		keyStorePassword = sessionAttributes.getKeyStorePass();
		certificateAlias = sessionAttributes.getKeyStoreCert();
		trustStorePath =sessionAttributes.getTrustStorePath();
		trustStorePassword = sessionAttributes.getTrustStorePass();
		sslProtocol = sessionAttributes.getSSLProtocol();		
		reconnectInterval = sessionAttributes.getReconnectInterval();
		initialConnectionRetryCount = sessionAttributes.getInitialConnectionRetryCount();
		isFollowTheMaster = sessionAttributes.isFollowTheMaster();
		isDisableReconnect = sessionAttributes.isDisableReconnect();
		isRequestUnthrottledConnection = sessionAttributes.isRequestUnthrottledConnection();
		isSessionThreadsDaemon = sessionAttributes.isSessionThreadsDaemon();
		isAdviseAsynchronousEventListenersOfStoreDelete=sessionAttributes.isAdviseAsynchronousEventListenersOfStoreDelete();
		isReconnectImmediately = sessionAttributes.getReconnectImmediately();
		
		connectionDetails = new ArrayList<List<fConnectionDetails>>();
		fillConnectionDetails(sessionAttributes.getConnections());
		
		// Horizontal scalability is taken to mean more than one group of connections.
		isHorizontalScalabilitySession = connectionDetails.size() > 1;
		
		String name = sessionAttributes.getName();
		// A blank or whitespace-only name is replaced by a default that reflects the session kind.
		if(name == null || name.trim().isEmpty()) {
			if(isHorizontalScalabilitySession) {
				name = "UM Horizontal Scalability Session";
			}
			else {
				name = "UM Session";
			}
		} 
		sessionNameIdentifier=name;
		clientAppID = nSessionFactory.getSAGAppID();
		lowestSupportedRelease = sessionAttributes.getLowestSupportedRelease();
	}
	
	/** Copies each list of connection details into this session's connection details. */
    private void fillConnectionDetails(final List<List<fConnectionDetails>> connectionLists) {
        for (final List<fConnectionDetails> connections : connectionLists) {
            // Each inner list is copied, so later changes to the caller's lists do not reach this
            // session.
            connectionDetails.add(new ArrayList<fConnectionDetails>(connections));
        }
    }

	/** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getConnectionDetails() */
    @Override
    public List<List<fConnectionDetails>> getConnectionDetails() {
        // Returns the live list, not a copy.
        return connectionDetails;
    }

	/** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#isSSLConfigured() */
    @Override
    public boolean isSSLConfigured() {
        // Any one SSL setting that is not null counts as configured; an empty string still counts.
        return getTrustStorePath() != null || 
               getTrustStorePassword() != null || 
               getKeyStorePath() != null || 
               getKeyStorePassword() != null || 
               getCertificateAlias() != null ||
               getEnabledCiphers() != null ||
               getSslProtocol() != null;
    }
	
    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getEnabledCiphers() */
    @Override
    public String[] getEnabledCiphers() {
        return this.enabledCiphers;
    }

    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getKeyStorePath() */ 
    @Override
    public String getKeyStorePath() {
        return keyStorePath;
    }
    
    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getKeyStorePassword() */
    @Override
    public String getKeyStorePassword() {
        return keyStorePassword;
    }
    
    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getCertificateAlias() */
    @Override
    public String getCertificateAlias() {
        return certificateAlias;
    }
    
    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getTrustStorePath() */
    @Override
    public String getTrustStorePath() {
        return trustStorePath;
    }
    
    /** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getTrustStorePassword() */
    @Override
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

	/** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getSslProtocol() */
    @Override
	public String getSslProtocol() {
		return this.sslProtocol;
	}

    @Override
	public String getSessionName() {
		return sessionNameIdentifier;
	}
	
	@Override
	public long getReconnectInterval() {
		return reconnectInterval;
	}
	
	/** @see com.zalvavio.nirvana.base.clientimpl.SessionAttributes#getInitialConnectionRetryCount() */
    @Override
	public long getInitialConnectionRetryCount() {
		return initialConnectionRetryCount;
	}
	
	@Override
    public boolean isHorizontalScalabilitySession() {
	    return isHorizontalScalabilitySession;
	}
	
	@Override
	public boolean isFollowTheMaster() {
		return isFollowTheMaster;
	}
	
	@Override
	public boolean isDisableReconnect() {
		return isDisableReconnect;
	}
	
	@Override
	public boolean isRequestUnthrottledConnection() {
		return isRequestUnthrottledConnection;
	}
	
	@Override
	public boolean isSessionThreadsDaemon() {
		return isSessionThreadsDaemon;
	}
	
	@Override
	public void isSessionThreadsDaemon(boolean isDaemon) {
		isSessionThreadsDaemon = isDaemon;
	}
	
	@Override
	public boolean isAdviseAsynchronousEventListenersOfStoreDelete() {
	    return isAdviseAsynchronousEventListenersOfStoreDelete;
	}
	
	@Override
	public boolean isReconnectImmediately() {
	    return isReconnectImmediately;
	}
	
	@Override
	public String toString()
	{
		return "nSessionAttributes:conns=" + connectionDetails.size() + "/" + connectionDetails +
                (lowestSupportedRelease != null ? (",lowestSupportedRelease=" + lowestSupportedRelease) : "");
	}

	@Override
	public String getClientAppID() {
		return clientAppID;
	}

    @Override
    public ReleaseIdentifiers getLowestSupportedRelease() {
        return lowestSupportedRelease;
    } 
}
