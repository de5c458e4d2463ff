/*
 * Connects one client session to a realm server and keeps it connected. The constructor builds the
 * driver factory and the helper managers from the session attributes. initialise installs the
 * event handlers and then loops over connect until the server handshake succeeds or the retry
 * budget runs out. connect opens a physical connection, or a channel on a multiplex manager shared
 * with a main session, then starts or wakes the EventProcessingThread and runs a synchronous
 * handshake. That handshake records the server's session id, buffer size, realm name and URL list,
 * or it triggers a redirect. The run loop calls processEventFromConnection, and doReconnect
 * retries with backoff. The volatile myConnection, isDisconnected and isClosing are shared across
 * threads, and synchronized(this) guards connection and run loop swaps.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.nirvana.base.ConnectionFactory;
import com.zalvavio.nirvana.base.ConnectionQueueListenerWrapper;
import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.ConnectCallback;
import com.zalvavio.nirvana.base.clientimpl.SessionAttributes;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.NoOperationHandler;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.nServerExtensionHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.ReleaseDetails;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Client side implementation of client connection manager.
 */
public class ClientConnectionManagerImpl implements ClientConnectionManager
{
    /**
     * Starting buffer size of 1,048,576 bytes. It is used for the first physical connection until
     * a handshake replaces it with the server's value.
     */
    private static final int sMaximumBufferReadSize = 1024 * 1024;
    /**
     * Sentinel for both retry budgets. Each decrement checks for it first, so an unlimited budget
     * stays at -1 rather than counting down.
     */
    private static final int RETRY_UNLIMITED = -1;
	private final nSession mySession;
	private final SessionAttributes mySessionAttributes;
	private final nMulticastManager myMulticastManager;
	private final nStoreManagerImpl myStoreManager;
	private final nThreadManager myThreadManager;
	private final nQueueReaderManager myQueueReaderManager;
	private final String myUsername;
	private final Random myRandomGenerator;
	private final ClientEventDispatcher myEventDispatcher;
	private final nEventProcessorImpl myEventProcessor;
	private final String myUniqueClientAllocatedConnectionID;
	private final List<nReconnectHandler> myReconnectHandlers;
	private final fDriverFactory myDriverFactory;
    /**
     * Added to the server session id to make transaction ids. It is never reset, so ids keep
     * rising across reconnects.
     */
    private final AtomicInteger myTransactionalCounter = new AtomicInteger(0);
	private final nRealmManager myRealmManager;
	private final nExceptionListenerManager myExceptionListenerManager;
	private final nRedirectManager myRedirectionManager;
	private final nChannelIteratorManagerImpl myChannelIteratorManager;
	private final nConnectionStatisticsManager myConnectionStatisticsManager;
	private final nDurableHelper myDurableManagerHelper;
	private final nStoreManagerHelper myStoreManagerHelper;
	private final boolean isLoopConnection;
	private final boolean isAdminApiSession;
	/**
	 * Written by connect and clearConnection on different threads. Readers copy it into a local
	 * first, so the null check and the isAlive call apply to the same object.
	 */
	private volatile fConnection myConnection;
	/**
	 * Set only by requestHandshake when the server redirects to the master, and cleared at the
	 * start of each initialise attempt. It chooses which retry budget shouldRetryConnect consults,
	 * and stops connect from rotating the connection list.
	 */
	private volatile boolean followTheMasterRedirect;
	/**
	 * True from construction until a handshake succeeds. checkReconnectHandlers sets it back to
	 * true the first time a drop is noticed, and a later drop while it is still true goes down the
	 * tryAgain path instead.
	 */
	private volatile boolean isDisconnected;
	/**
	 * Once true it is never cleared here. It makes connect, doReconnect and the reconnect wait
	 * return early.
	 */
	private volatile boolean isClosing;
	private boolean isInitialised;
    /**
     * Remaining attempts for initialise, copied from the attributes. A value of -1 means
     * unlimited; any other value is decremented once per failed non-redirect attempt.
     */
    private long myInitialConnectionRetryAttempts;
    /*
     * number of retry attempts made to reconnect on receiving cluster redirect
     * This is different from initial retry attempts
     * number of retry attempts increase with number of connections
     * 0 and -1 are treated as has limited and unlimited so number of retry attempts are normalized accoringly
     */
    private long clusterRedirectInitialRetryAttempts;
	/**
	 * Backoff exponent used by reconnectDelay. It is capped at 22 and reset to 0 when the previous
	 * attempt is more than a minute old.
	 */
	private int myDelayCounter;	
	/**
	 * fTimer ticks at the start of the latest connect call. It stays 0 until the first attempt,
	 * and reconnectDelay uses it to decide whether to back off.
	 */
	private long myLastReconnectTime;
	
	/**
	 * Whether a server handshake has been completed or not
	 */
	private boolean handshakeRecd;
	/**
	 * Buffer size passed to establishConnection and to multiplex channel creation. It starts at
	 * sMaximumBufferReadSize and each successful handshake overwrites it.
	 */
	private int myServerSetMaxBufferSize;
	private boolean myMaxBufferSizeClientCheck = true;
	private long myServerSessionId;
	private long myServerTransactionTTL;
	private String myRealmName;
	private boolean isMemberOfCluster;
	private String currentMaster;
	private String rnameList;
	/**
	 * Created lazily by connect and dropped by closeCurrentRunLoop, so the next connect builds a
	 * fresh thread.
	 */
	private volatile EventProcessingThread myRunLoop;
	/**
	 * Either obtained from the main session's connection or shared with it through
	 * configureMultiplexManager. When it is connected, connect opens a logical channel on it
	 * instead of a new socket.
	 */
	private fMultiplexManager myMultiplexManager;
	private nConnectionQueueListener myConnectionQueueListener;
	private final ConnectCallback connectCallback;
    /**
     * Set only by configureMultiplexManager. getClientProvidedRname then reports this manager's
     * connection list instead of the local one.
     */
    private ClientConnectionManagerImpl myMainSessionConnectionManager = null;

