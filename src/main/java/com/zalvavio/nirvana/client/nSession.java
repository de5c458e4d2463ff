package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.system.memory.Constants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.CommonStaticMethods;
import com.zalvavio.nirvana.base.clientimpl.nConnectionManagerBuilder;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nCancelRequests;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nHasQuorum;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nThreadManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * nSessions are used to communicate with Nirvana servers.
 * <p>
 * Invoking pause() will stop the nSession from further processing and can
 * also force the nSession to cancel any requests that have been blocked on the
 * nSession. resume() can be used to resume from a pause() call.
 */
public class nSession
{
    /**
     * Passed as the source name on trace log entries.
     */
    private final static String CLASS_NAME = nSession.class.getSimpleName();
    /**
     * This counter is shared by every session in the class's static scope, so the first session
     * gets id "1".
     */
    private static final AtomicInteger sClientSideID = new AtomicInteger(0);
    private final String myUsername;
    private final String myPassword;
    private final nSessionAttributes myAttributes;
    /**
     * Written only inside the synchronized pause and resume methods.
     */
    private boolean isPaused;
    protected final String myUniqueClientAllocatedID;
    /**
     * This flag is only ever set, never cleared, so a session that has started closing stays
     * closed.
     */
    private final AtomicBoolean isClosing = new AtomicBoolean(false);
    private final nThreadManager myThreadManager;
    protected final nEventProcessor myEventProcessor;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final nConnectionStatisticsManager myConnectionStatisticsManager;
    protected final com.zalvavio.nirvana.base.clientimpl.nStoreManager myStoreManager;
    private final nRealmManager myRealmManager;
    final nRedirectManager myRedirectionManager;
    protected final com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager myConnectionManager;
    private final nDurableHelper myDurableHelper;

    /**
     * Creates a new nSession.
     * 
     * @param attributes
     *            The session attributes.
     * @param username
     *            The username.
     * @param password
     *            The password.
     * @throws nIllegalArgumentException
     */
    private nSession(nSessionAttributes attributes, String username, String password)
        throws nIllegalArgumentException
    {
        // Checked first because every later step reads attributes.
        if (attributes == null)
        {
            throw new nIllegalArgumentException("Provided nSessionAttributes was null");
        } 
        // getConnections() is a list of connection lists; a wrong element type in an inner list
        // fails only with ClassCastException at conn.
        for (int j = 0; j < attributes.getConnections().size(); j++)
        {
            for (fConnectionDetails conn : attributes.getConnections().get(j))
            {
                // Any shm entry in any list makes the whole session fail where
                // Constants.sMappingSupported is false.
                if (conn.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm)
                {
                    if (!Constants.sMappingSupported)
                    {
                        throw new nIllegalArgumentException(
                                                            "SHM protocol is not supported on current platform");
                    } 
                } 
            } 
        } 
        // isAdminApiSession is an overridable call made from the constructor, before subclass
        // fields are set, so overrides must not depend on subclass state. Admin sessions accept a
        // single connection list only.
        if (isAdminApiSession())
        {
            if (attributes.getConnections().size() > 1)
            {
                throw new nIllegalArgumentException(
                    "Provided nSessionAttributes is configured for horizontal scalabilty, this is illegal when we are a admin sesison");
            } 
        } 
        myAttributes = attributes;
        myUsername = username;
        myPassword = password;
        this.myUniqueClientAllocatedID = Long.toString(sClientSideID
            .incrementAndGet());
        nConstants.logger
            .warn("Session " + this.myUniqueClientAllocatedID + " has been created with URL list: " + myAttributes);
        myThreadManager = new nThreadManager(myUniqueClientAllocatedID);
        myDurableHelper = new nDurableHelper();
        
        // The builder receives this before construction finishes. The manager fields below are
        // read back from it, so they can only be set after it is built.
        myConnectionManager = new nConnectionManagerBuilder()
            .setUniqueClientAllocatedID(this.myUniqueClientAllocatedID)
            .setSession(this)
            .setSessionAttributes(new SessionAttributes(myAttributes))
            .setThreadManager(myThreadManager)
            .setQueueReaderManagerHelper(new nQueueReaderManagerHelper())
            .setChannelIteratorHelper(new nChannelIteratorHelper())
            .setRedirectManagerHelper(new nRedirectManagerHelper())
            .setStoreManagerHelper(new nStoreManagerHelper())
            .setDurableManagerHelper(myDurableHelper)
            .setUsername(myUsername)
            .setPassword(myPassword)
            .setAdminApiSession(isAdminApiSession())
            .setExtraHttpHeaders(myAttributes.getCustomHTTPHeadersRef())
            .setHTTPURLParameter(myAttributes.getHTTPURLParameter())
            .createConnectionManager();
        
        // These managers belong to the connection manager, and the session only keeps references
        // to them.
        myExceptionListenerManager = myConnectionManager.getExceptionListenerManager();
        myStoreManager = myConnectionManager.getStoreManager();
        myRealmManager = myConnectionManager.getRealmManager();
        myRedirectionManager = myConnectionManager.getRedirectManager();
        myConnectionStatisticsManager = myConnectionManager
            .getConnectionStatisticsManager();
        myEventProcessor = myConnectionManager.getEventProcessor();
        nConstants.logger
            .warn("Session " + this.myUniqueClientAllocatedID + " has been created with URL list: " + myAttributes);
    }

    protected nSession(nSessionAttributes attributes)
        throws nIllegalArgumentException
    {
        // Uses the environment username, no password and no reconnect handler.
        this(attributes, null, fEnvironment.getUsername(), null);
    }

    protected nSession(nSession original, String username, String password)
        throws nIllegalArgumentException
    {
        // A null original gives null attributes, which the delegated constructor rejects before
        // original is dereferenced on the next line.
        this(original != null ? original.myAttributes : null, username, password);
        // Attributes come from original and credentials from the arguments. The new connection
        // manager is then configured with original's connection manager.
        myConnectionManager.configureMultiplexManager(original.myConnectionManager);
    }

    protected nSession(nSessionAttributes attributes,
                       nReconnectHandler handler) throws nIllegalArgumentException
    {
        this(attributes,
            handler,
            fEnvironment.getUsername(),
            null);
        // Java requires delegation first, so when this check runs the session has already been
        // built and handler has already been passed to addReconnectHandler.
        if (handler == null)
        {
            throw new nIllegalArgumentException("nReconnectHandler was null");
        } 
    }

    protected nSession(nSessionAttributes attributes,
                       nReconnectHandler handler,
                       String username, String password)
        throws nIllegalArgumentException
    {
        this(attributes, username, password);
        myConnectionManager
            .addReconnectHandler(handler);
    }

    /**
     * Initialise the session to allow connections to be established with the
     * server
     * 
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionAlreadyInitialisedException
     */
    public void init() throws nRealmUnreachableException, 
                              nSecurityException,
                              nSessionNotConnectedException,
                              nSessionAlreadyInitialisedException
    {

        // A second init fails rather than reconnecting.
        if (myConnectionManager.isInitialised())
        {
            throw new nSessionAlreadyInitialisedException(
                                                          "Session already initialised");
        } 
        // The thread manager is initialised before the connection manager that was built with it.
        myThreadManager.initialise();

        // Whether session threads are daemon threads comes from the attributes.
        myConnectionManager.initialise(getEventHandlerInitialser(),myAttributes.isSessionThreadsDaemon());
    }

    /**
     * Allow the thread pool size to be set.
     * 
     * @param size
     *            The size of the thread pool to allocate.
     * @see nSession#enableThreading()
     */
    public void setThreadPoolSize(int size)
    {
        myThreadManager.setThreadPoolSize(size);
    }

    /**
     * Retrieves the current size of the session thread pool.
     * 
     * @return The size of the session thread pool.
     */
    public int getThreadPoolSize()
    {
        return myThreadManager.getThreadPoolSize();
    }

    /**
     * Enables the session thread pool.
     * <p>
     * This method is the same as calling enableThreading(true).
     */
    @Deprecated
    public synchronized void enableThreading()
    {
        myThreadManager.enableThreading();

    }

    /**
     * Enables the session thread pool. Disabling is not supported, false only
     * logs a warning.
     * 
     * @param enable
     */
    @Deprecated
    public synchronized void enableThreading(boolean enable)
    {
        if (!enable)
        {
            nConstants.logger.warn("Will not disable threading for session "
                                       + this.myUniqueClientAllocatedID
                                       + ", disabling internal thread pools is not supported.");
            return;
        } 
        myThreadManager.enableThreading();
    }

    /**
     * Use to allocate callback threads for message consumption.
     * 
     * @param size
     *            the size of the thread pool.
     */
    public synchronized void enableThreading(int size)
    {
        // The size is set before threading is enabled.
        myThreadManager.setThreadPoolSize(size);
        myThreadManager.enableThreading();
    }

    /**
     * This method allows a particular Events Handler thread in the session to
     * be interrupted.
     * 
     * @param threadName
     *            the thread name
     */
    public void unblockThread(String threadName)
    {
        myConnectionManager.unblockThread(threadName);
    }

    /**
     * Pauses the session.
     * <p>
     * If requested, outstanding requests are cancelled on the server and
     * released locally.
     * 
     * @param cancelRequests
     */
    public synchronized void pause(boolean cancelRequests)
    {
        nConstants.logger.warn("Pausing nSession");
        // The flag is set first and stays set even if cancelling fails below.
        isPaused = true;
        if (cancelRequests)
        {
            try
            {
                nCancelRequests cancel = new nCancelRequests();
                // Sent with synchronous set to false, then the locally blocked requests are
                // released.
                cancel.setSynchronous(false);
                myEventProcessor.writeEvent(cancel);
                myConnectionManager.releaseRequests();
            } catch (Exception ex)
            {
                // Failures are only logged, and pause itself never throws.
                nConstants.logger.error("Failed to process session pause request due to: "+ex.getMessage(),ex);
            }
            
        } 
    }

    /**
     * Resume from a pause call
     */
    public synchronized void resume()
    {
        nConstants.logger.warn("Resuming nSession");
        isPaused = false;
    }

    /**
     * Test to see if the session is paused
     * 
     * @return true if the session is paused
     */
    public boolean isPaused()
    {
        return isPaused;
    }

    /**
     * Checks whether a connection is open
     * <p>
     * This method queries the local side of the connection so may return true
     * if the remote side has disconnected.
     * 
     * @return true if a connection exists and the session is not closing
     */
    public boolean isConnected()
    {
        // Reports false as soon as close has begun, even while the connection manager still
        // reports a connection.
        return (myConnectionManager.isConnected() && !isClosing.get());
    }

