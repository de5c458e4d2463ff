/*
 * Keeps a group of inner connection managers in step and reports one combined connection state to
 * the user's reconnect handlers for the root session. Each inner manager gets a
 * ReconnectHandlerProxy that adds it to or removes it from the shared disconnected list, guarded
 * by that list's monitor. initialise must run first: it connects every manager, checks that their
 * protocol versions agree and schedules ValidateConnectionState. Each run of that task retries
 * managers that never initialised and flips isConnected, calling disconnected only when every
 * manager is in the list and reconnected when at least one is not.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.ReleaseIdentifier;
import com.zalvavio.nirvana.client.ReleaseVersionNegotiationException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ensures that all inner connections are in sync and notifies the top level horizontally scalable session as to
 * its connection state
 */
class ClientConnectionStateManager {
    /**
     * Fixed at construction and never changed here, so its size is the total the disconnected
     * count is compared against.
     */
    private final List<ClientConnectionManager> clientConnectionManagers;
    private final nSession rootSession;
    private boolean isClosed = false;
    private final List<nReconnectHandler> reconnectHandlers;
    /**
     * Holds the inner managers currently seen as down, each at most once, and is guarded by its
     * own monitor. A manager whose first initialise failed stays here until the scheduled task
     * initialises it, and one that dropped after initialising stays until its proxy receives
     * reconnected.
     */
    private final ArrayList<ClientConnectionManager> currentlyDisconnectedConnectionManagers;
    /**
     * True while at least one inner manager is up. It is set by initialise and flipped only inside
     * ValidateConnectionState, so user handlers get one call per change rather than one per inner
     * event.
     */
    private final AtomicBoolean isConnected;
    private EventHandlerInitialiser eventHandlerInitialser;
    private boolean sessionThreadsDaemon;
    private final nStoreManagerImpl myStoreManager;
    private ClientConnectionManagerImpl.ConnectionProtocolVersionValidator protocolVersionValidator;
    private final NodeReconnectionHelper reconnectionHelper;

    ClientConnectionStateManager(nSession rootSession,
                                 List<ClientConnectionManager> clientConnectionManagers,
                                 nStoreManagerImpl myStoreManager,
                                 ClientConnectionManagerImpl.ConnectionProtocolVersionValidator protocolVersionValidator) {
        new ValidateConnectionState();
        this.rootSession = rootSession;
        this.clientConnectionManagers = clientConnectionManagers;
        this.isConnected = new AtomicBoolean(false);
        // Registers a proxy on each inner manager, so that its own reconnect events update this
        // object's state rather than reaching the user directly.
        for(ClientConnectionManager clientConnectionManager : this.clientConnectionManagers) {
            final ReconnectHandlerProxy reconnectHandlerProxy = new ReconnectHandlerProxy(clientConnectionManager);
            clientConnectionManager.addReconnectHandler(reconnectHandlerProxy);
        }
        currentlyDisconnectedConnectionManagers = new ArrayList<>();
        reconnectHandlers = new ArrayList<>();
        this.myStoreManager = myStoreManager;
        this.reconnectionHelper = new NodeReconnectionHelper(this.clientConnectionManagers, this.myStoreManager);
        this.protocolVersionValidator = protocolVersionValidator;
    }

    /**
     * Setting isClosed makes the scheduled task return -1 from reSchedule. Clearing the user
     * handlers before the inner managers close means their disconnect events reach no user handler
     * through this object.
     */
    void close() {
        this.isClosed = true;
        this.reconnectHandlers.clear();
        for(ClientConnectionManager clientConnectionManager : this.clientConnectionManagers) {
            clientConnectionManager.close();
        }
        HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been closed: " + getInnerSessionsInfo());
    }

    /**
     * A null handler is ignored. The list lock keeps additions from overlapping removals.
     */
    void addReconnectHandler(nReconnectHandler reconnectHandler) {
        if(reconnectHandler != null) {
            synchronized(this.reconnectHandlers) {
                this.reconnectHandlers.add(reconnectHandler);
            }
        }
    }