    /**
     * Constructor.
     * @param uniqueClientAllocatedConnectionID the unique client allocated id
     * @param session                           the slave session
     * @param sessionAttributes                 the attributes for the session
     * @param threadManager                     the manager controlling the threads
     * @param queueReaderHelper                 the helper providing the queue reader manager
     * @param channelIteratorHelper             the helper providing the channel iterator manager
     * @param redirectManagerHelper             the helper for the redirect manager
     * @param storeManagerHelper                the helper providing the store manager
     * @param durableManagerHelper              the helper for the durable manager
     * @param username                          the username for the connection
     * @param password                          the password for the connection
     * @param isAdminApiSessionArg              whether this is an admin api session
     * @param connectCallback                   call back to report connect events
     * @param userDefinedSessionHeaders         custom http headers for the session
     * @param urlParameters                     custom url parameters for the session
     */
	public ClientConnectionManagerImpl(String uniqueClientAllocatedConnectionID, nSession session,
			SessionAttributes sessionAttributes, nThreadManager threadManager, nQueueReaderManagerHelper queueReaderHelper, 
			nChannelIteratorHelper channelIteratorHelper, nRedirectManagerHelper redirectManagerHelper,
            nStoreManagerHelper storeManagerHelper, nDurableHelper durableManagerHelper, 
            String username, String password, boolean isAdminApiSessionArg, ConnectCallback connectCallback, 
            Set<fCustomHTTPRequestHeader> userDefinedSessionHeaders, String urlParameters) {
        // A class-level call on fURLDriver, so the parameters are not held by this instance.
        setHTTPURLParameters(urlParameters);
        this.mySession = session;
		this.mySessionAttributes = sessionAttributes;
		this.myInitialConnectionRetryAttempts = this.mySessionAttributes.getInitialConnectionRetryCount(); 
		this.myThreadManager = threadManager;
		this.myUsername = username;
		if (myUsername != null) {
			this.myDriverFactory = new fDriverFactory(myUsername, password, sessionAttributes.getLowestSupportedRelease(),userDefinedSessionHeaders);
		} else {
			this.myDriverFactory = new fDriverFactory(sessionAttributes.getLowestSupportedRelease(),userDefinedSessionHeaders);
		}
		// Only the first group of connection details seeds the factory. getSessionAttributesList
		// flattens every group.
		myDriverFactory.clearAndSetConnectionList(this.mySessionAttributes.getConnectionDetails().get(0));
		this.myRandomGenerator = new Random();
		this.myReconnectHandlers = new ArrayList<>();
		this.isLoopConnection = false;
		this.isInitialised = false;
		this.myUniqueClientAllocatedConnectionID = uniqueClientAllocatedConnectionID;
		this.isDisconnected = true;
		this.isClosing = false;
		this.handshakeRecd = false;
		this.myRealmName = "";
		this.rnameList = "";
		this.myServerSetMaxBufferSize = sMaximumBufferReadSize;
		this.myDriverFactory.configureSSL(mySessionAttributes);
		isAdminApiSession = isAdminApiSessionArg;
		// Created empty here; initialise fills it with handlers before the first connect, so
		// handshake replies and redirects can be dispatched.
		myEventDispatcher = new ClientEventDispatcher(127,
				nRuntime.sDevelopersBuild);
		myRealmManager = new nRealmManagerImpl();
		myExceptionListenerManager = new nExceptionListenerManagerImpl(myThreadManager);
        myQueueReaderManager = new nQueueReaderManagerImpl(queueReaderHelper);
		myStoreManager = new nStoreManagerImpl(mySession, this.myThreadManager, this, myQueueReaderManager, storeManagerHelper, myExceptionListenerManager);
		myChannelIteratorManager = new nChannelIteratorManagerImpl(channelIteratorHelper);
		myEventProcessor = new nEventProcessorImpl(this, myEventDispatcher);
		// Multicast is wired to the event processor only when the runtime flag is on. Otherwise a
		// bare manager is used, and requestHandshake reports its isEnabled state to the server.
		if (nRuntime.sEnableMulticast) {
			myMulticastManager = new nMulticastManager(myEventProcessor, myThreadManager);
		} else {
			myMulticastManager = new nMulticastManager();
		}
		myRedirectionManager = new nRedirectManagerImpl(username, redirectManagerHelper);
		myConnectionStatisticsManager = new nConnectionStatisticsManagerImpl(this);
		myDurableManagerHelper = durableManagerHelper;
        myStoreManagerHelper = storeManagerHelper;

		this.clusterRedirectInitialRetryAttempts = this.myInitialConnectionRetryAttempts == RETRY_UNLIMITED
                ? RETRY_UNLIMITED : (this.myInitialConnectionRetryAttempts + 1L) * myDriverFactory.getConnectionList().size() + 1L; 

		this.connectCallback = connectCallback;
	}

	@Override
	public void close() {
        // Shutdown order: isClosing is set first so connect, doReconnect and the reconnect wait
        // bail out. Blocked requesters are released before the socket closes, and the run loop is
        // stopped before the dependent managers are closed.
        Constants.logger.debug("Closing session " +  this.myUniqueClientAllocatedConnectionID);
        isClosing = true;
		// stop processing notifications
		// if we have a sleeping thread in a publish command then we want to give the notification thread exit a chance 
		// to run so this will unlock the publisher and force him to re-check if there is a message ready
		// The order of this call is important for the block read calls so the main thread doing the block will be forced to exit
		// should he issue the read before the processInput method exits which is called below when the event processing thread exits
		myEventProcessor.releaseRequests();
		myEventDispatcher.close();
		
		clearConnection();
		
		myEventProcessor.close();
		closeCurrentRunLoop();
		myRedirectionManager.close();
		myStoreManager.close();
		myMulticastManager.clear();
		myChannelIteratorManager.close();
	}
	
	@Override
    public boolean isPaused() {
        return this.mySession.isPaused();
    }

	@Override
	public void addReconnectHandler(nReconnectHandler nReconnectHandler) {
		// A null handler is ignored; add and remove lock the list.
		if (nReconnectHandler != null) {
			synchronized (myReconnectHandlers) {
				myReconnectHandlers.add(nReconnectHandler);
			}
		}
	}

	@Override
	public void removeReconnectHandler(nReconnectHandler nReconnectHandler) {
		if (nReconnectHandler != null) {
			synchronized (myReconnectHandlers) {
				myReconnectHandlers.remove(nReconnectHandler);
			}
		}
	}