    /**
     * 
     * @return true if the session has been initialised
     */
    public boolean isInitialised()
    {
        return myConnectionManager.isInitialised();
    }


    /**
     * Retrieves the local host and port of the connection.
     * 
     * @return the local host and port
     * @throws nSessionNotConnectedException
     *             if the session is not connected
     */
    public String getId() throws nSessionNotConnectedException
    {
        if (isConnected())
        {
            return myConnectionManager.getLocalHostAndPort();
        } 
        throw new nSessionNotConnectedException(
                                                "The session is not currently connected");
    }

    /**
     * Retrieves the third party cookies of the connection.
     * 
     * @return The cookie.
     * @throws nSessionNotConnectedException
     */
    public String get3rdPartyCookie() throws nSessionNotConnectedException
    {
        // Unlike getId, there is no isConnected check here, so any not-connected signal comes from
        // the connection manager.
        return myConnectionManager.getThirdPartyCookies();
    }

    /**
     * Retrieves the remote id of the connection.
     * 
     * @return The id of the remote connection.
     * @throws nSessionNotConnectedException
     */
    public String getRemoteId() throws nSessionNotConnectedException
    {
        return myConnectionManager.getRemoteUrl();
    }

    /**
     * This method allows principals to be specified on an nSession
     * 
     * @param principals
     */
    public void setAdditionalPrincipals(String[] principals)
    {
        myConnectionManager.setPrincipals(principals);
    }

    /**
     * Retrieves the connection id of the session
     * 
     * @return The session id provided by the server
     */
    public long getSessionConnectionId()
    {
        return myConnectionManager.getServerProvidedSessionID();
    }

    /**
     * Register an asynchronous callback mechanism that will be notified when
     * events arrive on the clients internal Queue or Connection Queue.
     * 
     * @param listener
     * @throws nIllegalArgumentException
     */
    public void addConnectionQueueListener(nConnectionQueueListener listener)
        throws nIllegalArgumentException
    {
        // Listeners are only registered for write handler type 1
        if (nConstants.getWriteHandlerType() != 1)
        {
            return;
        } 
        // The null check is reached only for write handler type 1. Other types ignore any
        // listener, null included.
        if (listener == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a non null nConnectionQueueListener");
        } 
        myConnectionStatisticsManager
            .addInternalConnectionQueueConnectionListener(listener);
    }

    /**
     * Remove the callback notification mechanism on a clients internal Queue
     * 
     * @param listener
     * @throws nIllegalArgumentException
     */
    public void removeConnectionQueueListener(nConnectionQueueListener listener)
        throws nIllegalArgumentException
    {
        // Removal always validates, whatever the write handler type.
        if (listener == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a non null nConnectionQueueListener");
        } 
        myConnectionStatisticsManager
            .removeInternalConnectionQueueListener(listener);
    }

    /**
     * Retrieves an array of nSubject objects associated with this nSession
     * 
     * @see nSession#setAdditionalPrincipals(String[])
     * @throws nSessionNotConnectedException
     */
    public nSubject[] getSubject() throws nSessionNotConnectedException
    {
        if (isConnected())
        {
            fSubject connectionSubject = null;
            connectionSubject = myConnectionManager
                .getSubjectFromConnection();
            // The array is sized from the principal count, and the principals are copied in their
            // stored order.
            nSubject[] retVal = new nSubject[connectionSubject.getPrincipals()
                .size()];
            for (int i = 0; i < connectionSubject.getPrincipals().size(); i++)
            {
                retVal[i] = new nSubject(connectionSubject
                    .getPrincipals().elementAt(i));
            } 
            return retVal;
        } 
        throw new nSessionNotConnectedException(
                                                "The session is not currently connected");
    }

    /**
     * Retrieves an nSubject object associated with this nSession
     * 
     * @return non null nSubject object
     * @throws nSessionNotConnectedException
     *             if there is no subject on the connection.
     */
    public nSubject getSubjectObject() throws nSessionNotConnectedException
    {
        // Connection state is judged by whether a subject exists, not by isConnected, so this may
        // still answer while the session is closing.
        fSubject connectionSubject = myConnectionManager.getSubjectFromConnection();
        if (connectionSubject != null)
        {
            return new nSubject(connectionSubject);
        } 
        throw new nSessionNotConnectedException(
                                                "The session is not currently connected");
    }