    void removeReconnectHandler(nReconnectHandler reconnectHandler) {
        if(reconnectHandler != null) {
            synchronized(this.reconnectHandlers) {
                this.reconnectHandlers.remove(reconnectHandler);
            }
        }
    }

    /**
     * Polled task that retries failed managers and turns per-connection changes into a single
     * session-level notification.
     */
    class ValidateConnectionState extends fScheduledTask {
        @Override
        public long reSchedule() {
            // Returns -1 once close has run, and otherwise 1000, the same figure initialise passes
            // to addTask.
            if(isClosed)
                return -1;
            return 1000;
        }

        @Override
        public void execute() {
            synchronized(currentlyDisconnectedConnectionManagers) {
                if(currentlyDisconnectedConnectionManagers.size() > 0) {

                    // Removing through the iterator lets entries leave the list during the walk
                    // without a ConcurrentModificationException.
                    for(Iterator<ClientConnectionManager> iterator = currentlyDisconnectedConnectionManagers.iterator(); iterator.hasNext();) {
                        ClientConnectionManager currentlyDisconnectedConnectionManager = iterator.next();
                        // Only managers that never initialised are retried here. Initialised ones
                        // that dropped are left for their proxy's reconnected callback to remove.
                        if(!currentlyDisconnectedConnectionManager.isInitialised()) {

                            try {
                                currentlyDisconnectedConnectionManager.initialise(eventHandlerInitialser, sessionThreadsDaemon);
                                HSLogger.println(fLogLevel.LOG, "Successfully initialised session for horizontal scalability session : " + currentlyDisconnectedConnectionManager.getSessionInfo());
                                iterator.remove();
                                // The manager leaves the list only after initialise succeeds. A
                                // failure lands in the catch below and keeps the entry for the
                                // next run.
                                reconnectionHelper.refreshStoreManager(currentlyDisconnectedConnectionManager);
                            } catch(nSessionNotConnectedException | nRealmUnreachableException | nSecurityException e) {
                                HSLogger.println(fLogLevel.LOG, "Attempted to initialise session for horizontal scalability session however failed with following exception", e);
                            }
                        }
                    }
                }
                // With 3 managers, the state flips to disconnected only when all 3 are in the
                // list. If one of them then leaves the list, the size is 2, which is not 3, so the
                // else branch flips the state back to connected.
                if(isConnected.get() && currentlyDisconnectedConnectionManagers.size() == clientConnectionManagers.size()) {
                    isConnected.getAndSet(false);
                    HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been disconnected: " + getInnerSessionsInfo());
                    //reset connection state to disconnected
                    final nReconnectHandler[] localReconnectHandles = new nReconnectHandler[reconnectHandlers.size()];
                    // Handlers are called over an array copy of the list taken here, not over the
                    // list itself.
                    final nReconnectHandler[] localReconnectHandlesArray = reconnectHandlers.toArray(localReconnectHandles);
                    for(nReconnectHandler localReconnectHandlesArrayHandler : localReconnectHandlesArray) {
                        localReconnectHandlesArrayHandler.disconnected(rootSession);
                    }
                } else if(!isConnected.get() && currentlyDisconnectedConnectionManagers.size() != clientConnectionManagers.size()) {
                    isConnected.getAndSet(true);
                    HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has reconnected: " + getInnerSessionsInfo());

                    //reset connection to reconnected
                    final nReconnectHandler[] localReconnectHandles = new nReconnectHandler[reconnectHandlers.size()];
                    final nReconnectHandler[] localReconnectHandlesArray = reconnectHandlers.toArray(localReconnectHandles);
                    for(nReconnectHandler localReconnectHandlesArrayHandler : localReconnectHandlesArray) {
                        localReconnectHandlesArrayHandler.reconnected(rootSession);
                    }
                }
            }
        }
    }

    /**
     * Stands in for one inner manager and keeps the shared disconnected list up to date for it.
     */
    class ReconnectHandlerProxy implements nReconnectHandler {
        private final ClientConnectionManager clientConnectionManager;

        ReconnectHandlerProxy(ClientConnectionManager clientConnectionManager) {
            this.clientConnectionManager = clientConnectionManager;
        }