	/**
	 * Tells every reconnect handler the session dropped. A Throwable from one handler is logged
	 * and the rest are still called.
	 */
	private void handleDisconnect() {
		if (Constants.logger.isDebugEnabled() && !myReconnectHandlers.isEmpty()) {
			Constants.logger.debug(myReconnectHandlers.size()
					+ " reconnect handlers are present. calling 'disconnected()' on reconnect handlers. session: " + myUniqueClientAllocatedConnectionID);
		}
		for (nReconnectHandler nReconnectHandler : myReconnectHandlers) {
			try {
				nReconnectHandler.disconnected(mySession);
			} catch (Throwable t) {
				Constants.logger.log(t);
			}
		}
	}
	
	/**
	 * Traverse through all registered nReconnectHandlers and call tryAgain(). if any of the reconnect handler returns false then
	 * reconnect logic will stop executing.
	 * 
	 * @return true if it should try to connect again.
	 */
	private boolean shouldTryAgain() {
		if (isClosing) {
			return false;
		}
		for (nReconnectHandler nReconnectHandler : myReconnectHandlers) {
			try {
				if (!nReconnectHandler.tryAgain(mySession)) {
					if (Constants.logger.isDebugEnabled()) {
						Constants.logger.debug("custom reconnect logic found, default reconnect logic will not be used for session " + myUniqueClientAllocatedConnectionID);
					}
					return false;
				}
			} catch (Throwable t) {
				Constants.logger.log(t);
			}
		}
		return true;
	}

	/**
	 * Called at the end of a successful doReconnect. Each handler's failure is logged without
	 * stopping the others.
	 */
	private void handleReconnected() {
		if (!myReconnectHandlers.isEmpty() && Constants.logger.isDebugEnabled()) {
			Constants.logger.debug(myReconnectHandlers.size()
					+ " reconnect handlers found. calling 'reconnected()' on reconnect handlers for session " + myUniqueClientAllocatedConnectionID);
		}
		for (nReconnectHandler nReconnectHandler : myReconnectHandlers) {
			try {
				nReconnectHandler.reconnected(mySession);
			} catch (Throwable t) {
				Constants.logger.log(t);
			}
		}
	}



    public String getUniqueClientAllocatedID() {
		return myUniqueClientAllocatedConnectionID;
	}

	boolean isLoopConnection()
	{
		return isLoopConnection;
	}
	
	@Override
    public boolean isInitialised()
	{
		return isInitialised;
	}
	@Override
    public boolean isConnected()
	{
		// Connected requires not closing, a completed handshake (isDisconnected false) and a live
		// connection object.
		fConnection c = myConnection;
		return (!isClosing && !isDisconnected && c != null && c.isAlive());
	}

	public boolean isClosing()
	{
		return isClosing;
	}

	/**
	 * Unlike isConnected this ignores isDisconnected, so it is already true while a handshake is
	 * still in progress.
	 */
	public boolean isAlive()
	{
		fConnection c = myConnection;
		return (!isClosing && c != null && c.isAlive());
	}
	
	void processEventFromConnection()
	{
		// Keep the connection that was read from, so only that one is cleared on failure
        fConnection temp = null;
		try {
			temp = getBaseConnection();
			
			// Blocking read on the current connection. Any failure, including a non-event object
			// failing the cast, lands in the catch.
			myEventProcessor.processEvent((nEvent)temp.read());
			
		} catch (Exception e) 
		{
            if (Constants.logger.canLog(fLogLevel.INFO)) {
                Constants.logger.info("Connection closing due to following Exception: " + e.getMessage() + " - " + getLocalPort() + " => " + mySessionAttributes);
                Constants.logger.trace(e);
            }

			// The connection is cleared only if it is still the one that failed. A reconnect on
			// another thread may already have installed a new connection, which must stay open. If
			// getBaseConnection itself threw, temp is null and nothing is cleared.
			synchronized(this)
			{
				if(myConnection != null && myConnection.equals(temp)) {
					clearConnection();
					myEventProcessor.releaseRequests();
				}
			}

		}
	}
	/**
	 * Used in log lines; it yields 0 when there is no live connection.
	 */
	int getLocalPort() {
	    try {
	        return getBaseConnection().getDriver().getLocalPort();
	    } catch (nSessionNotConnectedException e) {
	        return 0;
	    }
	}

	@Override
    public void initialise(EventHandlerInitialiser initializer, boolean sessionThreadsDaemon) throws nRealmUnreachableException,
            nSessionNotConnectedException, nSecurityException {
	    int initialiseToken = 0;
	    // Records the daemon choice before connect creates the run loop thread that reads it.
	    mySessionAttributes.isSessionThreadsDaemon(sessionThreadsDaemon);
		boolean retry =false;
		Exception exceptionWhileInitialise = null;
		try {
	        initializer.initialiseEventHandlers(myEventDispatcher, this);
            // Each pass makes one connect attempt, and this loop adds no pause between attempts. A
            // failure clears the connection and, unless it was a redirect, spends from the initial
            // budget. With a count of 3 the budget goes 2, 1, 0, giving three attempts in all.
            do {
	            exceptionWhileInitialise = null;
	            retry = false;
	            try {
	                followTheMasterRedirect = false;
	                connect();
	            } catch (Exception e) {
	                exceptionWhileInitialise = e;
	                initialiseToken++;

	                if (Constants.logger.isWarningEnabled()) {
	                    Constants.logger.warn("Failed to connect to Realm on attempt " + initialiseToken + " - " + mySessionAttributes, e);
	                }
                    
	                clearConnection();
	                
	                // In case of redirect to cluster, retry is based on initial retry attempt plus number of connections 
	                // So myInitialConnectionRetryAttempts counter should not decrement here, the redirect counter is already decremented in case of redirect
	                if (!followTheMasterRedirect){
	                    // A configured count of 0 (or any negative value except -1) means no
	                    // retries. Not-connected and security failures are rethrown at once,
	                    // except a security failure saying no cluster has formed yet. Other
	                    // exceptions fall to shouldRetryConnect, which returns false with a zero
	                    // budget.
	                    if (mySessionAttributes.getInitialConnectionRetryCount() <= 0
	                            && mySessionAttributes.getInitialConnectionRetryCount() != RETRY_UNLIMITED) {
	                        if (e instanceof nSessionNotConnectedException) {
	                            throw (nSessionNotConnectedException) e;
	                        } else if (e instanceof nSecurityException) {
	                            if (!e.getMessage().contains("Disconnected since no cluster has been formed yet"))
	                                throw (nSecurityException) e;
	                        }
	                    } else if (myInitialConnectionRetryAttempts != RETRY_UNLIMITED) {
	                        myInitialConnectionRetryAttempts--;
	                    }
	                }
	                retry = shouldRetryConnect();
                }
            } while (retry);
            
            // Still disconnected means no handshake ever succeeded, including when connect
            // returned early because the session is closing. The last failure becomes the cause.
            if (isDisconnected) {
                nRealmUnreachableException exception = new nRealmUnreachableException("Realm was still unreachable after max retry count - "
                        + mySessionAttributes.getInitialConnectionRetryCount());

                if (exceptionWhileInitialise != null) {
                    exception.initCause(exceptionWhileInitialise);
                }

                throw exception;
            }
            isInitialised = true;
	    } finally {
	        // Runs on every failure path, thrown or not. It stops the run loop, drops the
	        // connection and frees waiting requesters.
	        if (!isInitialised) {
	            Constants.logger.error("The connection failed to initialize. ID: " + myUniqueClientAllocatedConnectionID);
	            closeFailedInitialise();
	        }
	    }
	}

