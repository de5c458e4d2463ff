/*
 * Makes one session connection manager out of several node managers. The constructor builds the
 * node managers first and then the shared exception, store, iterator, event and state managers
 * over that same list, so all of them see the nodes in one order. Single answers come from the
 * first connected node, falling back to node 0 where no exception is declared. Settings go to
 * every node, and reports gather from every connected node. initialise must run before use, and
 * after close the manager never reports itself connected again.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.ReleaseDetails;
import com.zalvavio.nirvana.client.ReleaseIdentifier;
import com.zalvavio.nirvana.client.ReleaseVersionNegotiationException;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import com.zalvavio.nirvana.base.events.nEventFactory;

/**
 * Connection manager of a horizontal scalability session: one single-connection manager per
 * node (one connection list each), with every request fanned out to them by the multi-connection
 * event processor and the stores of the nodes grouped by the multi-connection store manager. The
 * session counts as connected while any node is.
 */
public class ClientConnectionManagerImpl implements ClientConnectionManager
{
    /**
     * Node i's manager gets this id with "-i" added, e.g. "abc-0" and "abc-1".
     */
    private final String myUniqueClientAllocatedID;
    private final nSession mySession;
    private final com.zalvavio.nirvana.base.clientimpl.SessionAttributes mySessionAttributes;
    /**
     * The index of a node manager is the node number that allocateTransactionID puts in the upper
     * bits, so every manager sharing this list relies on its order.
     */
    private final List<ClientConnectionManager> myClientConnectionManagers = new ArrayList<>();
    private final nExceptionListenerManager myExceptionListenerManager;
    private final nStoreManagerImpl myStoreManager;
    private final nEventProcessorImpl myEventProcessor;
    private final nChannelIteratorManagerImpl myChannelIteratorManager;
    private final nRealmManager myRealmManager = new nRealmMangerImpl();
    private final nRedirectManager myRedirectManager = new nRedirectManagerImpl();
    private final nConnectionStatisticsManager myConnectionStatisticsManager = new nConnectionStatisticsManagerImpl();
    private final nDurableHelper myDurableHelper;
    private final ClientConnectionStateManager myStateManager;
    /**
     * Its value picks the starting node and gives the low 32 bits of each transaction id.
     */
    private final AtomicLong myTransactionCounter = new AtomicLong();
    /**
     * Set by close and not cleared anywhere here; volatile so readers on other threads see it
     * without locking.
     */
    private volatile boolean isClosed;
    private volatile boolean isInitialised;