    /**
     * Retrieve the total number of bytes written to the server
     * 
     * @return number of bytes written or -1 if not connected
     */
    public long getOutputByteCount()
    {
        try
        {
            // -1 is the shared not-connected value for all the counters below, so it cannot be a
            // real count.
            return myConnectionStatisticsManager.getOutputByteCount();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 
    }

    /**
     * Retrieves the total number of bytes received from the server
     * 
     * @return number of bytes read or -1 if not connected
     */
    public long getInputByteCount()
    {
        try
        {
            return myConnectionStatisticsManager.getInputByteCount();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 
    }

    /**
     * Retrieves the size of the clients internal queue.
     * 
     * @return The current size of the clients internal queue or -1 if not
     *         connected
     */
    public long getQueueSize()
    {
        try
        {
            return myConnectionStatisticsManager.getQueueSize();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 
    }

    /**
     * Retrieves the number of events sent to the server
     * 
     * @return number of events sent or -1 if not connected
     */
    public long getSentEventCount()
    {
        try
        {
            return myConnectionStatisticsManager.getEventTxCount();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 
    }

    /**
     * Retrieves the number of events received from the server
     * 
     * @return number of events read or -1 if not connected
     */
    public long getReceivedEventCount()
    {
        try
        {
            return myConnectionStatisticsManager.getEventRxCount();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 
    }

    /**
     * Retrieves the current response time of the connection.
     * 
     * @return the current latency or -1 if not connected
     */
    public int getCurrentLatency()
    {
        try
        {
            return myConnectionStatisticsManager.getCurrentResponseTime();
        } catch (nSessionNotConnectedException e)
        {
            return -1;
        } 

    }

    /**
     * No longer implemented.
     * 
     * @return false
     */
    @Deprecated
    public boolean isConnectionVirtual()
    {
        return false;
    }

    /**
     * Returns a list of connection urls
     * 
     * @return A list of url addresses
     */
    public java.lang.String getConnectionList()
    {
        return myConnectionManager.getServerProvidedURLList();
    }

    /**
     * Updates the connection list using the servers connection list.
     */
    public void updateConnectionListWithServerList()
    {
        // Both failure types are swallowed, so the caller cannot tell whether the list was
        // updated.
        try
        {
            myConnectionManager
                .updateConnectionListWithServerList();
        } catch (nIllegalArgumentException e)
        {
            // ignore this
        } catch (IOException e)
        {
            // ignore this
        } 
    }

    /**
     * Retrieves the current server time
     * 
     * @return The current server time, or 0 if the response was unexpected
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSecurityException
     */
    public long getServerTime() throws nSessionNotConnectedException, 
                                       nRequestTimedOutException, 
                                       nUnexpectedResponseException, 
                                       nSessionPausedException,
                                       nSecurityException
    {
        nClientHeartBeat beat = new nClientHeartBeat();
        nEvent response = myEventProcessor.writeEvent(beat);
        // Any other response type gives 0, which callers cannot tell apart from a real time of 0.
        if (response instanceof nClientHeartBeat)
        {
            return ((nClientHeartBeat)response).getServerTime();
        } 
        return 0;
    }

    /**
     * Retrieve the name of the server realm this session is connected to
     * 
     * @return The servers realm name
     * @throws nSessionNotConnectedException
     */
    public String getServerRealmName() throws nSessionNotConnectedException
    {
        return myConnectionManager.getServerProvidedRealmName();
    }

    /**
     * Adds an nReconnectHandler to the session
     * 
     * @param handler
     *            the handler to add
     */
    public void addReconnectHandler(nReconnectHandler handler)
    {
        myConnectionManager.addReconnectHandler(handler);
    }

    /**
     * Removes the nReconnectHandler for the session
     * 
     * @param handler
     *            the handler to remove.
     */
    public void removeReconnectHandler(nReconnectHandler handler)
    {
        myConnectionManager.removeReconnectHandler(handler);
    }

    /**
     * Returns true if the server you are connected to is a member of a Cluster
     * 
     * @return true if remote server is part of a cluster
     */
    public boolean isMemberOfCluster()
    {
        return myConnectionManager.isMemberOfCluster();
    }

    /**
     * Returns true if the server you are talking to has quorum
     * 
     * @return true if remote server has quorum
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSecurityException
     */
    public boolean hasQuorum() throws nSessionNotConnectedException, 
                                      nUnexpectedResponseException, 
                                      nRequestTimedOutException, 
                                      nSessionPausedException, 
                                      nSecurityException
    {
        nHasQuorum quorum = new nHasQuorum();
        nEvent result = myEventProcessor.writeEvent(quorum);
        // false covers both no quorum and an unexpected response.
        if (result instanceof nHasQuorum)
        {
            return ((nHasQuorum)result).hasQuorum();
        } 
        return false;
    }

    protected com.zalvavio.nirvana.base.clientimpl.nDurableHelper getDurableManagerHelper()
    {
        // Returns the same helper that was handed to the connection manager builder.
        return myDurableHelper;
    }

    /**
     * Retrieve the client ID of the session.
     * 
     * @return The client ID
     * @throws nSessionNotConnectedException
     */
    public String getClientID() throws nSessionNotConnectedException
    {
        return myConnectionManager.getClientID();
    }


    /**
     * This method can be used to close a session
     */
    public void close()
    {
        try
        {
            // close goes through nSessionFactory.close with this session, and
            // nIllegalArgumentException from it is swallowed.
            nSessionFactory.close(this);
        } catch (nIllegalArgumentException e)
        {
            // This really cant happen
        } 

    }

    protected void mainClose()
    {
        // getAndSet lets only the first caller run the shutdown, and later or concurrent calls
        // return at once. Setting it first also makes isConnected report false while closing.
        if (isClosing.getAndSet(true))
        {
            return;
        } 
        try
        {
            try
            {
                // A disconnect notice is sent with a 5000 timeout. Any failure, including a dead
                // connection, is ignored so closing continues.
                myEventProcessor
                    .writeEvent(
                                new nServerDisconnect(),
                                5000);
            } catch (Exception ex)
            {
                // ignore
            } 
            myConnectionManager.close();
        } finally
        {
            // The thread manager is closed in finally, so it is shut down even when the connection
            // manager's close throws.
            myThreadManager.close();
        } 
        nConstants.logger.warn("Session " + this.myUniqueClientAllocatedID + " has been closed");
    }

    /**
     * Retrieve the username provided at session creation
     * 
     * @return The name provided at session creation or null
     */
    public String getUsername()
    {
        return this.myUsername;
    }

    /**
     * Retrieve the password provided at session creation
     * 
     * @return The password provided at session creation or null
     */
    protected String getPassword()
    {
        return this.myPassword;
    }

    /**
     * Retrieves the session attributes used to create this session
     * 
     * @return nSessionAttribute object
     */
    public nSessionAttributes getAttributes()
    {
        return this.myAttributes;
    }

    /**
     * Retrieve the server provided MaxBufferSize setting
     * 
     * @return the max buffer size provided by the server
     */
    public int getServerMaxBufferSize()
    {
        return myConnectionManager.getServerProvidedMaxBufferSize();
    }

    /**
     * Retrieves whether the client side check for max buffer size is enabled
     * or not
     * 
     * @return true if enabled otherwise false
     */
    public boolean isMaxBufferSizeClientCheck()
    {
        return myConnectionManager.isMaxBufferSizeClientCheck();
    }



    /**
     * Sets the http URL parameters of the connection.
     * @param params The parameters to set i.e. ?/sess/MYSESS/ ; only applied if
     *            they contain "?" or are empty
     */
    @Deprecated
    public void setHTTPURLParameter(String params)
    {
        if (params != null)
        {
            // For example, "?/sess/MYSESS/" and "" are applied, while "/sess/MYSESS/" and null are
            // ignored without notice.
            if (params.contains("?") || params.length() == 0)
            {
                myConnectionManager.setHTTPURLParameters(params);
            }
        }
    }

    /**
     * Add this listener to receive asynchronous exceptions that occur
     * 
     * @param listener
     * @throws nIllegalArgumentException
     */
    public void addAsyncExceptionListener(nAsyncExceptionListener listener)
        throws nIllegalArgumentException
    {
        myExceptionListenerManager.add(listener);
    }


    /**
     * Remove an exception listener that has been previously added
     * 
     * @param listener
     * @throws nIllegalArgumentException
     */
    public void removeAsyncExceptionListener(nAsyncExceptionListener listener)
        throws nIllegalArgumentException
    {
        myExceptionListenerManager.remove(listener);
    }

    /**
     * Set the channel multiplexing flag
     * 
     * @param multiplex
     *            Use true to channels share a single connection
     * @throws nSessionAlreadyInitialisedException
     *             If session already initialised
     */
    public void setChannelMultiplexing(boolean multiplex)
        throws nSessionAlreadyInitialisedException
    {
        // Only allowed before init. Afterwards the flag is left as it was and an exception is
        // thrown.
        if (!myConnectionManager.isInitialised())
        {
            myStoreManager.setMultiplexStoreFlag(multiplex);
        } 
        else
        {
            throw new nSessionAlreadyInitialisedException(
                                                          "Session has been initialised already");
        } 
    }

    /**
     * Retrieve if channel connection multiplexing is enabled
     * 
     * @return true if channels will share stores connections to remote servers
     */
    public boolean getChannelMultiplexing()
    {
        return myStoreManager.isMultiplexStores();
    }

    /**
     * Retrieves the client releases identifiers
     * 
     * @return The client release details with the highest supported release
     */
    public ReleaseDetails getClientReleaseIdentifier()
    {
        com.zalvavio.foundation.security.login.ReleaseIdentifier lowest = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier();
        String clientProvidedProtocols = com.zalvavio.nirvana.base.UrlProcessor
            .getClientProvidedUrlListValue(getAttributes().getConnections());
        return new ReleaseDetails(clientProvidedProtocols, lowest);
    }

    /**
     * Retrieves the server release identifiers.
     * 
     * @return the server release details
     * @throws nSessionNotConnectedException
     */
    public ReleaseDetails getServerReleaseIdentifier()
        throws nSessionNotConnectedException
    {
        return myConnectionManager.getServerReleaseIdentifier();
    }

    /**
     * Retrieves the details of the protocol used for the nSession.
     * 
     * @return The details of the protocol used by the nSession.
     * @throws nSessionNotConnectedException
     */
    public ReleaseDetails getConnectionProtocol()
        throws nSessionNotConnectedException
    {
        return myConnectionManager.getConnectionProtocol();
    }

    /**
     * Called from the constructor, so overrides must return a value that does not depend on
     * subclass fields.
     */
    protected boolean isAdminApiSession()
    {
        return false;
    }
    
    /**
     * Creates the initialiser used for the session's event handlers.
     * @return class to do initialisation
     */
    protected EventHandlerInitialiser getEventHandlerInitialser()
    {
        // A new initialiser is created on each call, and init requests it once.
        return new EventHandlerInitialiser();
    }
    
    /**
     * Adds a remote realm
     * 
     * @param realm
     *            The realm to add
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmAlreadyBoundException
     *             if the realm already exists locally
     * @throws nNameSpaceConflictException 
     *             when same named store with different store attributes has been specified
     */
    public void addRealm(nRealm realm) throws nRealmAlreadyBoundException, 
                                              nRealmUnreachableException, 
                                              nSecurityException, 
                                              nSessionNotConnectedException,
                                              nIllegalArgumentException, 
                                              nRealmNotFoundException, 
                                              nUnexpectedResponseException,
                                              nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
    {
        // With no session given, a temporary one is opened to the realm whenever its public key is
        // missing.
        addRealm(realm, null);
    }

    /**
     * Adds a remote realm
     * 
     * @param realm
     *            The realm to add
     * @param session
     *            an nSession object of the specified realm, used for authentication.
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmAlreadyBoundException
     *             if the realm already exists locally
     * @throws nNameSpaceConflictException 
     *             when same named store with different store attributes has been specified
     */
    public void addRealm(nRealm realm, nSession session)
        throws nRealmAlreadyBoundException, nRealmUnreachableException,
        nSecurityException, nSessionNotConnectedException, nIllegalArgumentException, nRealmNotFoundException, nUnexpectedResponseException,
        nSessionPausedException, nRequestTimedOutException, nNameSpaceConflictException
    {
        // Both source realms are null, so neither request carries a source realm.
        addRealm(realm, session, null, null);
    }

    /**
     * Adds a remote realm. If the supplied realm does not contain a publicKey then an
     * nSession to the new realm is used to retrieve and set the publicKey
     * on the supplied realm
     * 
     * @param realm
     *            The realm to add
     * @param session
     *            an nSession object of the specified realm, used for authentication.
     * @param sourceRealm
     *            The source realm set on the add request sent to this server
     * @param otherSourceRealm
     *            The source realm set when this realm is added on the other server
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmAlreadyBoundException
     *             if the realm already exists locally
     * @throws nNameSpaceConflictException 
     *             when same named store with different store attributes has been specified
     */
    protected void addRealm(nRealm realm, nSession session, String sourceRealm, String otherSourceRealm)
        throws nRealmAlreadyBoundException, nRealmUnreachableException, nSecurityException,
        nSessionNotConnectedException, nIllegalArgumentException, nRealmNotFoundException, nUnexpectedResponseException, 
        nRequestTimedOutException, nSessionPausedException, nNameSpaceConflictException
    {
        // The protected and public overloads enter with reentrant false, so a realm without a key
        // triggers the two-way registration.
        addRealmReentrantBase(realm, session, false, sourceRealm, otherSourceRealm);
    }

    /**
     * Adds a remote realm. If the supplied realm does not contain a publicKey then an
     * nSession to the new realm is used to retrieve and set the publicKey
     * on the supplied realm
     * 
     * @param realm
     *            The realm to add
     * @param session
     *            an nSession object of the specified realm, used for authentication.
     * @param reentrant
     *            a true will stop recursively setting publickeys between realms.
     * @param sourceRealm
     *            The source realm set on the add request sent to this server
     * @param otherSourceRealm
     *            The source realm set when this realm is added on the other server
     *             
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmAlreadyBoundException
     *             if the realm already exists locally
     * @throws nNameSpaceConflictException 
     *             when same named store with different store attributes has been specified
     */
    private void addRealmReentrantBase(nRealm realm, nSession session, boolean reentrant, String sourceRealm, String otherSourceRealm)
    throws nRealmAlreadyBoundException, nRealmUnreachableException, nSecurityException,
    nSessionNotConnectedException, nIllegalArgumentException, nRealmNotFoundException, nUnexpectedResponseException, 
    nRequestTimedOutException, nSessionPausedException, nNameSpaceConflictException
    {

        // Realms can only be added after init. A created but uninitialised session gets
        // nSessionNotConnectedException and no request is written.
        if (!myConnectionManager.isInitialised())
        {
            throw new nSessionNotConnectedException(
                                                    "Session has not not established yet");
        } 
        if (realm == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a non null nRealm");
        }
        else if (realm.getName() == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid nRealm. Name is not set");
        }

        // A realm without a public key cannot be added as it is, so the key is first fetched from
        // the realm's own server. When the caller already supplied a key, none of the
        // cross-registration below happens and only the nAddRealm request is sent.
        if (realm.getRealm().getPublicKey() == null)
        {
            // Records whether the session was opened here, so the finally block closes only a
            // session this method owns and never one the caller passed in.
            boolean createdSession = false;
            try 
            {
                if ( session == null )
                {
                    // The flag is set before create, so it is already true if create or init
                    // throws. The null check in finally covers create failing before session is
                    // assigned.
                    createdSession = true;
                    // The temporary session connects using only the protocols stored on the realm
                    // being added.
                    session = nSessionFactory.create(new nSessionAttributes(realm.getProtocols()));
                    try
                    {
                        // A session fresh from nSessionFactory.create has not been initialised, so
                        // nSessionAlreadyInitialisedException is not expected here.
                        session.init();
                    } catch (nSessionAlreadyInitialisedException e)
                    {
                        //not going to happen
                    }           
                }
                // Asks the remote server for its own realm entry. Its public key and name are what
                // get copied onto the caller's realm below.
                nRealm sRealm = session.getRealm(session.getServerRealmName());
                
                byte[] publickey = sRealm.getRealm().getPublicKey();
                // Only the outermost call registers this server on the remote one. The nested call
                // passes reentrant as true, so the remote side does not call back here and the
                // mutual add stops after one round.
                if ( ! reentrant)
                {
                    // Looks up this server's own realm as admin. Its protocols may be rewritten by
                    // checkForNAT before they are sent to the other server.
                    nRealm local = getRealm(getServerRealmName(),true);
                    String[] natOverride = checkForNAT(local.getProtocols(),local.getHosts());
                    // A fresh nRealm carries the local name, the possibly NAT-adjusted protocols
                    // and the local public key. If that key is set, the nested call skips the
                    // key-fetching branch and opens no session of its own.
                    nRealm reentrantRealm = new nRealm(local.getName(),natOverride);
                    reentrantRealm.getRealm().setPublicKey(local.getRealm().getPublicKey());
                    // The remote server already knowing this realm counts as success, so a
                    // repeated add still goes on to the local nAddRealm.
                    try
                    {
                        // The source realms are swapped for the nested call: otherSourceRealm goes
                        // on the request sent to the remote server and sourceRealm becomes its
                        // other source. This session is handed over as the session of the realm
                        // being added there.
                        session.addRealmReentrantBase(reentrantRealm, this, true,otherSourceRealm,sourceRealm);
                    } catch (nRealmAlreadyBoundException e2)
                    {
                        // This realm is already known on the other server
                    } 
                    
                }
                // The caller's nRealm object is changed in place. It takes the remote public key
                // and is renamed to the name the remote server reports for itself, which may
                // differ from the name the caller set.
                realm.getRealm().setPublicKey(publickey);
                realm.setName(sRealm.getName());
            } 
            finally
            {
                // Closes only a session created above. A caller-supplied session stays open.
                if (createdSession && session != null )
                {
                    session.close();
                } 
            }
        } 

        // sourceRealm may be null. For the public overloads it always is.
        nAddRealm add = new nAddRealm(realm.getRealm());
        add.setSourceRealm(sourceRealm);
        nEvent result = myEventProcessor.writeEvent(add);
        // There are three outcomes. An nAddRealm echo means success, an nRedirection is handed to
        // the redirect manager, and anything else goes through the checks below.
        if (result instanceof nAddRealm)
        {
            return;
        } else if (result instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            myRedirectionManager.processRealmRedirect((nRedirection)result,realm);
        } 
        else
        {
            // These checks run in order against the same response. If none of them throws, the
            // call ends with nUnexpectedResponseException.
            nExceptionEventProcessor.checkSecurityException(result);
            nExceptionEventProcessor.checkRealmAlreadyBound(result);
            nExceptionEventProcessor.checkRealmUnreachable(result);
            nExceptionEventProcessor.checkNameSpaceConflict(result);
            throw new nUnexpectedResponseException("addRealm");
        } 

    }

    /**
     * If none of the given hosts resolves to the host this session is connected
     * to, the session's own connection urls are put in front of the supplied
     * protocols.
     * @param baseProtocols
     * @param hostList
     * @return the protocols to use for the realm
     */
    private String[] checkForNAT(String[] baseProtocols, List<String> hostList)
    {
        // InetAddress.getByName may perform a DNS lookup for the session host and for each entry
        // in hostList, so this can block. UnknownHostException is an IOException and ends up in
        // the catch below.
        try 
        {
            // Only the first entry of the session's connection list is compared, so the list needs
            // at least one entry or get(0) throws.
            InetAddress add = InetAddress.getByName(myConnectionManager.getSessionAttributesList().get(0).getHost());
           
            for (String host: hostList)
            {
                InetAddress other = InetAddress.getByName(host);
                
                // InetAddress.equals compares the resolved IP address, so two different host names
                // for the same address count as a match.
                if (add.equals(other))
                {
                    return baseProtocols;
                }
            }
            // When no host matched, this session's own connection urls are placed ahead of the
            // realm's protocols.
            List<fConnectionDetails> localUrls = myConnectionManager.getSessionAttributesList();
            String[] newProtocols = new String[baseProtocols.length+localUrls.size()];
            // Worked example: 2 base protocols and 3 local urls give an array of 5. The base
            // protocols are copied to indexes 3 and 4, and the loop below fills 0 to 2 in
            // connection-list order.
            System.arraycopy( baseProtocols, 0, newProtocols, localUrls.size(), baseProtocols.length);
            int i=0;
            for (fConnectionDetails localUrl: localUrls)
            {
                // Each url is written using the toString form of its fConnectionDetails.
                newProtocols[i++] = localUrl.toString();
            }
            return newProtocols;
        } catch (IOException e)
        {
            // If a host cannot be resolved keep the supplied protocols
        }
        
        return baseProtocols;
    }
    
    /**
     * Delete a remote realm rule
     * 
     * @param realm
     *            The realm details
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmInUseException 
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nRealmUnreachableException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    public void deleteRealm(nRealm realm) throws nRealmNotFoundException, 
                                                 nSessionPausedException, 
                                                 nRealmUnreachableException,
                                                 nSecurityException,
                                                 nSessionNotConnectedException,
                                                 nUnexpectedResponseException,
                                                 nRequestTimedOutException, 
                                                 nIllegalArgumentException, 
                                                 nRealmInUseException
    {
        if (realm == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null nRealm");
        } 
        // The public entry always asks the other realm to remove this one as well.
        deleteRealm(realm.getName(),true);
    }

    private void deleteRealm(String realmName,boolean checkRemote) throws nRealmNotFoundException,
        nSessionPausedException, nSecurityException, 
        nSessionNotConnectedException, nUnexpectedResponseException,
        nRequestTimedOutException, nIllegalArgumentException, nRealmInUseException

    {
        if (realmName == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null nRealm");
        } 
        // With checkRemote, the other server is asked to drop this server's realm before the local
        // delete is sent. That nested call passes checkRemote false, so it does not reach back
        // here.
        if (checkRemote )
        {
            nSession sess = null;
            try
            {
                // The lookup is done as admin and goes to the realm cache first. A name this
                // server does not know fails here, is wrapped below, and the local delete is never
                // sent.
                nRealm realm = getRealm(realmName,true);                
                sess = nSessionFactory.create(new nSessionAttributes(realm.getProtocols()));
                try
                {
                    sess.init();
                } catch (nSessionAlreadyInitialisedException e)
                {
                    // A new session is not expected to be initialised already. If it is, this is
                    // logged as fatal and the remote delete is still attempted.
                    nConstants.logger.fatal(e);
                }
                try
                {
                    // Failures on the other server are ignored, so a remote that refuses or has
                    // gone away does not stop the local delete.
                    sess.deleteRealm(getServerRealmName(),false );
                } catch (Exception e)
                {
                    // ignore failure to remove on the other site.
                } 
                
            } 
            catch (nSessionNotConnectedException e1)
            {
                // Not connected keeps its own type. Every other failure while reaching the other
                // server, including unreachable and security errors from init, becomes
                // nRealmNotFoundException with the original as its cause.
                throw e1;
            } catch (Exception e1)
            {
                nRealmNotFoundException ex = new nRealmNotFoundException(e1.getMessage());
                ex.initCause(e1);
                throw ex;
            }
            finally
            {
                // The temporary session is closed on every path, including when init failed.
                if ( sess != null )
                {
                    sess.close();
                }
            }
        }
        // The local delete is by name only and is reached only after any remote step has completed
        // without throwing.
        nDelRealm del = new nDelRealm(realmName);
        nEvent result = myEventProcessor.writeEvent(del);
        if (result instanceof nDelRealm)
        {
            return;
        } 
        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkRealmNotFound(result);
        nExceptionEventProcessor.checkRealmInUse(result);
        throw new nUnexpectedResponseException("deleteRealm");
    }

    /**
     * Retrieve an nRealm object by name
     * 
     * @param realmName
     *            The realm to retrieve
     * @return The realm
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nRealmNotFoundException
     * @throws nSecurityException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    public nRealm getRealm(String realmName)
        throws nRealmNotFoundException, nSessionPausedException,
        nSecurityException, nSessionNotConnectedException,
        nUnexpectedResponseException, nRequestTimedOutException,
        nIllegalArgumentException
    {
        return getRealm(realmName,false);
    }

    protected nRealm getRealm(String realmName, boolean isAdmin) throws nRealmNotFoundException, 
                                                                        nSessionPausedException,
                                                                        nSecurityException, 
                                                                        nSessionNotConnectedException,
                                                                        nUnexpectedResponseException,
                                                                        nRequestTimedOutException, 
                                                                        nIllegalArgumentException
    {
        if (realmName==null)
        {
            throw new nIllegalArgumentException(
                                                "Invalid realm name supplied. null");
        } 
        // trim catches names made only of white space, so "  " is rejected just like "".
        if (realmName.length()==0 || realmName.trim().length()==0)
        {
            throw new nIllegalArgumentException(
                                                "Invalid realm name supplied. empty string");
        } 
        // A cached realm is answered without a server round trip. Each call returns a new client
        // nRealm wrapper around the cached base realm.
        com.zalvavio.nirvana.base.nRealm real = myRealmManager.get(realmName);
        if (real != null)
        {
            return new nRealm(real);
        } 

        nGetRealm fetch = new nGetRealm(realmName);
        // isAdmin only travels with the server request, so a cache hit ignores it.
        fetch.setIsAdmin(isAdmin);
        nEvent result = myEventProcessor.writeEvent(fetch);
        if (result instanceof nGetRealm)
        {
            nGetRealm got = (nGetRealm)result;
            // The cache key is the name the server returns, not realmName. If the two differ, a
            // later lookup by realmName still goes to the server.
            myRealmManager.put(got.getName(), got.getRealm());
            return new nRealm(((nGetRealm)result).getRealm());
        } 

        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkRealmNotFound(result);
        throw new nUnexpectedResponseException("getRealm");
    }

    /**
     * Retrieve a list of nRealm objects
     * 
     * @return An array of Realm objects
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nIllegalArgumentException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     */
    public nRealm[] getRealms() throws nSecurityException,
                                       nSessionNotConnectedException, 
                                       nSessionPausedException,
                                       nUnexpectedResponseException,
                                       nRequestTimedOutException,
                                       nIllegalArgumentException
    {
        return getRealms(false);
    } 

    public nRealm[] getRealms(boolean isAdmin) throws nSecurityException, 
                                               nSessionNotConnectedException,
                                               nSessionPausedException,
                                               nUnexpectedResponseException,
                                               nRequestTimedOutException,
                                               nIllegalArgumentException
    {
        // getRealms always asks the server and neither reads nor fills the realm cache.
        nGetRealm request = new nGetRealm(true,isAdmin);
        nEvent result = myEventProcessor.writeEvent(request);

        if (result instanceof nGetRealm)
        {
            com.zalvavio.nirvana.base.nRealm[] base = ((nGetRealm)result).getRealms();
            if (base != null)
            {
                nRealm[] res = new nRealm[base.length];
                for (int i = 0; i < base.length; i++)
                {
                    res[i] = new nRealm(base[i]);
                } 
                return res;
            } 
            // Returns null, not an empty array, when the server sends no realm list.
            return null;
        } 

        nExceptionEventProcessor.checkSecurityException(result);
        throw new nUnexpectedResponseException("getRealms");
    }

    /**
     * This method is used to find stores on the remote system
     * 
     * @param attributesArray
     * @throws nSessionPausedException
     * @throws nUnknownRemoteRealmException
     * @throws nSecurityException
     * @throws nUnexpectedResponseException
     * @throws nSessionNotConnectedException
     * @throws nIllegalArgumentException
     *             if the attributes array is null or empty or has null elements
     * @throws nRequestTimedOutException
     */
    public nFindResult[] find(nChannelAttributes[] attributesArray) throws nSessionPausedException, 
                                                       nUnknownRemoteRealmException,
                                                       nSecurityException, 
                                                       nUnexpectedResponseException,
                                                       nSessionNotConnectedException, 
                                                       nIllegalArgumentException,
                                                       nRequestTimedOutException
    {

        if (attributesArray == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null nChannelAttributes");
        } 
        if (attributesArray.length == 0)
        {
            throw new nIllegalArgumentException(
                                                "Must supply at least 1 channel attribute");
        } 
        // All elements are checked before any lookup, so a null entry anywhere fails the call
        // without sending a request.
        for (nChannelAttributes entry : attributesArray)
        {
            if ( entry == null)
            {
                throw new nIllegalArgumentException(
                                                "Attributes cannot contain null values");
            } 
        } 

        ArrayList<com.zalvavio.nirvana.base.nChannelAttributes> search = new ArrayList<com.zalvavio.nirvana.base.nChannelAttributes>();
        // Results are keyed by channel name in insertion order. Attributes already held by the
        // store manager come first, then those the server returned, then not-found entries.
        // Duplicate names collapse to one result, so the returned array can be shorter than the
        // input.
        Map<String, nFindResult> results = new LinkedHashMap<String, nFindResult>();
        for (nChannelAttributes attrib: attributesArray)
        {
            nAbstractChannel result = myStoreManager.get(attrib.getBaseAttributesValidated());
            if ( result != null )
            {
                nFindResult findRes = new nFindResult(attrib,result);
                results.put(attrib.getName(), findRes);
            }
            else
            {
                search.add(attrib.getBaseAttributesValidated());
            }
        }
        // Only names not held locally are sent. When all are local, no request is written at all.
        if ( search.size() != 0 )
        {
            nGetChannelList finds = new nGetChannelList(search);
            nEvent result = myEventProcessor.writeEvent(finds);
            if (result instanceof nGetChannelList)
            {
                for (com.zalvavio.nirvana.base.nChannelAttributes attr : ((nGetChannelList)result).getChannelList())
                {
                    // A channel the server lists but the store manager cannot resolve gets no
                    // entry here and ends up with a not-found result below.
                    nAbstractChannel store = myStoreManager.get(attr);
                    if (store!=null)
                    {
                        nFindResult rval = new nFindResult(new nChannelAttributes(attr),store);
                        results.put(attr.getName(),rval);
                    } 
                }
            } else
            {
                // If none of these checks throws, the method carries on and every unresolved
                // attribute gets a not-found result.
                nExceptionEventProcessor.checkSecurityException(result);
                nExceptionEventProcessor.checkUnknownRemoteRealm(result);
                nExceptionEventProcessor.checkUnexpectedExceptionEvent(result,"Unexpected response when finding stores");
            } 
        } 
        
        /*
         * Every requested attribute without a result gets a not found result
         */
        for (nChannelAttributes attrib : attributesArray)
        {
            // Matching is by name only, so a result already stored under the same name satisfies
            // the request even if other attributes differ.
            if (!results.containsKey(attrib.getName()))
            {
                results.put(attrib.getName(),
                    new nFindResult(
                                    attrib,
                                    new nChannelNotFoundException(
                                                                  "Specified attribute not found on server")));
            }
        }
        
        // Worked example: input [B, A, C], where A is held locally, B exists on the server and C
        // does not, gives [A, B, C], not the input order.
        nFindResult[] res = new nFindResult[results.size()];
        int i = 0;
        for (nFindResult c : results.values())
        {
            res[i] = c;
            i++;
        }

        return res;
    }
    
    /**
     * This method is used to find and subscribe stores on the remote system
     * 
     * @param attributesArray
     * @return the supplied attributes if successful, otherwise null
     * @throws Exception
     */
    public nSubscriptionAttributes[] subscribe(nSubscriptionAttributes[] attributesArray) throws Exception{
    
        // Null entries are rejected before anything is converted or sent.
        for (nSubscriptionAttributes entry : attributesArray)
        {
            if ( entry == null)
            {
                throw new nIllegalArgumentException(
                                                "Attributes cannot contain null values");
            } 
        } 
        
        com.zalvavio.nirvana.base.nSubscriptionAttributes[] baseSubAttributes = new com.zalvavio.nirvana.base.nSubscriptionAttributes[attributesArray.length];
        for (int i = 0; i < attributesArray.length; i++){
            if (attributesArray[i] != null){
                baseSubAttributes[i] = new com.zalvavio.nirvana.base.nSubscriptionAttributes(attributesArray[i].getChannelName(), attributesArray[i].getSelector(), attributesArray[i].getEID());
            }
        }   
        
        // The request carries both the base copies and the caller's own array.
        nFindAndSubscribe findSub = new nFindAndSubscribe(baseSubAttributes,attributesArray);
        nEvent result = myEventProcessor.writeEvent(findSub);
        
        // The response is not decoded for errors. Any response other than nFindAndSubscribe, error
        // events included, yields null rather than an exception.
        if (result instanceof nFindAndSubscribe){
            return attributesArray;
        }else{
            return null;
        }
        
    }


    /**
     * Retrieve a list of channels from the server
     * 
     * @return An array of nChannelAttributes or an empty array
     *         <p>
     *         this method is the same as calling getChannels(null)
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     */
    public nChannelAttributes[] getChannels() throws nSecurityException,
                                                     nSessionNotConnectedException, 
                                                     nSessionPausedException,
                                                     nUnexpectedResponseException,
                                                     nRequestTimedOutException
    {

        return getChannels(null);
    }

    /**
     * Retrieves a list of channels from the server that match the supplied name
     * 
     * @param nameRegex
     *            A filter on channel name. null means all channels
     * @return An array of nChannelAttributes objects or a 0 length array
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     */
    public nChannelAttributes[] getChannels(String nameRegex)
        throws nSecurityException, nSessionNotConnectedException, 
               nSessionPausedException, nUnexpectedResponseException,
               nRequestTimedOutException
    {
        // A null nameRegex requests every channel.
        nGetChannelList req = new nGetChannelList(nameRegex);
        nEvent result = myEventProcessor.writeEvent(req);
        if (result instanceof nGetChannelList)
        {
            Collection<com.zalvavio.nirvana.base.nChannelAttributes> attribs = ((nGetChannelList)result).getChannelList();
            // The array is sized from the server list. An entry whose conversion throws stays null
            // while counter still advances, so the length always equals the server count and
            // callers must allow null elements.
            nChannelAttributes[] channelAttributes = new nChannelAttributes[attribs.size()];
            int counter = 0;
            for (com.zalvavio.nirvana.base.nChannelAttributes attr : attribs)
            {
                try
                {
                    channelAttributes[counter] = new nChannelAttributes(attr.getName(),
                        attr.getMaxEvents(), attr.getTTL(), attr.getType());
                    channelAttributes[counter].setChannelMode(attr.getChannelMode());
                    channelAttributes[counter].setPublishKeys(attr.getPublishKeys());
                    channelAttributes[counter].setMetaData(attr.getMetaData());
                    channelAttributes[counter].setUniqueId(attr.getUniqueId());
                    channelAttributes[counter].setAutoDelete(attr.isAutoDelete());
                    channelAttributes[counter].useJMSEngine(attr.isUseJMSEngine());
                } catch (Exception e)
                {
                    // We cant use this channel
                }
                counter++;
            } 
            return channelAttributes;
        } 
        nExceptionEventProcessor.checkSecurityException(result);
        throw new nUnexpectedResponseException("getChannels");
    }

    /**
     * Use to create multiple channels at the same time.
     * <p>
     * Error reporting is 1-to-1 based on the order of the channel attributes.
     * 
     * @param attributesArray
     *            An array of nChannelAttributes.
     * @return An array of nCreateResult
     * @throws nSecurityException
     * @throws nChannelAlreadyExistsException
     * @throws nSessionNotConnectedException
     * @throws nIllegalArgumentException
     * @throws nUnknownRemoteRealmException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nUnexpectedResponseException
     */
    public nCreateResult[] create(nChannelAttributes[] attributesArray)
        throws nUnknownRemoteRealmException, nSecurityException,
               nChannelAlreadyExistsException, nSessionPausedException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {
        return create(attributesArray, null);
    }

    /**
     * Use to create multiple channels at the same time with associated
     * permissions.
     * 
     * @param attributesArray
     * @param permissions
     *            one permission list per store, in the same order
     * @return An array of nCreateResult
     * @throws nUnknownRemoteRealmException
     * @throws nSecurityException
     * @throws nChannelAlreadyExistsException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     */
    public nCreateResult[] create(nChannelAttributes[] attributesArray, 
                                  Collection<Collection<nStorePermission>> permissions)
        throws nUnknownRemoteRealmException, nSecurityException,
               nChannelAlreadyExistsException, nSessionPausedException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {

        if (attributesArray == null || attributesArray.length == 0)
        {
            throw new nIllegalArgumentException(
                                                "Provide a valid non null or empty array of nChannelAttributes");
        } 
        boolean permsSet = permissions != null;
        if (permsSet)
        {
            // Permission lists are paired with channels by iteration order, so permissions needs a
            // defined order, such as a List, and exactly one entry per channel.
            if (permissions.size() != attributesArray.length)
            {
                throw new nIllegalArgumentException(
                    "The number of permission lists must be equal to the number of the channels/queues requested be created.");
            } 
        } 

        nMakeChannel[] makeArray = new nMakeChannel[attributesArray.length];
        Iterator<Collection<nStorePermission>> perms = null;
        if (permsSet)
        {
            perms = permissions.iterator();
        } 
        
        // Every element is validated and converted before the batch is written, so a bad element
        // fails the whole call with nothing sent.
        for (int i = 0; i < attributesArray.length; i++)
        {
            if (attributesArray[i] == null)
            {
                throw new nIllegalArgumentException(
                    "Provide a valid non null nChannelAttributes element inside array");
            } 
            // Channel mode 101 is the value the queue paths set. Only those entries are checked
            // for the JMS engine flag.
            if (attributesArray[i].getChannelMode() == nChannelAttributes.QUEUE_MODE)
            {
                checkQueueAttributes(attributesArray[i]);
            } 
            Collection<nStorePermission> perm = null;
            if (permsSet)
            {
                // next() is called for every element, in step with i, even when the list it
                // returns is null.
                perm = perms.next();
            } 
            com.zalvavio.nirvana.base.nStorePermission[] baseperms = null;
            if (permsSet)
            {
                // A null inner collection means that store is created without permissions.
                if (perm != null)
                {
                    baseperms = nStorePermission.getBaseStorePermissions(perm,
                        attributesArray[i].getBaseAttributes().getChannelMode());
                } 
            } 

            makeArray[i] = new nMakeChannel(attributesArray[i]
                .getBaseAttributesValidated(), baseperms);
       }
       
            
        nMakeChannels makeChannels = new nMakeChannels(makeArray);
        nEvent result = myEventProcessor.writeEvent(makeChannels);
        if (result instanceof nMakeChannels)
        {
           
            nMakeChannels makeResult = (nMakeChannels)result;
            
            fExternalable[] results = makeResult.getResults();
            nBaseClientException[] exceptions = CommonStaticMethods.getChannelAttributesException(makeResult);
            nCreateResult[] reply = new nCreateResult[results.length];
            
            // Results line up with the input by index. A returned nMakeChannel gives the store
            // manager's handle, and anything else pairs the caller's attributes with the exception
            // at the same index.
            for (int i = 0; i < results.length; i++)
            {
                if ( results[i] instanceof nMakeChannel)
                {
                    com.zalvavio.nirvana.base.nChannelAttributes attribs = 
                        ((nMakeChannel)results[i]).getChannelAttributes();
    
                    reply[i] = new nCreateResult(
                            myStoreManager
                                .get(
                                     attribs));
                }
                else
                {                
                    reply[i] = new nCreateResult(attributesArray[i], exceptions[i]);
                }
            } 

            return reply;
        } 
        // Reached only when the whole batch request fails. Per-channel failures are reported in
        // the array instead.
        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkChannelAlreadyExists(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(result);
        nExceptionEventProcessor.checkIllegalArgument(result);
        throw new nUnexpectedResponseException("create(nChannelAttributes[])");
    }


    /**
     * Use to delete multiple stores at the same time
     * <p>
     * The results array contains the success or failure result of the request.
     * 
     * @param attributesArray
     *            array of nChannelAttributes objects
     * @return a nDeleteResult array
     * @throws nUnknownRemoteRealmException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nIllegalArgumentException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     */
    public nDeleteResult[] delete(nChannelAttributes[] attributesArray)
        throws nUnknownRemoteRealmException, nSecurityException,
               nChannelNotFoundException, nSessionPausedException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {
        if (attributesArray == null || attributesArray.length == 0)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null or empty array of nChannelAttributes");
        } 
        
        nDeleteChannel[] deleteArray = new nDeleteChannel[attributesArray.length];
        for (int i = 0; i < attributesArray.length; i++)
        {
            // Each element is validated while the batch is built, so an invalid one fails the call
            // before any request is written.
            deleteArray[i] = new nDeleteChannel(attributesArray[i]
                .getBaseAttributesValidated());
        }
        nDeleteChannels deleteChannels = new nDeleteChannels(deleteArray);              
        nEvent result = myEventProcessor.writeEvent(deleteChannels);
        if (result instanceof nDeleteChannels)
        {
            nDeleteChannels deleteResult = (nDeleteChannels)result;
            fExternalable[] results = deleteResult.getResults();
            nBaseClientException[] exceptions = CommonStaticMethods.getChannelAttributesException(deleteResult);            
            nDeleteResult[] reply = new nDeleteResult[results.length];
            // As in create, the replies line up with the input by index, with successes rebuilt
            // from the attributes the server returned.
            for (int i = 0; i < results.length; i++)
            {
                if ( results[i] instanceof nDeleteChannel )
                {
                    nDeleteChannel del = (nDeleteChannel)results[i];
                    reply[i] = new nDeleteResult(
                                             new nChannelAttributes(del
                                                 .getChannelAttributes()));
                }
                else
                {
                    reply[i] = new nDeleteResult(attributesArray[i], exceptions[i]);
                }
            }
            return reply;
        } 
        // Reached only when the whole batch fails. Per-store failures are carried in the returned
        // array.
        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkChannelNotFound(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(result);
        throw new nUnexpectedResponseException(
                                               "delete(nChannelAttributes[])");
    }

    /**
     * This method writes event the supplied store object(s).
     * 
     * @param evt
     * @param stores
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent evt,nAbstractChannel[] stores) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        write(evt, stores, false);
    }
    
    /**
     * This method writes event to the supplied store object(s).
     * 
     * @param evt
     * @param stores
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent[] evt,nAbstractChannel stores) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        write(evt, stores, false);
    }
    /**
     * This method writes events to the supplied store object(s).
     * 
     * @param evts
     * @param stores
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent[] evts,nAbstractChannel[] stores) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        write(evts, stores, false);
    }
    
    /**
     * This method writes events to the supplied store object(s) as one batch.
     * 
     * @param evts
     * @param stores
     * @param synchronous
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent[] evts,nAbstractChannel[] stores, boolean synchronous) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
     
        // Every event is converted before anything is written, so a failed conversion means
        // nothing is sent.
        nPublished[] dataEvents = new nPublished[evts.length];
        for ( int p = 0 ; p < dataEvents.length; p++)
        {
            dataEvents[p] = nConsumeEventConverter.nConsumeEventToPublishRequest(evts[p],-1,myConnectionManager);
        }
        // Stores are identified to the server only by the unique id in their base attributes.
        long[] ids = new long[stores.length];
        for ( int i = 0 ; i < ids.length ; i++)
        {
            ids[i] = stores[i].getBaseAttributes().getUniqueId();
        }
        nBatchPublish batch = new nBatchPublish(dataEvents, ids);
        batch.setSynchronous(synchronous);
        // The response event is discarded. Only exceptions thrown by writeEvent reach the caller.
        myEventProcessor.writeEvent(batch);
    }
    
    /**
     * This method writes events to the supplied store object(s).
     * 
     * @param evt
     * @param stores
     * @param synchronous
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent evt,nAbstractChannel[] stores, boolean synchronous) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        // A single event is wrapped in a one-element array so that every overload ends in the same
        // batch write.
        write(new nConsumeEvent[]{evt}, stores, synchronous);
    }    
    
    /**
     * This method writes events to the supplied store object(s).
     * 
     * @param evt
     * @param stores
     * @param synchronous
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent[] evt, nAbstractChannel stores, boolean synchronous) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        write(evt,new nAbstractChannel[]{stores}, synchronous);
    }    
    
    /**
     * This method writes events to the supplied store object(s).
     * 
     * @param evt
     * @param stores
     * @param synchronous
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(nConsumeEvent evt, nAbstractChannel stores, boolean synchronous) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        write(new nConsumeEvent[]{evt},new nAbstractChannel[]{stores}, synchronous);
    }
    
    /**
     * This method writes events to the supplied map of store objects.
     * <p>
     * A map entry means the corresponding consumeEvent is written to the corresponding channel.
     * 
     * @param storeEvents
     * @param synchronous
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nMaxBufferSizeExceededException
     * @throws nRequestTimedOutException
     * @throws nSecurityException
     */
    public void write(Map<nConsumeEvent,nAbstractChannel> storeEvents, boolean synchronous) throws nSecurityException, nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nMaxBufferSizeExceededException
    {
        // Both arrays are filled in the same loop, so index i pairs an event with its channel.
        // Batch order is the map's iteration order, which a HashMap does not define, so a
        // LinkedHashMap is needed when order matters.
        nPublished[] dataEvents = new nPublished[storeEvents.size()];
        long[] stores = new long[storeEvents.size()];
        
        int i=0;
        // Because events are the map keys, one call can send a given event to only one channel.
        for ( Map.Entry<nConsumeEvent,nAbstractChannel> e : storeEvents.entrySet())
        {
            dataEvents[i] = nConsumeEventConverter.nConsumeEventToPublishRequest(e.getKey(),-1,myConnectionManager);
            stores[i] = e.getValue().getBaseAttributes().getUniqueId();
            i++;
        }
        nBatchPublish batch = new nBatchPublish(dataEvents, stores, false);
        batch.setSynchronous(synchronous);
        // As in the array form, the response is discarded.
        myEventProcessor.writeEvent(batch);
    }    

    /**
     * This method can be used to create a Channel
     * <p>
     * The interface method uses an event ID of 0
     * 
     * @param attributes
     *            the nChannelAttributes defining the Channel to create
     * @return the handle created
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nChannelAlreadyExistsException
     *             if Channel is a duplicate of an existing Channel
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     */
    public nChannel createChannel(nChannelAttributes attributes) throws nUnknownRemoteRealmException, 
                                                nSecurityException, 
                                                nChannelAlreadyExistsException, 
                                                nSessionPausedException, 
                                                nSessionNotConnectedException, 
                                                nUnexpectedResponseException,
                                                nRequestTimedOutException, 
                                                nIllegalArgumentException
    {
        // EID 0 becomes event id -1 in the request.
        return createChannel(attributes, 0);
    }

    /**
     * This method can be used to create a Channel
     * 
     * @param attributes
     *            the nChannelAttributes defining the Channel to create
     * @param EID
     *            of the Channel that we want to subscribe onto
     * @return the handle created
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nChannelAlreadyExistsException
     *             if Channel is a duplicate of an existing Channel
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     */
    public nChannel createChannel(nChannelAttributes attributes, long EID)
        throws nUnknownRemoteRealmException, nSecurityException,
               nChannelAlreadyExistsException, nSessionPausedException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {
        return createChannel(attributes, EID, -1, null);
    }

    /**
     * This method is used to perform a Channel create operation specifying an
     * EventID and TransactionID
     * 
     * @param attributes
     *            The nChannelAttributes for the Channel to be created
     * @param EID
     *            the EventID that we wish to subscribe from
     * @param transID
     *            the TransactionID. -1 means no transaction
     * @return a valid nChannel if successful, failure results in an exception
     * @throws nUnknownRemoteRealmException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelAlreadyExistsException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     */
    public nChannel createChannel(nChannelAttributes attributes, long EID, long transID)
        throws nUnknownRemoteRealmException, nSessionPausedException,
               nSecurityException, nChannelAlreadyExistsException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {
        return createChannel(attributes, EID, transID, null);
    }

    /**
     * This method can be used to create a Channel on which you can to set permissions.
     * 
     * @param attributes
     * @param EID
     * @param permissions
     * @return the handle created
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nUnknownRemoteRealmException
     * @throws nChannelAlreadyExistsException
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    public nChannel createChannel(nChannelAttributes attributes, 
                                  long EID,
                                  Collection<nStorePermission> permissions) throws nIllegalArgumentException, 
                                                                              nUnexpectedResponseException, 
                                                                              nUnknownRemoteRealmException, 
                                                                              nChannelAlreadyExistsException, 
                                                                              nSecurityException, 
                                                                              nSessionNotConnectedException, 
                                                                              nSessionPausedException, 
                                                                              nRequestTimedOutException
    {
        return createChannel(attributes, EID, -1, permissions);
    }
    
    /**
     * This method is used to perform a Channel create operation specifying an
     * EventID and TransactionID
     * 
     * @param attributes
     *            The nChannelAttributes for the Channel to be created
     * @param EID
     *            the session EventID for the EID that we wish to subscribe from
     * @param transID
     *            the session TransactionID for the Event we want to subscribe
     *            to. -1 means no transaction
     * @param permissions
     * @return a valid nChannel if successful, failure results in an exception
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nChannelAlreadyExistsException
     *             if Channel is a duplicate of an existing Channel
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     */
    private nChannel createChannel(nChannelAttributes attributes, 
                                  long EID, 
                                  long transID,
                                  Collection<nStorePermission> permissions) throws nIllegalArgumentException, 
                                                                              nUnexpectedResponseException, 
                                                                              nUnknownRemoteRealmException, 
                                                                              nChannelAlreadyExistsException, 
                                                                              nSecurityException, 
                                                                              nSessionNotConnectedException, 
                                                                              nSessionPausedException, 
                                                                              nRequestTimedOutException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException("Provide a valid non null nChannelAttributes");
        } 
        // EID must be in the range 0 to Long.MAX_VALUE - 1.
        if (EID<0)
        {
            throw new nIllegalArgumentException("Provide an EID greater than -1");
        } 
        if (EID==Long.MAX_VALUE)
        {
            throw new nIllegalArgumentException("Provide an EID less than "+Long.MAX_VALUE);
        } 
        // Subscription EID required is last one seen so backup a bit
        long useEID = EID-1;

        try
        {
            // Forces channel mode 100 on the caller's own attributes object. A failure to set it
            // is ignored, and whatever mode was there is sent.
            attributes.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        } catch (Exception e)
        {
            // Ah well we tried
        } 
        // This also changes the caller's attributes: cluster-wide follows whether the connected
        // server is in a cluster.
        attributes.getBaseAttributes().setClusterWide(isMemberOfCluster());
        // Worked example: EID 0 gives useEID -1, which is sent as -1, while EID 10 is sent as 9.
        long useEID1 = useEID<0 ? -1 : useEID;
        com.zalvavio.nirvana.base.nStorePermission[] baseperms = null;
        if (permissions != null)
        {
            // Permissions are converted for mode 100, the same mode forced above.
            baseperms = nStorePermission.getBaseStorePermissions(permissions, nChannelAttributes.CHANNEL_MODE);
        } 

        // transID is -1 from the overloads that take no transaction.
        nMakeChannel make = new nMakeChannel(attributes.getBaseAttributesValidated(), useEID1, transID,baseperms);
        nEvent result = myEventProcessor.writeEvent(make);
        if (result instanceof nMakeChannel)
        {
            nMakeChannel makeResult = (nMakeChannel)result;
            try
            {
                // On nIllegalChannelMode, control leaves this branch and reaches the error checks
                // below, ending in nUnexpectedResponseException if none of them throws.
                nChannel chan = myStoreManager.getChannel(makeResult.getChannelAttributes());
                if ( chan != null )
                {
                    if (chan.getTraceLogger().isInfoEnabled())
                    {
                        chan.getTraceLogger().info("Created channel successfully. " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                    }
                }
                return chan;
            } catch (nIllegalChannelMode e2)
            {
               // We cant hit this
            } 
        } else if (result instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            // A redirected create passes the adjusted event id to the redirect manager, not the
            // caller's EID.
            nChannel chan = myRedirectionManager.getChannel(attributes, (nRedirection)result, useEID1);
            if ( chan != null )
            {
                if (chan.getTraceLogger().isInfoEnabled())
                {
                    chan.getTraceLogger().info("Create channel call being redirected for channel " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                }
            }
            return chan;
        } 
        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkChannelAlreadyExists(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(result);
        nExceptionEventProcessor.checkIllegalArgument(result);
        throw new nUnexpectedResponseException("createChannel");
    }

    /**
     * Use to retrieve a handle to a channel we know already exist on the
     * remote server.
     * 
     * @param attributes
     *            for the Channel to be found
     * @return a valid nChannel object
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nChannelNotFoundException
     *             if the Channel does not exist
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     * @throws nIllegalChannelMode 
     */
    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException, 
                                              nSessionPausedException, 
                                              nUnknownRemoteRealmException, 
                                              nSecurityException, 
                                              nSessionNotConnectedException, 
                                              nIllegalArgumentException, 
                                              nUnexpectedResponseException, 
                                              nRequestTimedOutException, nIllegalChannelMode
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        } 
        // The local lookup uses the attributes as given, before mode 100 is forced and without
        // validation. A cached channel is returned without any request.
        nChannel chan = myStoreManager.getChannel(attributes.getBaseAttributes());
        if ( chan != null)
        {
            return chan;
        }
        
        try
        {
            // setChannelMode changes the caller's object, and a failure is ignored.
            attributes.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        } catch (Exception e)
        {
            // We already know its not a problem
        } 
        nUserFind find = new nUserFind(attributes.getBaseAttributesValidated());
        nEvent result = myEventProcessor.writeEvent(find);
        if (result instanceof nUserFind)
        {
            return myStoreManager.getChannel(((nUserFind)result).getChannelAttributes());
        } 
        if (result instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            return  myRedirectionManager.getChannel(attributes,(nRedirection)result);
        } 

        nExceptionEventProcessor.checkCommonExceptions(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkUnexpectedExceptionEvent(result, "findChannel");
        throw new nUnexpectedResponseException("findChannel");
    } 
    
    /**
     * Use to retrieve a handle to a queue we know already exist on the
     * remote server.
     * 
     * @param attributes
     *            for the Queue to be found
     * @return a valid nQueue object
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *            
     * @throws nChannelNotFoundException
     *             if the Queue does not exist
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options, does not look like a queue
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     * @throws nIllegalChannelMode 
     */
    public nQueue findQueue(nChannelAttributes attributes) throws nChannelNotFoundException, 
                                              nSessionPausedException, 
                                              nUnknownRemoteRealmException, 
                                              nSecurityException, 
                                              nSessionNotConnectedException, 
                                              nIllegalArgumentException, 
                                              nUnexpectedResponseException, 
                                              nRequestTimedOutException, nIllegalChannelMode
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException("Must supply a valid non null nChannelAttributes");
        } 
        
        try
        {
            // Unlike findChannel, mode 101 is set before the local lookup, so the cache is
            // searched as a queue.
            attributes.setChannelMode(nChannelAttributes.QUEUE_MODE);
        } catch (Exception e)
        {
            // We already know its not a problem
        } 
        
        com.zalvavio.nirvana.client.nQueue res = myStoreManager.getQueue(attributes.getBaseAttributesValidated());
        if ( res != null )
        {
            return res;
        }
        
        nUserFind find = new nUserFind(attributes.getBaseAttributesValidated());
        nEvent result = myEventProcessor.writeEvent(find);
        if (result instanceof nUserFind)
        {
            return myStoreManager.getQueue(((nUserFind)result).getChannelAttributes());
            
        } 
        if (result instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            return myRedirectionManager.getQueue(attributes,(nRedirection)result);
        } 

        nExceptionEventProcessor.checkCommonExceptions(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkUnexpectedExceptionEvent(result, "findQueue");
        throw new nUnexpectedResponseException("findQueue");
    } 

    /**
     * Use to delete a channel on the server managed by this session.
     * 
     * @param attributes
     *            An nChannelAttributes object containing a channel name
     * @throws nSessionNotConnectedException
     *             if the nSession is currently not connected to the server
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nChannelNotFoundException
     *             if the channel name does not exist on the server
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     * @throws nRequestTimedOutException 
     * @throws nUnknownRemoteRealmException 
     */
    public void deleteChannel(nChannelAttributes attributes)
        throws nUnknownRemoteRealmException, 
               nSessionPausedException,
               nSecurityException, 
               nChannelNotFoundException, 
               nSessionNotConnectedException,
               nUnexpectedResponseException, 
               nRequestTimedOutException, 
               nIllegalArgumentException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null nChannelAttributes");
        } 
        // Unlike the create and find paths, setChannelMode is not wrapped here, so any exception
        // it throws reaches the caller before a request is sent.
        attributes.setChannelMode(nChannelAttributes.CHANNEL_MODE);
        deleteStore(attributes);
    } 

    /**
     * This method can be used to create a JMS Queue
     * <p>
     * The interface method uses an EID of -1
     * 
     * @param attributes
     *            the nChannelAttributes defining the Queue to create
     * @return the handle created
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *            
     * @throws nChannelAlreadyExistsException
     *             if Channel is a duplicate of an existing Channel
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     */
    public nQueue createQueue(nChannelAttributes attributes)
        throws nUnknownRemoteRealmException, 
               nSessionPausedException, 
               nSecurityException,
               nChannelAlreadyExistsException,
               nSessionNotConnectedException, 
               nUnexpectedResponseException, 
               nRequestTimedOutException, 
               nIllegalArgumentException
    {
        // The queue default EID is -1, unlike createChannel's 0, and queue EIDs get no range
        // check.
        return createQueue(attributes, -1);
    }

    /**
     * This method can be used to create a JMS Queue
     * 
     * @param attributes
     *            the nChannelAttributes defining the Queue to create
     * @param EID
     *            the value we at which we want to start the queue
     * @return the handle created
     * @throws nUnknownRemoteRealmException
     *             if RealmName in nChannelAttributes has not been configured
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *            
     * @throws nChannelAlreadyExistsException
     *             if Channel is a duplicate of an existing Channel
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is not connected
     * @throws nRequestTimedOutException
     *             if the request on the server times out
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes contain invalid configuration options
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     */
    public nQueue createQueue(nChannelAttributes attributes, long EID)
        throws nUnknownRemoteRealmException, 
               nSessionPausedException, nSecurityException,
               nChannelAlreadyExistsException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
    {
       return createQueue(attributes, EID, null);
    }

    /**
     * This method can be used to create a Queue on which you can set permissions.
     * 
     * @param attributes
     * @param permissions
     * @return the handle created
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nUnknownRemoteRealmException
     * @throws nChannelAlreadyExistsException
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    public nQueue createQueue(nChannelAttributes attributes, Collection<nStorePermission> permissions)
    throws nUnknownRemoteRealmException, 
               nSessionPausedException, nSecurityException,
               nChannelAlreadyExistsException,
               nSessionNotConnectedException, nUnexpectedResponseException,
               nRequestTimedOutException, nIllegalArgumentException
	{
    	return createQueue(attributes, -1, permissions);
	}
    
    /**
     * This method can be used to create a Queue on which you can set permissions.
     * 
     * @param attributes
     * @param EID
     * @param permissions
     * @return the handle created
     * @throws nIllegalArgumentException
     * @throws nUnexpectedResponseException
     * @throws nUnknownRemoteRealmException
     * @throws nChannelAlreadyExistsException
     * @throws nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    private nQueue createQueue(nChannelAttributes attributes, 
                               long EID, 
                               Collection<nStorePermission> permissions) throws nUnknownRemoteRealmException, 
                                                                                nSessionPausedException, 
                                                                                nSecurityException, 
                                                                                nChannelAlreadyExistsException,
                                                                                nSessionNotConnectedException, 
                                                                                nUnexpectedResponseException, 
                                                                                nRequestTimedOutException, 
                                                                                nIllegalArgumentException
    {
        // Null attributes and the JMS engine flag are rejected before the caller's object is
        // changed.
        checkQueueAttributes(attributes);
        
        try
        {
            // Forces mode 101 on the caller's attributes, and a failure is ignored.
            attributes.setChannelMode(nChannelAttributes.QUEUE_MODE);
        } catch (Exception e)
        {
            // Ah well we tried
        } 
        // Cluster-wide is set on the caller's attributes, as in createChannel.
        attributes.getBaseAttributes().setClusterWide(isMemberOfCluster());
        com.zalvavio.nirvana.base.nStorePermission[] baseperms = null;
        if (permissions != null)
        {
            baseperms = nStorePermission.getBaseStorePermissions(permissions,nChannelAttributes.QUEUE_MODE);
        } 
        // Here -1 goes in the second argument and EID in the third. createChannel passes its event
        // id second and transID third.
        nMakeChannel make = new nMakeChannel(attributes.getBaseAttributesValidated(), -1,EID,baseperms);
        nEvent result = myEventProcessor.writeEvent(make);
        if (result instanceof nMakeChannel)
        {
            nMakeChannel makeResult = (nMakeChannel)result;
            try
            {
                // On nIllegalChannelMode, control falls through to the error checks below.
                nQueue res = myStoreManager.getQueue(makeResult.getChannelAttributes());
                if ( res != null )
                {
                    if (res.getTraceLogger().isInfoEnabled())
                    {
                        res.getTraceLogger().info("Created queue successfully. " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                    }
                }
                return res;
            } catch (nIllegalChannelMode e2)
            {
                // We cant hit this
            } 
        } else if (result instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            // A redirected create goes through getOrCreateQueue, and EID is not passed to it.
            nQueue res = myRedirectionManager.getOrCreateQueue(attributes,(nRedirection)result);
            if ( res != null )
            {
                if (res.getTraceLogger().isInfoEnabled())
                {
                    res.getTraceLogger().info("Creating queue call being redirected for queue " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                }
            }
            return res;
        } 

        nExceptionEventProcessor.checkSecurityException(result);
        nExceptionEventProcessor.checkChannelAlreadyExists(result);
        nExceptionEventProcessor.checkUnknownRemoteRealm(result);
        nExceptionEventProcessor.checkNameSpaceConflictThrowIllegal(result);
        nExceptionEventProcessor.checkIllegalArgument(result);
        throw new nUnexpectedResponseException("createQueue");
    } 

    /**
     * Use to delete a queue on the server managed by this session.
     * 
     * @param attributes
     *            An nChannelAttributes object containing a channel name
     * @throws nSessionPausedException
     *             if the nSession is currently paused
     * @throws nSessionNotConnectedException
     *             if the nSession is currently not connected to the server
     * @throws nIllegalArgumentException
     *             if the nChannelAttributes are not valid
     * @throws nSecurityException
     *             if the user does not have privileges to perform this operation
     *           
     * @throws nChannelNotFoundException
     *             if the channel name does not exist on the server
     * @throws nUnexpectedResponseException 
     *             if the server returns an unexpected response to the request 
     * @throws nRequestTimedOutException 
     * @throws nUnknownRemoteRealmException 
     */
    public void deleteQueue(nChannelAttributes attributes)
        throws nUnknownRemoteRealmException, 
               nSessionPausedException,
               nSecurityException, 
               nChannelNotFoundException, 
               nSessionNotConnectedException,
               nUnexpectedResponseException, 
               nRequestTimedOutException, 
               nIllegalArgumentException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException(
                                                "Must supply a valid non null nChannelAttributes");
        } 
        // Any exception from setChannelMode propagates before a request is sent, as in
        // deleteChannel.
        attributes.setChannelMode(nChannelAttributes.QUEUE_MODE);
        deleteStore(attributes);

    }

    /**
     * @param attributes
     * @throws nIllegalArgumentException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nUnknownRemoteRealmException
     * @throws nSecurityException
     * @throws nUnexpectedResponseException
     * @throws nChannelNotFoundException
     */
    private void deleteStore(nChannelAttributes attributes)
        throws nIllegalArgumentException,
               nSessionNotConnectedException, nSessionPausedException,
               nRequestTimedOutException, nUnknownRemoteRealmException,
               nSecurityException, nUnexpectedResponseException,
               nChannelNotFoundException
    {
        nDeleteChannel del = new nDeleteChannel(attributes.getBaseAttributesValidated());
        // The local handle is taken before the delete is sent, so it is still there for trace
        // logging after the server removes the store. It is null when this client never held the
        // store.
        com.zalvavio.nirvana.client.nAbstractChannel store = myStoreManager.get(attributes.getBaseAttributesValidated());
        nEvent reply = myEventProcessor.writeEvent(del);
        if (reply instanceof nDeleteChannel)
        {
            if ( store != null )
            {
                if (store.getTraceLogger().isInfoEnabled())
                {
                    store.getTraceLogger().info("Deleted store successfully. " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                }
            }
            // Drop the store's trace logger
            ClientEventTraceLoggerContext.getInstance().removeStoreTraceLogger(attributes.getName());
            return;
        } 
        if (reply instanceof nRedirection)
        {
            nConstants.logger.info("Being redirected");
            if ( store != null )
            {
                if (store.getTraceLogger().isInfoEnabled())
                {
                    store.getTraceLogger().info("Deleting store call being redirected for store " + ClientEventTraceLoggerContext.addChAttributesInfo(attributes) + ", conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME);
                }
            }
            // The redirect manager performs the delete, and the trace logger is still dropped
            // after it returns.
            myRedirectionManager.deleteStore(attributes,(nRedirection)reply);
            
            // Drop the store's trace logger
            ClientEventTraceLoggerContext.getInstance().removeStoreTraceLogger(attributes.getName());
            return;
        } 
        // The catch also receives the nUnexpectedResponseException thrown just above, so every
        // failure is logged and drops the trace logger before propagating. Java's precise rethrow
        // keeps the declared throws clause valid for throw e.
        try
        {
            nExceptionEventProcessor.checkSecurityException(reply);
            nExceptionEventProcessor.checkChannelNotFound(reply);
            nExceptionEventProcessor.checkUnknownRemoteRealm(reply);
            throw new nUnexpectedResponseException("deleteStore");
        } catch (Exception e)
        {
            if ( store != null )
            {
                if (store.getTraceLogger().isErrorEnabled())
                {
                    store.getTraceLogger().error("Deleting store call failed. " + "conn="+ ClientEventTraceLoggerContext.addClientConnectionInfo(myConnectionManager), CLASS_NAME, e);
                }
            }
            ClientEventTraceLoggerContext.getInstance().removeStoreTraceLogger(attributes.getName());
            throw e;
        }
    }

    /**
     * @param attributes
     * @throws nIllegalArgumentException
     */
    private void checkQueueAttributes(nChannelAttributes attributes)
        throws nIllegalArgumentException
    {
        if (attributes == null)
        {
            throw new nIllegalArgumentException(
                                                "Provide a valid non null nChannelAttributes");
        } 
        // Queues cannot use the JMS engine, so that flag is rejected here for both single and
        // batch creates.
        if (attributes.isJMSEngine())
        {
            throw new nIllegalArgumentException(
                                                "JMS engine cannot be used when creating a queue");
        } 
    }
    
    protected void registerExtensionCallback(nServerExtensionCallback callback)
    {
        myConnectionManager.registerExtensionCallback(callback);
    }
    
    protected void sendExtensionData(long extensionId, byte[] data, nEventProperties properties) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        fEventDictionary dict = null;
        if  ( properties != null)
        {
            // Null properties means the event is sent with no dictionary.
            dict = properties.myDictionary;
        }
        nServerExtensionEvent realEvent = new nServerExtensionEvent(extensionId, data, dict);
        myEventProcessor.writeEvent(realEvent);
    }
}