    /**
     * A redirect spends the larger cluster budget, which requestHandshake decrements. Any other
     * failure spends the initial budget, which initialise decrements.
     */
    private boolean shouldRetryConnect() {
        if(followTheMasterRedirect) {
            return 
                clusterRedirectInitialRetryAttempts == RETRY_UNLIMITED || clusterRedirectInitialRetryAttempts > 0; 
        } else {
            return 
                    myInitialConnectionRetryAttempts == RETRY_UNLIMITED || myInitialConnectionRetryAttempts > 0; 
        }
    }

	void closeFailedInitialise() {
		closeCurrentRunLoop();
		clearConnection();
		myEventProcessor.releaseRequests();
	}
	
	/**
	 * Handles one reconnect round. Before initialise completes, checkReconnectHandlers does
	 * nothing. Afterwards the first call reports the drop and later calls ask tryAgain. A failed
	 * attempt only clears the connection, so isDisconnected stays true for the next round.
	 */
	void doReconnect()
	{
		boolean isDebugEnabled = Constants.logger.isDebugEnabled();
		if (isDebugEnabled) {
			Constants.logger.debug("reconnecting  session " + myUniqueClientAllocatedConnectionID);
		}

		if (!isClosing) {
			myEventProcessor.releaseRequests(); // unblock anyone stuck in a publish case
			myMulticastManager.clear(); // clear the multicast subscriptions due to checksum handshake - we last known about are now invalid

			// May set isClosing through tryAgain; the isClosing check after the delay catches
			// that.
			checkReconnectHandlers();
			
			// With reconnect disabled the session is marked closing, so every later doReconnect
			// call skips its body.
			if (mySessionAttributes.isDisableReconnect()) {
				Constants.logger.debug("Reconnect is disabled, clearing the connection ID: " + myUniqueClientAllocatedConnectionID );
				isClosing = true;
				clearConnection();
				closeCurrentRunLoop();
				return;
			}
			try {
				reconnectDelay();
				
				// isClosing can be set by close() or tryAgain while this thread sleeps in
				// reconnectDelay.
				if (isClosing)
					return;
				
				/**
				 * When multiplexing wait for all sockets to reconnect and then attempt to reconnect
                 * They make take some time to fully appear so we need to use a mutex
				 */
				if (myMultiplexManager != null) {
					synchronized(myMultiplexManager.myReconnectMutex) {
					connect();
					}
				} else {
					connect();
				}
				
				// The queue listener was attached to the old connection object, so it is attached
				// again to the new one.
				if (myConnectionQueueListener != null) {
					try {
						getBaseConnection().addConnectionQueueListener(new ConnectionQueueListenerWrapper(myConnectionQueueListener));
					} catch (Exception e) {
						Constants.logger.error(e);
					}
				}
				if (isDebugEnabled) {
					Constants.logger.debug("session " + myUniqueClientAllocatedConnectionID + " reconnected, validating all cached stores");
				}
				// Stores are revalidated and channel iterators restored before user reconnect
				// handlers are told, so handlers see a usable session.
				myStoreManager.connectionReconnected();
				if (isDebugEnabled) {
					Constants.logger.debug("reconnect channel iterators for session " + myUniqueClientAllocatedConnectionID);
				}
				myChannelIteratorManager.reconnect();
				handleReconnected();
			} catch (Exception e) {
				Constants.logger.error("Reconnection attempt failed due to " +  e.getMessage());
				clearConnection();
			}
		}

	}

    private void checkReconnectHandlers() {
        if (isInitialised()) {
			// DISCONNECTED - standard reconnect handlers
			if (!isDisconnected) {
				isDisconnected = true;
				handleDisconnect();
				myStoreManager.connectionDisconnected();
			} else {
                // ASK TRYAGAIN IF WE SHOULD RETRY
				reconnectTryAgain();
			}
		}
    }

    private void reconnectTryAgain() {
        // tryAgain is like a ping to say should we reconnect again in so many seconds
        if (!shouldTryAgain()) {
            Constants.logger.debug("TryAgain is disabled, closing the connection. ID: " + myUniqueClientAllocatedConnectionID);
        	isClosing = true;
        }
        if (isClosing) {
            clearConnection();
            closeCurrentRunLoop();
        }
    }

