/*
 * Removes a user subscription on every hidden connection of a multi-connection client. Outbound
 * does no per-connection work; it only wraps the unsubscribe request together with the calling
 * thread. Inbound looks up the channel's StoreGroup and calls removeSubscriber on each hidden
 * store's base channel, recording one exception slot per connection. It then clears the group's
 * event mappings. The request counts as done if any connection succeeds; only when every
 * connection fails are the collected exceptions passed to handleExceptions.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nRemoveSubHandler extends EventHandler
{
    private static final String CLASS_NAME = nRemoveSubHandler.class.getSimpleName();
    /**
     * Supplies the StoreGroup of each channel, which holds the public store, the hidden store per
     * connection and the async listener.
     */
    private final nStoreManagerImpl storeManager;
    private final nStoreManagerHelper storeManagerHelper;

    nRemoveSubHandler(EventProcessor eventManager, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.USER_UNSUBSCRIBE, eventManager);
        this.storeManager = storeManager;
        // The helper is taken from the store manager once, so every event handled here uses the
        // same helper to reach base channels.
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nRemoveSub nRemoveSub = (nRemoveSub) event;
        // No per-connection events are built; all fan-out happens in processEventInbound by
        // calling each hidden channel directly.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nRemoveSub);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nRemoveSub originalEvent = (nRemoveSub) wrapper.getOriginalEvent();

        StoreGroup storeList = storeManager.getStoreList(originalEvent.getChannelAttributesId());

        // Indexed by connection number. A slot is filled only when that connection fails, so slots
        // of successful connections stay null.
        nBaseClientException[] nBaseClientExceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
        if (storeList.getPublicStore().getTraceLogger().isInfoEnabled()) {
            storeList.getPublicStore().getTraceLogger().info(
                    "HS> Removing subscription. nameId=" + originalEvent.getNameId() +
                            ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
        }
        int exCount = 0;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); ++i)
        {
            nAbstractChannel hiddenChannel = storeList.getHiddenStoreList()[i];
            // A null hidden store means the channel has no counterpart on this connection; it
            // counts as a failure and no removal is tried there.
            if (hiddenChannel == null) {
                exCount++;
                nBaseClientExceptions[i] = nExceptionFactory.getException(24,
                        nExceptionFactory.getErrorMessage(24, eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo()));
            } else {
                nChannelImpl tempImpl = storeManagerHelper.getBaseChannel(hiddenChannel);
                HSLogger.println(fLogLevel.TRACE, "Removing subscriber from store: " + tempImpl.getBaseChannelAttributes().getName() + " from connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
                try
                {
                    tempImpl.removeSubscriber(false);
                    // Checked after each successful removal, so the group's async listener is
                    // removed once a hidden subscription is actually gone.
                    if (storeList.getAsyncEventListener().hasActiveSubscription())
                        storeList.removeAsyncEventListener();
                }
                catch (nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException ex)
                {
                    HSLogger.println(fLogLevel.WARN, "Exception while removing subscriber on channel: " + tempImpl.getBaseChannelAttributes().getName() + " on connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo(), ex);
                    // The caught exception is rebuilt through the factory from its id and message,
                    // so the array holds a uniform nBaseClientException per failed slot.
                    nBaseClientExceptions[i] = nExceptionFactory.getException(ex.getID(), ex.getMessage());
                    exCount++;
                    HSLogger.println(fLogLevel.TRACE, "Removing event listener from client store : "
                            + tempImpl.getBaseChannelAttributes().getName()
                            + " from connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
                    // On the failure path the channel list still has deleteSub called, so the
                    // local subscription entry is dropped even though the remote removal failed.
                    storeManagerHelper.getBaseChannel(hiddenChannel).getChannelList().deleteSub();
                }
            }
        }
        // Runs after every connection has been tried, whatever the outcome, so mappings are
        // cleared on partial and total failure alike.
        storeList.clearEventMappings();

        // Example with 3 connections: one null hidden store and one timeout give exCount 2, which
        // is not 3, so the original event is returned and the failures appear only in the WARN
        // log.
        if (exCount == eventProcessor.getCountOfConnections())
        {
            if (storeList.getPublicStore().getTraceLogger().isWarnEnabled()) {
                // Every connection failed to reach here, so every slot was set and none of the
                // entries is null.
                for (nBaseClientException ex : nBaseClientExceptions)
                    storeList.getPublicStore().getTraceLogger().warn(
                            "HS> Failed removal of subscription. reason=" + ex.getMessage() +
                                    ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden()), CLASS_NAME);
            }
            return handleExceptions(nBaseClientExceptions);
        }

        return wrapper.getOriginalEvent();
    }
}
