/*
 * Declares what a client session needs from its connection layer: access to per-session managers,
 * initialise and close, reconnect handlers, values supplied by the server, connection status and
 * transaction IDs. nConnectionManagerBuilder returns this type. It builds the multi-connection
 * implementation when the session attributes report a horizontal scalability session, and the
 * single-connection one otherwise. Many getters declare nSessionNotConnectedException, so callers
 * must be ready for them to fail while no connection exists.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.ReleaseDetails;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.List;

/**
 * Interface with all of the functionality that both single and multi-connection session implementations can be expected to provide.
 */
public interface ClientConnectionManager {
    /**
     * Each accessor hands out one of the per-session managers declared in this package, for
     * example nEventProcessor for writing events and nStoreManager for stores.
     */
    nExceptionListenerManager getExceptionListenerManager();
    nStoreManager getStoreManager();
    nRealmManager getRealmManager();
    nRedirectManager getRedirectManager();
    nConnectionStatisticsManager getConnectionStatisticsManager();
    nEventProcessor getEventProcessor();

    void close();

    /**
     * Besides the event handler initialiser, initialise takes a doNotLogin flag. Its checked
     * exceptions cover an unreachable realm, a session that is not connected and a security
     * failure, so every caller must handle all three.
     */
    void initialise(EventHandlerInitialiser eventHandlerInitialiser, boolean doNotLogin) throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException;

    boolean isInitialised();

    void addReconnectHandler(nReconnectHandler nReconnectHandler);

    void removeReconnectHandler(nReconnectHandler nReconnectHandler);

    void releaseRequests();

    void unblockThread(String s);

    long getServerProvidedSessionID();

    /**
     * Not every server-provided value is guarded. The session ID, maximum buffer size, URL list
     * and transaction TTL getters declare no checked exception, while the realm name, release and
     * protocol getters declare nSessionNotConnectedException.
     */
    String getServerProvidedRealmName() throws nSessionNotConnectedException;

    int getServerProvidedMaxBufferSize();

    ReleaseDetails getServerReleaseIdentifier() throws nSessionNotConnectedException;

    ReleaseDetails getConnectionProtocol() throws nSessionNotConnectedException;

    boolean isMaxBufferSizeClientCheck();

    void setHTTPURLParameters(String url);

    String getThirdPartyCookies() throws nSessionNotConnectedException;

    /**
     * Takes a peer of this same interface type, so an implementation of either kind must accept
     * the other as its argument.
     */
    void configureMultiplexManager(ClientConnectionManager otherManager);

    String getRemoteUrl() throws nSessionNotConnectedException;

    boolean isConnected();

    String getLocalHostAndPort() throws nSessionNotConnectedException;

    void setPrincipals(String[] principals);

    fSubject getSubjectFromConnection() throws nSessionNotConnectedException;

    String getServerProvidedURLList();

    void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException;

    List<fConnectionDetails> getSessionAttributesList();

    void registerExtensionCallback(nServerExtensionCallback callback);

    boolean isMemberOfCluster();

    nDurableHelper getDurableManagerHelper();

    nChannelIteratorManager getChannelIteratorManager();

    boolean isPaused();

    long getServerProvidedTransactionTTL();

    /**
     * Hands back a long transaction ID for the given channel, alongside the server-provided
     * transaction TTL above.
     */
    long allocateTransactionID(nAbstractChannel nAbstractChannel);

    String getClientAllocatedSessionID();

    String getSessionInfo();

    SessionAttributes getAttributes();

    void resetConnection();

    String getClientID() throws nSessionNotConnectedException;
}