    /**
     * With reconnect-immediately, the wait is the configured interval. Otherwise the first
     * reconnect waits 1000 ms. A retry whose previous attempt started under 60 s ago waits
     * counter² × 1000 plus a random 0–9999 ms; for counter 3 that is 9000 to 18999 ms, and counter
     * 22 gives a 484000 ms base. If the last attempt is older, the counter resets and the wait is
     * 1000 ms.
     */
    private void reconnectDelay() throws InterruptedException {
        long RANDOM_MAX_RANGE_MILLIS = 10000L;
        long normalDelay= 1000;
		if(mySessionAttributes.isReconnectImmediately()) {
			normalDelay = mySessionAttributes.getReconnectInterval();
		} else {
			if (myLastReconnectTime != 0) {
				if (fTimer.getTicks() - myLastReconnectTime < (long)60*1000) {
					myDelayCounter++;
					if (myDelayCounter > 22) myDelayCounter = 22;
					
					normalDelay =  (myDelayCounter*myDelayCounter*1000) + Math.abs(myRandomGenerator.nextLong() % RANDOM_MAX_RANGE_MILLIS);
				} else {
					myDelayCounter = 0;
				}
			} 
		}
		if (Constants.logger.isDebugEnabled()) {
			Constants.logger.debug("Session " + myUniqueClientAllocatedConnectionID + " waiting for " + (normalDelay)  + "ms before reconnecting");
		}
		// The wait runs in 100 ms sleeps so a close is noticed within about 100 ms.
		long futureNow = (normalDelay) + fTimer.getTicks();
		while (fTimer.getTicks() < futureNow) {
			Thread.sleep(100L);
			if (isClosing) {
				Constants.logger.debug("Session " + myUniqueClientAllocatedConnectionID + " is closing, stop waiting for reconnect");
				break;
			}
		}
	}

	private void connect() throws nBaseClientException, IOException {
		// Stamped before the closing check, so reconnectDelay measures from the start of each
		// attempt, whether it succeeded or failed.
		myLastReconnectTime = fTimer.getTicks();

		if (isClosing)
			return;
		Constants.logger.warn("Session " + myUniqueClientAllocatedConnectionID + " attempting connection to " + myDriverFactory.toString());

		try {
			fConnection c = null;
			boolean multiplexed = false;
			synchronized(this) {
				// With no shared manager, or one that has lost its connection, this session opens
				// the physical connection itself. In the second case, multiplexed is set so the
				// manager is re-pointed at it after the handshake. Otherwise a logical channel on
				// the live manager is used.
				if (myMultiplexManager == null || !myMultiplexManager.isConnected()) {
					c = establishConnection();
					setBaseConnection(c);
					if (getBaseConnection() instanceof fLoopConnection) {
						LoopEventCallback callback = new LoopEventCallback(myEventProcessor, mySession);
						((fLoopConnection) getBaseConnection()).registerHandler(callback);
					}
					multiplexed = (myMultiplexManager != null);
				} else {
					c = setupMultiplexChannel();
					setBaseConnection(c);
				}
			}

			synchronized(this)
			{
				// The run loop is created once and then only woken. notifyAll releases any thread
				// waiting on its monitor now that a connection exists.
				if( myRunLoop == null ) {
					myRunLoop = new EventProcessingThread( this , mySessionAttributes.isSessionThreadsDaemon());
				}
			}

			synchronized( myRunLoop )
			{
				myRunLoop.notifyAll();
			}

            if (connectCallback != null) {
                connectCallback.connectionEstablished(this);
            }

			// isDisconnected is cleared only after the handshake succeeds, so a redirect or
			// refused handshake leaves the session disconnected.
			requestHandshake();
			isDisconnected = false;

			if (multiplexed) {
				myMultiplexManager.reconnectDriver(getBaseConnection());
			}
		} catch (nBaseClientException e) {
            if (connectCallback != null) {
                connectCallback.connectionFailed(this, e);
            }

			if(!followTheMasterRedirect) {
				myDriverFactory.rotateConnectionList();
			}
			throw e;
		}
	}

	/**
	 * Under the lock so connect and validateRunThreadIsSafe never see a half-replaced thread.
	 * Setting the field to null makes the next connect create a new one.
	 */
	private void closeCurrentRunLoop()
	{
		synchronized(this)
		{
			if( myRunLoop != null )
			{
				myRunLoop.setExit();
				myRunLoop = null;
			}
		}
	}

	private void requestHandshake() throws nBaseClientException, nSessionNotConnectedException {
		Constants.logger.debug("requesting server handshake session :" + myUniqueClientAllocatedConnectionID);
        // Cleared first so awaitingServerHandshake reports true for the whole exchange.
        this.handshakeRecd = false;
		// Sends the last server session id received, which is 0 before the first successful
		// handshake.
		nServerHandshake hs = new nServerHandshake(myServerSessionId, 0);
		hs.setSyncMode(true);
		boolean followTheMaster = this.mySessionAttributes.isFollowTheMaster();
		hs.setFollowTheMaster(followTheMaster);
		hs.setMulticastSupport(this.myMulticastManager.isEnabled());
		hs.setRequestUnthrottledConnection(this.mySessionAttributes.isRequestUnthrottledConnection());
		hs.setAdmin(this.isAdminApiSession);

		// The realm name field carries the session name, or the client app id joined with it, in
		// which case the request is also marked as carrying an app id.
		if(StringUtils.isEmpty(this.mySessionAttributes.getClientAppID())) {
			hs.setRealmName(mySessionAttributes.getSessionName());
		} else {
			hs.markClientAppIdSet();
			hs.setRealmName(nConstants.joinClientAppIDAndSessName(this.mySessionAttributes.getClientAppID(),this.mySessionAttributes.getSessionName()));
		}
		hs.setSendMasterRealm(this.isAdminApiSession || followTheMaster);

		// Sync mode: the reply to this request is returned directly as r.
		nEvent r = myEventProcessor.writeEvent(hs);
		if (r.getId() == nEventFactory.SERVER_HANDSHAKE) { // its the server handshake
			nServerHandshake serverHandshake = (nServerHandshake) r;
			serverHandshake.getBuildName();
			// Master redirect: the redirect budget is spent, the redirect is dispatched, this
			// connection is dropped and the flag is set. The thrown exception then sends
			// initialise to the redirect budget and keeps connect from rotating the list.
			if (serverHandshake.isFollowTheMaster()) {
				// Due to re-direct we can decrement retry count here 
			    if (this.clusterRedirectInitialRetryAttempts != RETRY_UNLIMITED) {
			        this.clusterRedirectInitialRetryAttempts--; 
			    }
				myEventDispatcher.handleServerOriginatingEvent(new nServerRedirect(serverHandshake.getMasterRealm()));
				clearConnection();
				followTheMasterRedirect = true;
				throw new nSessionNotConnectedException("Being Redirected");
			} else {
				myServerSessionId = serverHandshake.getSessionId();
				myServerTransactionTTL = serverHandshake.getTransactionTTL();
				myRealmName = serverHandshake.getRealmName();
				// The server value is narrowed from long to int and applied to the live connection
				// immediately.
				this.myServerSetMaxBufferSize = (int) serverHandshake.getMaxBufferSize();
				this.getBaseConnection().setBufferSize(this.myServerSetMaxBufferSize);
				myMaxBufferSizeClientCheck = serverHandshake.getMaxBufferSizeClientCheck();
				isMemberOfCluster = serverHandshake.isMemberOfCluster();
				if(serverHandshake.sendMasterRealm()) {
					currentMaster = serverHandshake.getMasterRealm();
				}
				setRNameList(serverHandshake.getServerRNames());
				// Multiplexed drivers are skipped; every other driver gets the server-reported
				// user and host as its subject.
				if (!(this.getBaseConnection().getDriver() instanceof fMultiplexDriver)) {
					getBaseConnection().getDriver().setSubject(new fSubject(serverHandshake.getClientUser(),serverHandshake.getClientHostName(),true));
				}
				this.handshakeRecd = true;
				
				if (Constants.logger.isWarningEnabled()) {
					Constants.logger.warn("Session " + myUniqueClientAllocatedConnectionID + " has been established" +
							" with Session ID: "    + Long.toHexString(myServerSessionId) +  
							" Local Socket: "  + getBaseConnection().getDriver().getLocalId() +  
                            " Remote Socket: " + getBaseConnection().getDriver().getId());
				}
				Constants.logger.info("Session " + myUniqueClientAllocatedConnectionID + " has connected to realm with name: " + myRealmName);
			}
		} else if ( r.getId() == nEventFactory.EXCEPTION ) { // Server Reasons 
			nExceptionEvent ee = (nExceptionEvent) r;
			throw nExceptionFactory.getException(ee.getExceptionId(), ee.toString());
		}
		else if (r.getId() == nEventFactory.SECURITY_EXCEPTION) {
			if(!nConstants.doReconnectAfterACLRevoked()) {
				if (Constants.logger.isWarningEnabled()) {
					Constants.logger.warn("User=" + myUsername + " not authorised on Realm Server" + ", stopping runLoop - " + getLocalPort() + " => " + mySessionAttributes);
				}
				mySession.close();
			}
			throw new nSecurityException(((nSecurity) r).getMessage());
		} else {
			myEventDispatcher.handleServerOriginatingEvent(hs);
			// The message names the class of the unexpected response.
			String message = "Unexpected response to handshake request, " + r.getClass().toString();
			throw new nUnexpectedResponseException(message);
		}
	}