        @Override
        public void disconnected(nSession session) {
            synchronized(ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers) {
                // The contains check makes repeated disconnect callbacks harmless. The manager is
                // added once, and cleanUpOnDisconnect runs only on the first callback.
                if(!ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.contains(clientConnectionManager)) {
                    HSLogger.println(fLogLevel.DEBUG, "Inner HS session: " + clientConnectionManager.getSessionInfo() + " has disconnected");
                    ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.add(clientConnectionManager);

                    ClientConnectionStateManager.this.reconnectionHelper.cleanUpOnDisconnect(clientConnectionManager);
                }
            }
        }

        @Override
        public void reconnected(nSession session) {
            synchronized(ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers) {
                if(ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.contains(clientConnectionManager)) {
                    HSLogger.println(fLogLevel.DEBUG, "Inner HS session: " + clientConnectionManager.getSessionInfo() + " has reconnected");
                    ClientConnectionStateManager.this.currentlyDisconnectedConnectionManagers.remove(clientConnectionManager);
                }
            }
            // Runs outside the lock, and whether or not the manager was listed, so the store
            // manager is refreshed on every reconnect callback.
            ClientConnectionStateManager.this.reconnectionHelper.refreshStoreManager(clientConnectionManager);
        }

        @Override
        public boolean tryAgain(nSession session) {
            // Always returns true.
            return true;
        }
    }

    private String getInnerSessionsInfo() {
        return "SessionInfo: " + HSCommonHelper.createHSSessionInfo(clientConnectionManagers);
    }

    /**
     * The arguments are kept so that ValidateConnectionState can later retry failed managers with
     * the same settings. A failed manager is recorded and the loop moves on. For example, with 3
     * managers where the first two fail, the third failure makes the size 3, so the list is
     * cleared and that last exception is thrown.
     */
    void initialise(EventHandlerInitialiser eventHandlerInitialser, boolean sessionThreadsDaemon) throws nSecurityException, nSessionNotConnectedException, nRealmUnreachableException {
        this.eventHandlerInitialser = eventHandlerInitialser;
        this.sessionThreadsDaemon = sessionThreadsDaemon;
        ReleaseIdentifier lastConnectedConnectionManagerReleaseIdentifier = null;
        synchronized(currentlyDisconnectedConnectionManagers) {
            for(ClientConnectionManager clientConnectionManager: clientConnectionManagers){
                try{
                    clientConnectionManager.initialise(eventHandlerInitialser, sessionThreadsDaemon);
                } catch(nSecurityException | nRealmUnreachableException | nSessionNotConnectedException e){
                    currentlyDisconnectedConnectionManagers.add(clientConnectionManager);

                    //throw exception if protocol version mismatched
                    if(e instanceof ReleaseVersionNegotiationException) {
                        if(clientConnectionManager.getAttributes().getLowestSupportedRelease() == null) {
                            throw e;
                        }
                    }

                    if(currentlyDisconnectedConnectionManagers.size() == clientConnectionManagers.size()) {
                        currentlyDisconnectedConnectionManagers.clear();
                        throw e;
                    }
                }

                // The first manager that reports itself initialised sets the reference release
                // identifier. Every later initialised manager is checked against that reference by
                // the validator.
                if(clientConnectionManager.isInitialised()){
                    if(lastConnectedConnectionManagerReleaseIdentifier == null){
                        lastConnectedConnectionManagerReleaseIdentifier = protocolVersionValidator
                                .getConnectionManagerProtocolVersion(clientConnectionManager);
                    }else{
                        protocolVersionValidator.validateConnectionManagerProtocolVersion(
                                clientConnectionManager, lastConnectedConnectionManagerReleaseIdentifier);
                    }
                }
            }
        }

        // This is reached only if at least one manager did not fail. The periodic check is
        // scheduled only after the initial state is known.
        isConnected.getAndSet(true);
        HSLogger.println(fLogLevel.DEBUG, "Horizontal scalability session has been established: " + getInnerSessionsInfo());
        fThreadScheduler.getInstance().addTask(new ValidateConnectionState(), 1000);
    }

    public boolean isConnected() {
        return isConnected.get();
    }


}