    public ClientConnectionManagerImpl(String uniqueClientAllocatedID, nSession session,
            com.zalvavio.nirvana.base.clientimpl.SessionAttributes sessionAttributes, nThreadManager threadManager,
            nQueueReaderManagerHelper queueReaderHelper, nChannelIteratorHelper channelIteratorHelper,
            nRedirectManagerHelper redirectManagerHelper, nStoreManagerHelper storeManagerHelper,
            nDurableHelper durableManagerHelper, String username, String password)
    {
        myUniqueClientAllocatedID = uniqueClientAllocatedID;
        mySession = session;
        mySessionAttributes = sessionAttributes;
        myDurableHelper = durableManagerHelper;
        // Each entry of getConnectionDetails is itself a list of connection details (see
        // getSessionAttributesList), so there is one node manager per entry.
        for (int i = 0; i < sessionAttributes.getConnectionDetails().size(); i++)
        {
            myClientConnectionManagers.add(new com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl(
                    uniqueClientAllocatedID + "-" + i, session, new SessionAttributes(sessionAttributes, i), threadManager,
                    queueReaderHelper, channelIteratorHelper, redirectManagerHelper, storeManagerHelper, durableManagerHelper,
                    username, password, false, null, null, null));
        }
        // Built after the loop because these managers are handed the filled node list.
        myExceptionListenerManager = new nExceptionListenerManagerImpl(myClientConnectionManagers, threadManager);
        myStoreManager = new nStoreManagerImpl(session, threadManager, this, queueReaderHelper, storeManagerHelper,
                myExceptionListenerManager, myClientConnectionManagers);
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            // Each node's store manager reports destroyed stores to the shared store manager's
            // listener, so a store deleted on any node is heard here.
            connectionManager.getStoreManager().registerStateListener(myStoreManager.getStoreManagerStateListener());
        }
        // Both depend on myStoreManager, which must therefore already exist.
        myChannelIteratorManager = new nChannelIteratorManagerImpl(channelIteratorHelper, myStoreManager);
        myEventProcessor = new nEventProcessorImpl(this, myClientConnectionManagers, myStoreManager);
        myStateManager = new ClientConnectionStateManager(session, myClientConnectionManagers, myStoreManager,
                new ConnectionProtocolVersionValidator());
    }

    /**
     * The nodes must talk the same protocol, as one request is sent to all of them.
     */
    static class ConnectionProtocolVersionValidator
    {
        ReleaseIdentifier getConnectionManagerProtocolVersion(ClientConnectionManager connectionManager) throws nSessionNotConnectedException
        {
            // Only the first entry of the node's release list is taken as its protocol version.
            return connectionManager.getConnectionProtocol().getReleaseIdentifierList().get(0);
        }

        void validateConnectionManagerProtocolVersion(ClientConnectionManager connectionManager, ReleaseIdentifier expected)
                throws nSessionNotConnectedException, ReleaseVersionNegotiationException
        {
            ReleaseIdentifier actual = getConnectionManagerProtocolVersion(connectionManager);
            // Only getProtocol of the two identifiers is compared, so releases that differ in
            // other ways pass.
            if (actual.getProtocol() != expected.getProtocol())
            {
                throw new ReleaseVersionNegotiationException("Horizontal scalability session connections use different protocol versions: "
                        + expected + " and " + actual);
            }
        }
    }

    @Override
    public void initialise(EventHandlerInitialiser eventHandlerInitialiser, boolean sessionThreadsDaemon)
            throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException
    {
        // The event processor is initialised before the state manager; isInitialised becomes true
        // only if both return without throwing.
        myEventProcessor.initialise();
        myStateManager.initialise(eventHandlerInitialiser, sessionThreadsDaemon);
        isInitialised = true;
    }

    @Override
    public void close()
    {
        // isClosed goes first so isConnected is already false while the rest of close runs; the
        // predicate event -> true releases every pending request, including cancel requests, which
        // releaseRequests keeps.
        isClosed = true;
        myEventProcessor.releaseRequests(event -> true);
        myStoreManager.close();
        myChannelIteratorManager.close();
        myStateManager.close();
    }

    public boolean isAlive()
    {
        return !isClosed;
    }

    public boolean isPaused()
    {
        return mySession.isPaused();
    }

    @Override
    public boolean isInitialised()
    {
        return isInitialised;
    }

    @Override
    public boolean isConnected()
    {
        // After close this is false even if the state manager still sees a node up.
        return !isClosed && myStateManager.isConnected();
    }

    /**
     * @return the first node that is connected
     */
    private ClientConnectionManager getConnected() throws nSessionNotConnectedException
    {
        // Nodes are tried in list order; e.g. with node 0 down and nodes 1 and 2 up, node 1
        // answers.
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            if (connectionManager.isConnected())
            {
                return connectionManager;
            }
        }
        throw new nSessionNotConnectedException("The session is not currently connected to any of " + getSessionInfo());
    }

    private ClientConnectionManager getConnectedOrFirst()
    {
        try
        {
            return getConnected();
        }
        catch (nSessionNotConnectedException e)
        {
            // With no node connected, node 0 answers with whatever values it last held; an empty
            // node list would make get(0) throw IndexOutOfBoundsException.
            return myClientConnectionManagers.get(0);
        }
    }

    /**
     * Lets method references such as ClientConnectionManager::getRemoteUrl be applied to each
     * node.
     */
    private interface NodeValue<T>
    {
        T of(ClientConnectionManager connectionManager) throws nSessionNotConnectedException;
    }

    /**
     * @return the value of every connected node, in node order
     */
    private <T> List<T> ofConnected(NodeValue<T> value) throws nSessionNotConnectedException
    {
        List<T> values = new ArrayList<>();
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            if (connectionManager.isConnected())
            {
                // An exception from any node's getter propagates and discards the values already
                // gathered.
                values.add(value.of(connectionManager));
            }
        }
        if (values.isEmpty())
        {
            // Thrown, without a message, only when no node was connected.
            throw new nSessionNotConnectedException();
        }
        return values;
    }

    @Override
    public void addReconnectHandler(nReconnectHandler reconnectHandler)
    {
        myStateManager.addReconnectHandler(reconnectHandler);
    }

    @Override
    public void removeReconnectHandler(nReconnectHandler reconnectHandler)
    {
        myStateManager.removeReconnectHandler(reconnectHandler);
    }

    @Override
    public void releaseRequests()
    {
        // Cancel requests stay pending in the multi-connection processor while every other request
        // is released; then each node releases its own.
        myEventProcessor.releaseRequests(event -> event.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS);
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.releaseRequests();
        }
    }

    @Override
    public void unblockThread(String threadName)
    {
        // A thread may be blocked in the multi-connection processor or in any node, so each of
        // them is asked to unblock it.
        myEventProcessor.unblockThread(threadName);
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.unblockThread(threadName);
        }
    }

    @Override
    public long getServerProvidedSessionID()
    {
        // This method declares no exception, so it answers from node 0 when nothing is connected.
        return getConnectedOrFirst().getServerProvidedSessionID();
    }

    @Override
    public String getServerProvidedRealmName() throws nSessionNotConnectedException
    {
        // Unlike the getters that fall back to node 0, this one throws when no node is connected.
        return getConnected().getServerProvidedRealmName();
    }

    @Override
    public int getServerProvidedMaxBufferSize()
    {
        return getConnectedOrFirst().getServerProvidedMaxBufferSize();
    }

    @Override
    public boolean isMaxBufferSizeClientCheck()
    {
        return getConnectedOrFirst().isMaxBufferSizeClientCheck();
    }

    @Override
    public long getServerProvidedTransactionTTL()
    {
        return getConnectedOrFirst().getServerProvidedTransactionTTL();
    }

    /**
     * @return the releases of every connected node
     */
    @Override
    public ReleaseDetails getServerReleaseIdentifier() throws nSessionNotConnectedException
    {
        // E.g. nodes reporting [r1] and [r2] give one ReleaseDetails of [r1, r2], in node order.
        return releasesOfConnected(ClientConnectionManager::getServerReleaseIdentifier);
    }

    @Override
    public ReleaseDetails getConnectionProtocol() throws nSessionNotConnectedException
    {
        return releasesOfConnected(ClientConnectionManager::getConnectionProtocol);
    }

    private ReleaseDetails releasesOfConnected(NodeValue<ReleaseDetails> value) throws nSessionNotConnectedException
    {
        List<ReleaseIdentifier> releases = new ArrayList<>();
        for (ReleaseDetails details : ofConnected(value))
        {
            releases.addAll(details.getReleaseIdentifierList());
        }
        return new ReleaseDetails(releases);
    }

    @Override
    public void setHTTPURLParameters(String url)
    {
        // Settings reach every node, connected or not, so a node that connects later has them too.
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.setHTTPURLParameters(url);
        }
    }

    @Override
    public String getThirdPartyCookies() throws nSessionNotConnectedException
    {
        return getConnected().getThirdPartyCookies();
    }

    @Override
    public void configureMultiplexManager(ClientConnectionManager otherManager)
    {
        // A horizontally scalable session cannot join a multiplex, so this throws on every call.
        throw new UnsupportedOperationException("Cannot multiplex horizontally scalable sessions");
    }

    /**
     * @return the remote URL of every connected node, comma separated
     */
    @Override
    public String getRemoteUrl() throws nSessionNotConnectedException
    {
        // E.g. with nodes 0 and 2 connected the result is "url0,url2"; a disconnected node adds no
        // empty field.
        return String.join(",", ofConnected(ClientConnectionManager::getRemoteUrl));
    }

    @Override
    public String getLocalHostAndPort() throws nSessionNotConnectedException
    {
        return String.join(",", ofConnected(ClientConnectionManager::getLocalHostAndPort));
    }

    @Override
    public void setPrincipals(String[] principals)
    {
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.setPrincipals(principals);
        }
    }

    @Override
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException
    {
        return getConnected().getSubjectFromConnection();
    }

    @Override
    public String getServerProvidedURLList()
    {
        // Every node is asked, connected or not, and null or empty lists are skipped; e.g. "a", ""
        // and "b,c" give "a,b,c".
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            String urls = connectionManager.getServerProvidedURLList();
            if (urls != null && !urls.isEmpty())
            {
                sb.append(sb.length() == 0 ? "" : ",").append(urls);
            }
        }
        return sb.toString();
    }

    @Override
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException
    {
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.updateConnectionListWithServerList();
        }
    }

    @Override
    public List<fConnectionDetails> getSessionAttributesList()
    {
        List<fConnectionDetails> list = new ArrayList<>();
        // Flattens the per-node lists in node order into one list.
        for (List<fConnectionDetails> connectList : mySessionAttributes.getConnectionDetails())
        {
            list.addAll(connectList);
        }
        return list;
    }

    @Override
    public void registerExtensionCallback(nServerExtensionCallback callback)
    {
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.registerExtensionCallback(callback);
        }
    }

    @Override
    public boolean isMemberOfCluster()
    {
        return getConnectedOrFirst().isMemberOfCluster();
    }

    @Override
    public nDurableHelper getDurableManagerHelper()
    {
        // Returns the same helper that every node manager was given in the constructor.
        return myDurableHelper;
    }

    /**
     * A transaction runs on one node, taken in turn among the connected ones: the upper 32 bits of
     * the id name that node (as TransactionalHandlerHelper reads them), the lower 32 count.
     */
    @Override
    public long allocateTransactionID(nAbstractChannel channel)
    {
        // getAndIncrement gives each call its own count, even across threads.
        long count = myTransactionCounter.getAndIncrement();
        int nodes = myClientConnectionManagers.size();
        for (int i = 0; i < nodes; i++)
        {
            // The search starts at count mod nodes and wraps; e.g. with 3 nodes, count 7 starts at
            // node 1 and, if it is down, tries node 2 and then node 0.
            int node = (int) ((count + i) % nodes);
            if (myClientConnectionManagers.get(node).isConnected())
            {
                // E.g. node 2 and count 7 give (2 << 32) | 7 = 8589934599; masking the count keeps
                // its high bits out of the node bits, so the counter part wraps after 2^32 - 1.
                return ((long) node << 32) | (count & 0xffffffffL);
            }
        }
        // With no node connected, the upper bits name node 0.
        return count & 0xffffffffL;
    }

    @Override
    public String getClientAllocatedSessionID()
    {
        return myUniqueClientAllocatedID;
    }

    @Override
    public String getSessionInfo()
    {
        // Each node's session info appears in node order; getConnected puts this text into its
        // exception message.
        return "{HS clientAllocatedSID=" + myUniqueClientAllocatedID + ", connections="
                + HSCommonHelper.createHSSessionInfo(myClientConnectionManagers) + "}";
    }

    @Override
    public com.zalvavio.nirvana.base.clientimpl.SessionAttributes getAttributes()
    {
        return mySessionAttributes;
    }

    @Override
    public void resetConnection()
    {
        // Every node is reset in node order; a runtime exception from one node leaves the later
        // nodes unreset.
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            connectionManager.resetConnection();
        }
    }

    @Override
    public String getClientID() throws nSessionNotConnectedException
    {
        return getConnected().getClientID();
    }

    @Override
    public nExceptionListenerManager getExceptionListenerManager()
    {
        return myExceptionListenerManager;
    }

    @Override
    public nStoreManagerImpl getStoreManager()
    {
        // Returns the concrete multi-connection type, which the interface allows as a covariant
        // return.
        return myStoreManager;
    }

    @Override
    public nRealmManager getRealmManager()
    {
        return myRealmManager;
    }

    @Override
    public nRedirectManager getRedirectManager()
    {
        return myRedirectManager;
    }

    @Override
    public nConnectionStatisticsManager getConnectionStatisticsManager()
    {
        return myConnectionStatisticsManager;
    }

    @Override
    public nEventProcessor getEventProcessor()
    {
        return myEventProcessor;
    }

    @Override
    public nChannelIteratorManager getChannelIteratorManager()
    {
        return myChannelIteratorManager;
    }
}