	// Builds the server provided URL list, replacing wildcard hosts with the host currently connected to
	private void setRNameList(String namesList) throws nSessionNotConnectedException {
		if(namesList.trim().length() > 0) {
			StringTokenizer toks = new StringTokenizer(namesList, ",");
			String myRemoteName = getBaseConnection().getConnectionDetails().getHost();
			boolean isFirst = true;
			StringBuilder sb = new StringBuilder();
			while (toks.hasMoreElements()) {
				String element = toks.nextElement().toString();
				try {
					fConnectionDetails cd = new fConnectionDetails(element);
					//now set the host name to the one we are currently connected to
					if (!myRemoteName.isEmpty() && cd.getHost().equalsIgnoreCase("0.0.0.0") ){
						cd = new fConnectionDetails(cd.getDriverType(), myRemoteName, cd.getPort(), cd.getFile());
					}
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(",");
					}
					sb.append(cd);
				} catch (Exception e) {
					// malformed entries are skipped
				}
			}
			this.rnameList = sb.toString();
		}
	}

	/**
	 * Opens a logical channel on the shared manager using this session's username and current
	 * buffer size.
	 */
	private fConnection setupMultiplexChannel() throws IOException
	{
		return myMultiplexManager.create(myUsername, this.myServerSetMaxBufferSize);
	}

	/**
	 * Authentication failures become nSecurityException. Every other failure becomes
	 * nRealmUnreachableException, and the original is attached as cause only when it has a cause
	 * of its own.
	 */
	private fConnection establishConnection() throws nRealmUnreachableException, nSecurityException
	{
		try {
			Constants.logger.warn("Establishing connection for" + " session " + myUniqueClientAllocatedConnectionID);
			return ConnectionFactory.getConnectionFactory().establishConnection(myDriverFactory, this.myServerSetMaxBufferSize, isAdminApiSession);
		} catch (fAuthenticationException e) {
			Constants.logger.error("Security exception while establishing connection for" + " session " + myUniqueClientAllocatedConnectionID);
			nSecurityException me = new nSecurityException(e.getMessage());
			me.initCause(e);
			throw me;
		} catch (Exception e) {
			nRealmUnreachableException me = new nRealmUnreachableException(e.getMessage());
			if (e.getCause() != null) {
				me.initCause(e);
			}
			throw me;
		}
	}

	/**
	 * Synchronized with connect and with processEventFromConnection's check. The realm name is
	 * reset so the next disconnect logs only when a realm was known. myConnection is nulled even
	 * if close throws; isDisconnected is left unchanged.
	 */
	synchronized void clearConnection()
	{
		try
		{
			if (myConnection != null)
			{
				if(Constants.logger.isWarningEnabled()) {
					Constants.logger.warn("Session " + myUniqueClientAllocatedConnectionID + " has been disconnected" +
							" with Session ID: "    + Long.toHexString(myServerSessionId) +  
							" Local Socket: "  + myConnection.getDriver().getLocalId() +  
                            " Remote Socket: " + myConnection.getDriver().getId());
				}
				if (!myRealmName.isEmpty()) {
					Constants.logger.info("Session " + myUniqueClientAllocatedConnectionID+ " has disconnected from realm with name: " + myRealmName);
				}
				myRealmName = "";
				myConnection.close();
			}
		}
		catch (Exception e)
		{
			Constants.logger.trace("Session " + myUniqueClientAllocatedConnectionID + " during closing socket raised exception " + e.getMessage());
		}
		finally
		{
			myConnection = null;
		}
	}

	@Override
    public boolean isMaxBufferSizeClientCheck() {
		return myMaxBufferSizeClientCheck;
	}

	@Override
    public int getServerProvidedMaxBufferSize() {
		return myServerSetMaxBufferSize;
	}

	/**
	 * Pairs the client-side URL list with the release that the server reported at login.
	 */
	@Override
    public ReleaseDetails getServerReleaseIdentifier() throws nSessionNotConnectedException {
		return new ReleaseDetails(getClientProvidedRname(), getBaseConnection().getDriver().getLoginResponse().getRemoteRelease());
	}

    @Override
    public ReleaseDetails getConnectionProtocol() throws nSessionNotConnectedException {
        return new ReleaseDetails(getClientProvidedRname(),
                getBaseConnection().getFactory().getReleaseIdentifier().getReleaseIdentifier());
    }

	/**
	 * Called on a secondary session with the main one. If the main session has no manager yet, its
	 * live connection is switched to a multiplexed driver and that driver's manager is taken. Both
	 * then share it. If the main session is not connected, the failure is logged and this session
	 * stays unshared.
	 */
	@Override
	public void configureMultiplexManager(ClientConnectionManager connectionManager) {
	    ClientConnectionManagerImpl connectionManagerImpl = (ClientConnectionManagerImpl) connectionManager;
        try
        {
            if( connectionManagerImpl.myMultiplexManager == null )
            {
                connectionManagerImpl.getBaseConnection().initialiseMultipexedDriver(null);
                connectionManagerImpl.myMultiplexManager = ((fMultiplexDriver)connectionManagerImpl.getBaseConnection().getDriver()).getManager();
            }
            myMultiplexManager = connectionManagerImpl.myMultiplexManager;
            myMainSessionConnectionManager = connectionManagerImpl;
        }
        catch( Exception e )
        {
            Constants.logger.warn(e);
        }
	}

	public fConnection getConnection() {
		return myConnection;
	}

	public fDriverFactory getDriverFactory() {
		return myDriverFactory;
	}

    /**
     * Parses the handshake-supplied URL list and replaces the factory's list with its first realm
     * group.
     */
    @Override
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException {
	    myDriverFactory.clearAndSetConnectionList(UrlProcessor.createConnectionList(UrlProcessor.processURL(rnameList).getRNames().get(0)));
    }

	public void updateConnectionListWithServerList(Collection<fConnectionDetails> serverRealms)
	{
		myDriverFactory.clearAndSetConnectionList(serverRealms);
	}

	@Override
    public void setPrincipals(String[] principals) {
		this.myDriverFactory.setPrincipals(principals);
	}
    boolean awaitingServerHandshake()
    {
        return !handshakeRecd;
    }
	@Override
    public long getServerProvidedSessionID()
	{
		return myServerSessionId;
	}

	@Override
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException
	{
		return this.getBaseConnection().getSubject();
	}

	@Override
    public long getServerProvidedTransactionTTL() {
		return myServerTransactionTTL;
	}

	@Override
    public String getServerProvidedRealmName() throws nSessionNotConnectedException
	{
		if (!isConnected()) {
			throw new nSessionNotConnectedException("The session is not currently connected");
		}
		return myRealmName;
	}

	@Override
    public boolean isMemberOfCluster() {
		return isMemberOfCluster;
	}

	public String getCurrentMaster() {
		return currentMaster;
	}

	@Override
    public String getServerProvidedURLList() {
		return rnameList;
	}

	/**
	 * The predicate is true for events that are not allowed while the session is paused.
	 */
	@Override
    public void releaseRequests() {
		Predicate<nEvent> eventFilterPredicate = event -> !Constants.isEventAllowedOnSessionPause(event);
		myEventProcessor.releaseRequests(eventFilterPredicate);
	}

	@Override
    public void unblockThread(String subID) {
		myEventProcessor.unblockThread(subID);
	}

	@Override
    public void setHTTPURLParameters(String urlParameterstring)
    {
        fURLDriver.setHTTPURLParameter(urlParameterstring);
    }

	public long getOutputByteCount() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getOutputByteCount();
	}

	public long getInputByteCount() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getInputByteCount();
	}

	public long getQueueSize() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getQueueSize();
	}

	public long getEventTxCount() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getEventTxCount();

	}

	public long getEventRxCount() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getEventRxCount();
	}

	int getCurrentResponseTime() throws nSessionNotConnectedException {
		fConnection c = getBaseConnection();
		return c.getCurrentResponseTime();
	}

	@Override
    public String getLocalHostAndPort() throws nSessionNotConnectedException {
		String hostAndPort = "";

		fConnection connection = getBaseConnection();
		if (connection.getLocalID() != null) {
			if (connection.getLocalID().equals("Not Connected")) {
				fConnectionDetails connectionDetails = connection.getConnectionDetails();
				hostAndPort = connectionDetails.getDriverType().toString() + "://" + connectionDetails.getHost() + ":" + connectionDetails.getPort();
			} else {
				hostAndPort = connection.getLocalID();
			}
		}
		return hostAndPort;
	}


	@Override
	public nDurableHelper getDurableManagerHelper() {
		return myDurableManagerHelper;
	}

	public nStoreManagerHelper getStoreManagerHelper() {
		return myStoreManagerHelper;
	}
	
    /**
     * Only URL drivers carry third-party cookies; other drivers give an empty string.
     */
    @Override
    public String getThirdPartyCookies() throws nSessionNotConnectedException {
        fDriver driver = getBaseConnection().getDriver();
        if (driver instanceof fURLDriver)
            return ((fURLDriver) driver).get3rdPartyCookies();
        else
            return "";
    }

    @Override
    public String getRemoteUrl() throws nSessionNotConnectedException {
        fDriver driver = getBaseConnection().getDriver();
        return driver.getProtocolIdentifier() + "://" + driver.getId() + driver.getFile();
    }
    /**
     * One queue listener per connection. The listener is stored even with no connection, so
     * doReconnect can attach it to the next connection.
     */
    void addInternalConnectionQueueConnectionListener(nConnectionQueueListener connectionListener) throws nIllegalArgumentException {
        fConnection connection = getConnection();
        if( connection != null && connection.getConnectionQueueListener() != null ) {
            throw new nIllegalArgumentException("You have already registered a connection listener");
        }
        myConnectionQueueListener = connectionListener;
        if (connection != null) {
            connection.addConnectionQueueListener(new ConnectionQueueListenerWrapper(myConnectionQueueListener));
        }
    }

    /**
     * A different listener is rejected only when one is registered; with none registered, any
     * argument clears the stored listener and the connection's listener.
     */
    void removeInternalConnectionQueueListener(nConnectionQueueListener connectionListener) throws nIllegalArgumentException {
        if (myConnectionQueueListener != null && !myConnectionQueueListener.equals(connectionListener)) {
            throw new nIllegalArgumentException("Listener not registered");
        }
        myConnectionQueueListener = null;
        fConnection connection = getConnection();
        if (connection != null) {
            connection.removeConnectionQueueListener();
        }
    }

    /**
     * Example: server session id 4096 and counter values 0, 1, 2 give ids 4096, 4097, 4098.
     */
    @Override
    public long allocateTransactionID(final nAbstractChannel transactionalChannel) {
        return myServerSessionId + myTransactionalCounter.getAndIncrement();
    }

    @Override
    public String getClientAllocatedSessionID() {
        return this.myUniqueClientAllocatedConnectionID;
    }

    /**
     * Produces {localURL=..., remoteURL=..., serverProvidedSID=<hex>, clientAllocatedSID=...}. The
     * remote URL is the first entry of the flattened attribute list, and the local part reads NOT
     * CONNECTED when there is no live connection.
     */
    @Override
    public String getSessionInfo() {
        //what do we want to know:
        //Local URL
        //Remote realm name
        //Remote server session id
        //local session id
        String sessInfo = "{localURL=";
        try {
            sessInfo += this.getLocalHostAndPort();
        }
        catch(nSessionNotConnectedException nsnce) {
            sessInfo += "NOT CONNECTED";
        }
        sessInfo += ", remoteURL=";
        sessInfo += getSessionAttributesList().get(0);
        sessInfo += ", serverProvidedSID=";
        sessInfo += Long.toHexString(getServerProvidedSessionID());
        sessInfo += (", clientAllocatedSID=" + getUniqueClientAllocatedID() + "}");

        return sessInfo;
    }


    @Override
    public void resetConnection() {
        clearConnection();
    }

    /**
     * Combines the decimal server session id and the remote URL, separated by @.
     */
    @Override
    public String getClientID() throws nSessionNotConnectedException {
        return Long.toString(getServerProvidedSessionID()) + "@" + this.getRemoteUrl();
    }


    ConnectCallback getConnectCallback() {
        return this.connectCallback;
    }


    /**
     * Applies only to a live connection; the value is not kept for later connections.
     */
    public void setKeepAliveTimeOnCurrentConnection(long keepAliveTime) {
        fConnection connection = getConnection();
        if (connection != null && connection.isAlive()) {
            connection.setCurrentKeepAliveTime(keepAliveTime);
        }
    }



    @Override
    public nEventProcessor getEventProcessor() {
        return this.myEventProcessor;
    }


    @Override
    public nExceptionListenerManager getExceptionListenerManager() {
        return this.myExceptionListenerManager;
    }


    @Override
    public nStoreManagerImpl getStoreManager() {
        return this.myStoreManager;
    }


    @Override
    public nRealmManager getRealmManager() {
        return this.myRealmManager;
    }


    @Override
    public nRedirectManager getRedirectManager() {
        return this.myRedirectionManager;
    }


    @Override
    public nChannelIteratorManager getChannelIteratorManager() {
        return this.myChannelIteratorManager;
    }


    @Override
    public nConnectionStatisticsManager getConnectionStatisticsManager() {
        return this.myConnectionStatisticsManager;
    }


    /**
     * A null callback installs a no-operation handler in place of an extension handler. Both are
     * built against the dispatcher and are not stored here.
     */
    @Override
    public void registerExtensionCallback(nServerExtensionCallback nServerExtensionCallback) {
        if (nServerExtensionCallback == null) {
            new NoOperationHandler(88, myEventDispatcher, nRuntime.sDevelopersBuild);
        } else {
            new nServerExtensionHandler(myEventDispatcher, nServerExtensionCallback);
        }
    }


    public nMulticastManager getMulticastManager() {
        return this.myMulticastManager;
    }

    
    public nQueueReaderManager getQueueReaderManager() {
        return this.myQueueReaderManager;
    }


    @Override
    public SessionAttributes getAttributes() {
        return this.mySessionAttributes;
    }


    /**
     * Concatenates every group of connection details in order. The driver factory was seeded from
     * the first group only.
     */
    @Override
    public List<fConnectionDetails> getSessionAttributesList() {
        List<fConnectionDetails> sessAttrsList = new ArrayList<fConnectionDetails>();
        for(List<fConnectionDetails> connectList: this.mySessionAttributes.getConnectionDetails()) {
            sessAttrsList.addAll(connectList);
        }
        return sessAttrsList;
    }

    /**
     * Returns base connection. If the connection is null then it throws an exception.
     * This ensures Session object returns a connection not available exception instead of unchecked NullPointerException
     * 
     * @return base connection to communicate with the server
     * @throws nSessionNotConnectedException not connected to the server
     */
    fConnection getBaseConnection() throws nSessionNotConnectedException {
        
        // Assign to local reference to ensure connection object does not change in the middle of this
        // as setter method in separate thread is responsible to change this.
        
        fConnection currentConnection  = myConnection;
        // A dead connection is treated the same as a missing one.
        if (    currentConnection != null && currentConnection.isAlive()){
            return currentConnection;
        } 
        throw new nSessionNotConnectedException();
    }

    private void setBaseConnection(fConnection baseConnection) {
        this.myConnection = baseConnection;
    }

    /**
     * When called on the run loop's own thread, that thread is told to exit and a new
     * EventProcessingThread is created in its place.
     */
    void validateRunThreadIsSafe() {
        if (myRunLoop != null && myRunLoop.isCurrentThread(Thread.currentThread()) )
        {
            closeCurrentRunLoop();
            synchronized(this)
            {
                myRunLoop = new EventProcessingThread( this,  mySessionAttributes.isSessionThreadsDaemon());
            }
        }
    }

    boolean isDisconnected() {
        return isDisconnected;
    }

    /**
     * When sharing a multiplex manager with a main session, the main session's connection list is
     * reported, joined with commas.
     */
    public String getClientProvidedRname() {
        List<fConnectionDetails> rnames = myDriverFactory.getConnectionList();
        if (myMultiplexManager != null && this.myMainSessionConnectionManager != null) {
            rnames = this.myMainSessionConnectionManager.myDriverFactory.getConnectionList();
        }
        return rnames
                .stream()
                .map(fConnectionDetails::toString)
                .collect(Collectors.joining(","));
    }
}
