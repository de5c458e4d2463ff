/*
 * Turns each store operation into a request event sent through the connection manager's event
 * processor, then checks the reply's type. Exception replies are mapped by the
 * nExceptionEventProcessor checks, and anything left over goes to handleUnexpectedResponse. The
 * engine keeps one subscription's state (listener, selector, start EID or window size, durable,
 * unacked manager, pause and flow flags), so that resetSubscriber, reSubscribe, stopFlow,
 * startFlow and reconnectSub can send the same subscription again. The channel list created in the
 * constructor holds the local subscriber: addSubscriber registers there before sending its request
 * and removes the registration when the request fails. Durables fetched or created here are
 * converted against the store given to setPublicStore, cast to nChannel.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.logger.storelogger.StoreLoggerImpl;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.KnownClientStoresCache;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nGetLastStoredEID;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPauseSub;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseMultiplexer;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * The channel engine behind an nChannel or nQueue: it turns each store operation into the request
 * event for the connection, waits for the synchronous reply where there is one, and keeps the
 * subscription state that the client channel list delivers events with.
 */
public class nChannelImpl
{
    /**
     * Passed as the source name of the trace messages written by publish.
     */
    private static final String CLASS_NAME = nChannelImpl.class.getSimpleName();
    /**
     * The start EID the subscriber multiplexer passes when it resets its subscription: carry on
     * after the last event received.
     */
    private static final long sContinueFromLastEID = -9;

    /**
     * Supplies the unique id, name, type and mode that every request built here carries.
     */
    private final com.zalvavio.nirvana.base.nChannelAttributes myAttributes;
    private final ClientConnectionManager myConnectionManager;
    private final nClientChannelList myChannelList;
    private final StoreLogger myTraceLogger;
    private nAbstractChannel myPublicStore;

    // Subscription state, read by nClientChannelList while it delivers events
    nDurable myDurable;
    /**
     * Stays -1 until an event is received; the resume paths send myLastEID + 1, so after event 41
     * a reconnect asks for 42.
     */
    volatile long myLastEID = -1;
    /**
     * True only while an exclusive durable (neither shared nor serial) is subscribed;
     * clearSubscription sets it back to false.
     */
    volatile boolean myAutoAck;
    private nEventListener myListener;
    private String mySelector;
    /**
     * Holds the start EID of a plain subscription, but the window size of a durable subscription;
     * reSubscribe(durable, ...) reads it back as the window size.
     */
    private long myStartEID = -1;
    private boolean isMaintainPriority;
    private boolean isInfiniteWindow;
    private nUnAckedEventManager myUnackedEventManager;
    /**
     * Copied into every subscribe request by createSubscribeRequest, so a re-subscription keeps
     * the paused state.
     */
    private volatile boolean isPaused;
    /**
     * Makes stopFlow and startFlow alternate: each one runs only when the other has run last.
     */
    private volatile boolean isFlowStopped;

    nChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes attributes, nThreadManager threadManager, ClientConnectionManager connectionManager)
    {
        myAttributes = attributes;
        myConnectionManager = connectionManager;
        myTraceLogger = new StoreLoggerImpl(attributes.getName(), ClientEventTraceLoggerContext.getInstance());
        myChannelList = new nClientChannelList(this, threadManager);
        // The store is registered with the cache as the last step, after every final field has
        // been set.
        KnownClientStoresCache.getInstance().addStore(this);
    }

    public com.zalvavio.nirvana.base.nChannelAttributes getBaseChannelAttributes()
    {
        return myAttributes;
    }

    public nClientChannelList getChannelList()
    {
        return myChannelList;
    }

    public StoreLogger getTraceLogger()
    {
        return myTraceLogger;
    }

    public String getName()
    {
        return myAttributes.getName();
    }

    public int getType()
    {
        return myAttributes.getType();
    }

    public boolean isQueue()
    {
        // The queue test reads the channel mode from the attributes, not the isQueue flag of
        // nAbstractChannel.
        return myAttributes.getChannelMode() == nChannelAttributes.QUEUE_MODE;
    }

    public ClientConnectionManager getConnectionManager()
    {
        return myConnectionManager;
    }

    void setPublicStore(nAbstractChannel store)
    {
        myPublicStore = store;
    }

    /**
     * Sends a request on this channel's connection; a synchronous request returns its reply, an
     * asynchronous one null.
     */
    public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
        return myConnectionManager.getEventProcessor().writeEvent(event);
    }

    public nEvent writeEvent(nEvent event, long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
        return myConnectionManager.getEventProcessor().writeEvent(event, timeout);
    }

    /**
     * The exception for a reply that no check recognised, with the server's exception as the cause
     * when the reply was one.
     */
    public static nUnexpectedResponseException handleUnexpectedResponse(nEvent response, String operation)
    {
        // Callers throw the returned exception; for an exception reply, its id and message are
        // turned back into the client exception, which is attached as the cause.
        if (response instanceof nExceptionEvent)
        {
            nExceptionEvent ex = (nExceptionEvent) response;
            return new nUnexpectedResponseException("Unexpected response to " + operation + ": " + ex.getMessage(),
                    nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage()));
        }
        // Any other reply, including null, appears in the message by its string form.
        return new nUnexpectedResponseException("Unexpected response to " + operation + ": " + response);
    }

    // Publish

    /**
     * Publishes asynchronously as an nPublished publish request (id 9); there is no reply.
     */
    public void publish(nConsumeEvent event) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nMaxBufferSizeExceededException
    {
        // The converter turns the consume event into a publish request addressed by this channel's
        // unique id.
        nPublished request = nConsumeEventConverter.nConsumeEventToPublishRequest(event, myAttributes.getUniqueId(), myConnectionManager);
        // The trace text is built only when tracing is enabled, which avoids the string work on
        // every publish.
        if (myTraceLogger.isTraceEnabled())
        {
            myTraceLogger.trace("Publishing event. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", CLASS_NAME);
        }
        try
        {
            writeEvent(request);
        }
        catch (nRequestTimedOutException e)
        {
            // an asynchronous write never waits, so it cannot time out
        }
    }

    nConsumeEvent convertPublishedToConsumeEvent(nPublished published)
    {
        return nConsumeEventConverter.nPublishedTonConsumeEvent(published);
    }

    public fEventDictionary getBaseDictionary(nEventProperties properties)
    {
        // Returns the properties' own dictionary field, so changes made through it show in the
        // properties.
        return properties.myDictionary;
    }

    // Subscriptions

    public boolean isSubscribed()
    {
        return myChannelList.isSubscribed();
    }

    public void startSubscribers()
    {
        myChannelList.startSubscribers();
    }

    boolean isAutoAck()
    {
        return myAutoAck;
    }

    public long lastReceivedEID()
    {
        return myLastEID;
    }

    public boolean isPaused()
    {
        return isPaused;
    }

    public void setPaused(boolean paused)
    {
        isPaused = paused;
    }

    /**
     * Attaches the listener of a subscription that the server has already made (find and
     * subscribe in one request).
     */
    public void setupSubscription(nEventListener listener) throws nChannelAlreadySubscribedException
    {
        // No request is sent here; the listener is only attached locally and remembered for a
        // later reSubscribe.
        myListener = listener;
        myChannelList.addSub(listener);
    }

    public void addSubscriber(nEventListener listener, String selector, long eid) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nRequestTimedOutException, nSessionNotConnectedException,
            nUnexpectedResponseException, nSelectorParserException
    {
        // Defaults: not a reconnect, no priority ordering, and a finite window.
        addSubscriber(listener, selector, eid, false, false, false);
    }

    /**
     * Subscribes with an nUserSubscribe (id 12) and waits for it to come back. For a queue the eid
     * is the reader's window size.
     */
    public void addSubscriber(nEventListener listener, String selector, long eid, boolean isReconnect, boolean maintainPriority,
            boolean infiniteWindow) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nRequestTimedOutException, nSessionNotConnectedException, nUnexpectedResponseException,
            nSelectorParserException
    {
        // The local subscriber is added before any state changes or any request, so the failure
        // paths below can undo it with deleteSub; addSub can throw
        // nChannelAlreadySubscribedException.
        myChannelList.addSub(listener);
        myListener = listener;
        mySelector = selector;
        myStartEID = eid;
        isMaintainPriority = maintainPriority;
        isInfiniteWindow = infiniteWindow;
        // A plain subscription clears any durable, so later remove, pause and resume requests send
        // name id -1.
        myDurable = null;
        // createSubscribeRequest reads mySelector, isMaintainPriority and isInfiniteWindow, so
        // these fields must be set above before this call; name id -1 means no durable.
        nUserSubscribe request = createSubscribeRequest(eid, -1);
        request.setReconnect(isReconnect);
        nEvent response;
        try
        {
            response = writeEvent(request);
            // Success is a reply of the same event type as the request.
            if (response instanceof nUserSubscribe)
            {
                return;
            }
            // Each check throws its own exception when the reply matches it and otherwise returns,
            // so a reply that none of them recognises falls through to the unexpected case.
            nExceptionEventProcessor.checkSecurityException(response);
            nExceptionEventProcessor.checkChannelNotFound(response);
            nExceptionEventProcessor.checkChannelAlreadySubscribed(response);
            nExceptionEventProcessor.checkSelectorParser(response);
        }
        catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSelectorParserException
                | nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException e)
        {
            // Only the local registration is undone; the listener, selector and start EID stay
            // set, so a later reSubscribe can still use them.
            myChannelList.deleteSub();
            throw e;
        }
        myChannelList.deleteSub();
        throw handleUnexpectedResponse(response, "addSubscriber");
    }

    /**
     * Subscribes through a durable: the request carries the durable's id, and its EID field carries
     * the client window size. Events of an exclusive durable are acknowledged once the listener has
     * taken them.
     */
    public void addSubscriber(nEventListener listener, nDurable durable, String selector, boolean ordered, int windowSize)
            throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nRequestTimedOutException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException,
            nNameDoesNotExistException, nNameAlreadyBoundException, nIllegalArgumentException
    {
        // The durable wraps the listener around a new unacked-event manager, and the wrapped
        // listener is the one the channel list delivers to.
        nUnAckedEventManager unacked = new nUnAckedEventManager();
        nEventListener wrapped = durable.wrapEventListener(listener, unacked);
        myChannelList.addSub(wrapped);
        durable.registerUnackedEventManager(unacked);
        myUnackedEventManager = unacked;
        // The unwrapped listener is remembered, so reSubscribe wraps it again around a fresh
        // manager.
        myListener = listener;
        mySelector = selector;
        myStartEID = windowSize;
        isMaintainPriority = ordered;
        isInfiniteWindow = false;
        myDurable = durable;
        // Auto-ack holds only for an exclusive durable; shared and serial durables keep it off.
        myAutoAck = !durable.isShared() && !durable.isSerial();
        nEvent response;
        try
        {
            // The window size goes in the EID field, and the durable id goes in the name id field.
            response = writeEvent(createSubscribeRequest(windowSize, durable.getID()));
            if (response instanceof nUserSubscribe)
            {
                return;
            }
            nExceptionEventProcessor.checkSecurityException(response);
            nExceptionEventProcessor.checkChannelNotFound(response);
            nExceptionEventProcessor.checkChannelAlreadySubscribed(response);
            nExceptionEventProcessor.checkSelectorParser(response);
            nExceptionEventProcessor.checkNameDoesNotExist(response);
            nExceptionEventProcessor.checkNameAlreadyBound(response);
            nExceptionEventProcessor.checkIllegalArgument(response);
        }
        catch (nBaseClientException e)
        {
            // This catch covers every checked client exception; clearSubscription also unregisters
            // the unacked manager from the durable and clears the durable state.
            clearSubscription();
            throw e;
        }
        clearSubscription();
        throw handleUnexpectedResponse(response, "addSubscriber");
    }

    private nUserSubscribe createSubscribeRequest(long eid, long nameId)
    {
        // The request carries the selector, the purge wish and the window mode; wantsPurges
        // inspects the subscriber already added to the channel list, so addSub must come before
        // this call.
        nUserSubscribe request = new nUserSubscribe(myAttributes, eid, mySelector, nameId, -1, wantsPurges(), isInfiniteWindow);
        request.setMaintainPriority(isMaintainPriority);
        request.setPaused(isPaused);
        return request;
    }

    /**
     * Purges are only sent to a subscription whose listener handles them.
     */
    private boolean wantsPurges()
    {
        nEventListener listener = myChannelList.getSubscriber();
        // For example, a channel watcher always gets purges, a multiplexer gets them only when
        // requestPurge returns true, and any other listener gets none.
        return listener instanceof nChannelWatcher
                || (listener instanceof nBaseMultiplexer && ((nBaseMultiplexer) listener).requestPurge());
    }

    public void removeSubscriber() throws nSessionPausedException, nRequestTimedOutException, nSessionNotConnectedException,
            nUnexpectedResponseException
    {
        removeSubscriber(false);
    }

    /**
     * Unsubscribes with an nRemoveSub (id 17). With forceDelete the local subscription is dropped
     * even when the request fails.
     */
    public void removeSubscriber(boolean forceDelete) throws nSessionPausedException, nRequestTimedOutException,
            nSessionNotConnectedException, nUnexpectedResponseException
    {
        // A durable subscription is removed by its id; a plain one sends -1.
        nRemoveSub request = new nRemoveSub(myAttributes.getUniqueId(), myDurable == null ? -1 : myDurable.getID());
        boolean done = false;
        try
        {
            nEvent response = writeEvent(request);
            // Any other reply, including an exception event, becomes nUnexpectedResponseException,
            // and done stays false.
            if (!(response instanceof nRemoveSub))
            {
                throw handleUnexpectedResponse(response, "removeSubscriber");
            }
            done = true;
        }
        finally
        {
            // The finally block also runs when the write throws; without forceDelete, a failed
            // removal keeps the local subscription.
            if (done || forceDelete)
            {
                clearSubscription();
            }
        }
    }

    /**
     * Clears the local and durable part of the subscription, while keeping the listener, selector
     * and start EID for a later reSubscribe.
     */
    private void clearSubscription()
    {
        myChannelList.deleteSub();
        if (myDurable != null && myUnackedEventManager != null)
        {
            myDurable.unregisterUnackedEventManager(myUnackedEventManager);
        }
        myUnackedEventManager = null;
        myDurable = null;
        myAutoAck = false;
    }

    /**
     * Replaces the subscription of the listener with one on a new filter.
     */
    public void resetSubscriber(nEventListener listener, String selector, long eid) throws nSecurityException,
            nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nRequestTimedOutException,
            nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException
    {
        // With the continue marker, the last EID of 41 gives 42; if no event has arrived yet, the
        // original start EID is used.
        if (eid == sContinueFromLastEID)
        {
            eid = myLastEID >= 0 ? myLastEID + 1 : myStartEID;
        }
        // The old subscription is removed first; removeSubscriber clears myDurable, so the new
        // subscription is always a plain one.
        if (isSubscribed())
        {
            removeSubscriber();
        }
        addSubscriber(listener, selector, eid);
    }

    /**
     * Subscribes the last listener of this channel again, with a new filter and start EID.
     */
    public void reSubscribe(String selector, long eid) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nRequestTimedOutException, nSessionNotConnectedException,
            nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
        // The listener is read before the removal and throws nIllegalArgumentException when no
        // subscriber was ever added.
        nEventListener listener = getLastListener();
        if (isSubscribed())
        {
            removeSubscriber();
        }
        addSubscriber(listener, selector, eid);
    }

    public void reSubscribe(nDurable durable, String selector) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nRequestTimedOutException, nSessionNotConnectedException,
            nUnexpectedResponseException, nSelectorParserException, nNameDoesNotExistException, nNameAlreadyBoundException,
            nIllegalArgumentException
    {
        nEventListener listener = getLastListener();
        // The window size is read before removeSubscriber runs; myStartEID holds the window of the
        // previous durable subscription, for example 100.
        int windowSize = (int) myStartEID;
        if (isSubscribed())
        {
            removeSubscriber();
        }
        addSubscriber(listener, durable, selector, isMaintainPriority, windowSize);
    }

    private nEventListener getLastListener() throws nIllegalArgumentException
    {
        if (myListener == null)
        {
            throw new nIllegalArgumentException("No subscriber has been added to this channel");
        }
        return myListener;
    }

    /**
     * Pauses or resumes the subscription on the server with an nPauseSub (id 116).
     */
    public void handleSubscriberPause(boolean pause) throws nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException, nNameDoesNotExistException, nChannelNotFoundException
    {
        // Sent for the durable's id, or -1 for a plain subscription; the server must confirm with
        // the same event type.
        nPauseSub request = new nPauseSub(myAttributes.getUniqueId(), myDurable == null ? -1 : myDurable.getID(), pause, null);
        nEvent response = writeEvent(request);
        if (response instanceof nPauseSub)
        {
            // The local flag changes only after the server confirms, and it is then copied into
            // later subscribe requests.
            setPaused(pause);
            return;
        }
        nExceptionEventProcessor.checkNameDoesNotExist(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        // Any other reply is only logged, and isPaused keeps its old value.
        nConstants.logger.warn("Unexpected response to subscription pause: " + response);
    }

    /**
     * Called from the channel list when its queue of undelivered events reaches the high water
     * mark: the subscription is dropped on the server until the listener catches up.
     */
    void stopFlow()
    {
        // Queues are never flow-stopped here, and the flag keeps a second high-water call from
        // sending another removal.
        if (isQueue() || isFlowStopped)
        {
            return;
        }
        try
        {
            nRemoveSub request = new nRemoveSub(myAttributes.getUniqueId(), myDurable == null ? -1 : myDurable.getID());
            // The write is asynchronous, so the delivery thread does not wait; the flag is set
            // only when the write does not throw.
            request.setSynchronous(false);
            writeEvent(request);
            isFlowStopped = true;
        }
        catch (nBaseClientException e)
        {
            // On failure the flag stays false, so the next high-water call tries again.
            nConstants.logger.warn("Failed to stop the event flow: " + e.getMessage());
        }
    }

    /**
     * At the low water mark the subscription is made again from the event after the last one
     * delivered, as nFlowControlHandler does for the server.
     */
    void startFlow()
    {
        if (!isFlowStopped)
        {
            return;
        }
        try
        {
            // A plain subscription resumes at myLastEID + 1 (0 when nothing has arrived yet); a
            // durable sends myStartEID, which is its window size.
            nUserSubscribe request = createSubscribeRequest(myDurable == null ? myLastEID + 1 : myStartEID,
                    myDurable == null ? -1 : myDurable.getID());
            request.setSynchronous(false);
            writeEvent(request);
            isFlowStopped = false;
        }
        catch (nBaseClientException e)
        {
            nConstants.logger.warn("Failed to restart the event flow: " + e.getMessage());
        }
    }

    /**
     * Makes the subscription again on a new connection, from the event after the last one
     * delivered.
     */
    void reconnectSub() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        // Queues, durables and topics with no received event reuse myStartEID; a plain topic
        // subscription that has had event 41 resumes at 42.
        long eid = myStartEID;
        if (myDurable == null && !isQueue() && myLastEID >= 0)
        {
            eid = myLastEID + 1;
        }
        nUserSubscribe request = createSubscribeRequest(eid, myDurable == null ? -1 : myDurable.getID());
        request.setReconnect(true);
        nEvent response = writeEvent(request);
        if (!(response instanceof nUserSubscribe))
        {
            // A failed re-subscription is only logged; the caller gets no exception.
            nConstants.logger.error("Failed to subscribe again to " + getName() + " after reconnect: " + response);
        }
    }

    void reconnectListeners() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        // Connection listeners are registered again without asking for the connections that
        // already exist.
        writeEvent(new nConnectionSubscribe(myAttributes, false));
    }

    // Connection listeners

    public void addConnectionListener(nChannelConnectionListener listener) throws nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException
    {
        addConnectionListener(listener, false);
    }

    /**
     * Registers for connection updates (nConnectionUpdate, id 76) with an asynchronous
     * nConnectionSubscribe (id 21); its flag asks the server for the connections that exist
     * already.
     */
    public void addConnectionListener(nChannelConnectionListener listener, boolean receiveExisting) throws nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException
    {
        // The local listener is added before the request, and it stays in place even when the
        // write throws.
        myChannelList.addConnectionListener(listener);
        writeEvent(new nConnectionSubscribe(myAttributes, receiveExisting));
    }

    public void removeConnectionListener(nChannelConnectionListener listener)
    {
        myChannelList.delConnectionListener(listener);
    }

    public void removeAllConnectionListener()
    {
        myChannelList.delAllConnectionListener();
    }

    // Channel information and purge

    /**
     * nGetLastEID (id 3) answers with the last EID and the event count.
     */
    private nGetLastEID requestLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // getLastEID and getEventCount each make their own round trip with this request.
        nEvent response = writeEvent(new nGetLastEID(myAttributes));
        if (response instanceof nGetLastEID)
        {
            return (nGetLastEID) response;
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        throw handleUnexpectedResponse(response, "getLastEID");
    }

    public long getLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        return requestLastEID().getEID();
    }

    public int getEventCount() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        return requestLastEID().getEventCount();
    }

    public long getLastStoredEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        nEvent response = writeEvent(new nGetLastStoredEID(myAttributes));
        if (response instanceof nGetLastStoredEID)
        {
            return ((nGetLastStoredEID) response).getEID();
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        throw handleUnexpectedResponse(response, "getLastStoredEID");
    }

    /**
     * Purges the EID range with an nPurge (id 4); safeDelete is its purge-joins flag. A
     * synchronous purge waits for the nPurge to come back.
     */
    public void purgeEvents(long startEid, long endEid, String selector, boolean synchronous, boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException
    {
        nPurge request = new nPurge(myAttributes, startEid, endEid, selector, safeDelete);
        request.setSynchronous(synchronous);
        nEvent response = writeEvent(request);
        // An asynchronous purge returns without looking at the reply.
        if (!synchronous || response instanceof nPurge)
        {
            return;
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        throw handleUnexpectedResponse(response, "purgeEvents");
    }

    /**
     * Views queue events with an nPeekQueue (id 35); the reply carries the window of events.
     */
    public nPeekQueue peekQueue(nQueuePeekContext context, int readerId) throws nSecurityException, nChannelNotFoundException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException
    {
        // The request takes its start index, window size, more flag and selector from the peek
        // context, and names the reader.
        nPeekQueue request = new nPeekQueue(myAttributes, context.getIndex(), context.getWindowSize(), context.hasMore(),
                context.getSelector(), readerId);
        nEvent response = writeEvent(request);
        if (response instanceof nPeekQueue)
        {
            return (nPeekQueue) response;
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        throw handleUnexpectedResponse(response, "peek");
    }

    // Queue transactions: nQueueTransactionStatus (id 90)

    public void commitAllEventsUpToAndIncluding(long readerId, long eid) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        sendQueueStatus(new nQueueTransactionStatus(myAttributes.getUniqueId(), readerId, eid, true));
    }

    public void rollbackAllEventsUpToAndIncluding(long readerId, long eid) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        sendQueueStatus(new nQueueTransactionStatus(myAttributes.getUniqueId(), readerId, eid, false));
    }

    public void commitOnlyTheseEvents(long readerId, long[] eids) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        sendQueueStatus(new nQueueTransactionStatus(myAttributes.getUniqueId(), readerId, eids, true, true));
    }

    public void rollbackOnlyTheseEvents(long readerId, long[] eids) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        sendQueueStatus(new nQueueTransactionStatus(myAttributes.getUniqueId(), readerId, eids, false, true));
    }

    private void sendQueueStatus(nQueueTransactionStatus request) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        nEvent response = writeEvent(request);
        // A null reply, as an asynchronous write returns, counts as success.
        if (response == null || response instanceof nQueueTransactionStatus)
        {
            return;
        }
        nExceptionEventProcessor.checkSessionPausedException(response);
        nExceptionEventProcessor.checkSessionNotConnectedException(response);
        nExceptionEventProcessor.checkRequestTimeoutException(response);
        nExceptionEventProcessor.checkIllegalStateException(response);
        // Any reply that no check recognises becomes nIllegalStateException, not
        // nUnexpectedResponseException.
        throw new nIllegalStateException("Unexpected response to the queue transaction: " + response);
    }

    // Durables: nManageNamedSub (id 85), acks and rollbacks: nAckEvent (id 86)

    public nDurable createDurable(nDurableAttributes attributes, boolean failIfExists) throws nIllegalArgumentException,
            nNameAlreadyBoundException, nUnexpectedResponseException, nSecurityException, nRequestTimedOutException,
            nChannelNotFoundException, nSelectorParserException, nSessionPausedException, nSessionNotConnectedException
    {
        // With failIfExists the server is asked to fail when the name is already bound; otherwise
        // a plain add is sent.
        byte command = (byte) (failIfExists ? nManageNamedSub.sAddOrFail : nManageNamedSub.sAdd);
        nManageNamedSub request = new nManageNamedSub(myAttributes, command, attributes.getName(), true,
                myAttributes.isClusterWide(), attributes.getStartEID(),
                attributes.getType() == nDurableAttributes.nDurableType.Shared,
                attributes.getType() == nDurableAttributes.nDurableType.Serial);
        request.setSelector(attributes.getSelector());
        nEvent response = writeEvent(request);
        // The reply must carry at least one object; an empty reply goes through the checks and
        // then becomes an unexpected response.
        if (response instanceof nManageNamedSub && hasObjects((nManageNamedSub) response))
        {
            return convert(((nManageNamedSub) response).getObject());
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        nExceptionEventProcessor.checkNameAlreadyBound(response);
        nExceptionEventProcessor.checkSelectorParser(response);
        nExceptionEventProcessor.checkIllegalArgument(response);
        throw handleUnexpectedResponse(response, "createDurable");
    }

    public nDurable getNamedObject(String name) throws nUnexpectedResponseException, nNameDoesNotExistException,
            nSecurityException, nRequestTimedOutException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException
    {
        nManageNamedSub response = requestNamedObjects(name);
        if (!hasObjects(response))
        {
            // A reply with no objects means the name is not bound on this channel.
            throw new nNameDoesNotExistException("Durable " + name + " does not exist on " + getName());
        }
        return convert(response.getObject());
    }

    /**
     * A get without a name returns every durable of the channel.
     */
    public nDurable[] getNamedObject() throws nUnexpectedResponseException, nNameDoesNotExistException, nSecurityException,
            nRequestTimedOutException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException
    {
        // A null name asks for all durables; a null list gives an empty array.
        nBaseNamedObject[] list = requestNamedObjects(null).getList();
        nDurable[] result = new nDurable[list == null ? 0 : list.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = convert(list[i]);
        }
        return result;
    }

    private nManageNamedSub requestNamedObjects(String name) throws nUnexpectedResponseException, nNameDoesNotExistException,
            nSecurityException, nRequestTimedOutException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException
    {
        // A null name is passed through, and a get without a name returns every durable.
        nEvent response = writeEvent(new nManageNamedSub(myAttributes, (byte) nManageNamedSub.sGet, name));
        if (response instanceof nManageNamedSub)
        {
            return (nManageNamedSub) response;
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        nExceptionEventProcessor.checkNameDoesNotExist(response);
        throw handleUnexpectedResponse(response, "getNamedObject");
    }

    public void delNamedObject(nDurable durable) throws nSecurityException, nNameDoesNotExistException, nChannelNotFoundException,
            nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalArgumentException,
            nUnexpectedResponseException
    {
        manageNamedObject(durable, nManageNamedSub.sDel, "delNamedObject");
    }

    public void unbindNamedObject(nDurable durable) throws nSecurityException, nNameDoesNotExistException,
            nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException,
            nIllegalArgumentException, nUnexpectedResponseException
    {
        manageNamedObject(durable, nManageNamedSub.sUnbind, "unbindNamedObject");
    }

    private void manageNamedObject(nDurable durable, int command, String operation) throws nSecurityException,
            nNameDoesNotExistException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException,
            nSessionPausedException, nIllegalArgumentException, nUnexpectedResponseException
    {
        // The start EID is -1, and the name id is set from the durable, so the request addresses
        // the durable by its id as well as its name.
        nManageNamedSub request = new nManageNamedSub(myAttributes, (byte) command, durable.getName(), true, myAttributes.isClusterWide(),
                -1, durable.isShared(), durable.isSerial());
        request.setNameId(durable.getID());
        nEvent response = writeEvent(request);
        if (response instanceof nManageNamedSub)
        {
            return;
        }
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        nExceptionEventProcessor.checkNameDoesNotExist(response);
        nExceptionEventProcessor.checkIllegalArgument(response);
        throw handleUnexpectedResponse(response, operation);
    }

    private static boolean hasObjects(nManageNamedSub response)
    {
        // Both a null list and an empty list count as no objects.
        return response.getList() != null && response.getList().length > 0;
    }

    private nDurable convert(nBaseNamedObject named)
    {
        // The public store is cast to nChannel, because durables are converted against the channel
        // object.
        return myConnectionManager.getDurableManagerHelper().convert((nChannel) myPublicStore, named);
    }

    public void sendNamedAck(long[] eids, long durableId, boolean synchronous, boolean individual) throws nSessionNotConnectedException,
            nSessionPausedException, nIllegalArgumentException, nRequestTimedOutException
    {
        sendAckEvent(eids, durableId, synchronous, individual, true);
    }

    public void sendNamedRollback(long[] eids, long durableId, boolean synchronous, boolean individual)
            throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nRequestTimedOutException
    {
        sendAckEvent(eids, durableId, synchronous, individual, false);
    }

    private void sendAckEvent(long[] eids, long durableId, boolean synchronous, boolean individual, boolean commit)
            throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nRequestTimedOutException
    {
        // The ack names the durable with reader id -1, and individual chooses between
        // acknowledging exactly these EIDs and everything up to them.
        nAckEvent request = new nAckEvent(myAttributes.getUniqueId(), -1, durableId, eids, individual, commit);
        request.setSynchronous(synchronous);
        nEvent response = writeEvent(request);
        // A null reply, as an asynchronous write returns, counts as success.
        if (response == null || response instanceof nAckEvent)
        {
            return;
        }
        nExceptionEventProcessor.checkIllegalArgument(response);
        nExceptionEventProcessor.checkSessionPausedException(response);
        nExceptionEventProcessor.checkSessionNotConnectedException(response);
        nExceptionEventProcessor.checkRequestTimeoutException(response);
        // Any other reply becomes nIllegalArgumentException, and its message names ack or
        // rollback.
        throw new nIllegalArgumentException("Unexpected response to " + (commit ? "ack" : "rollback") + ": " + response);
    }
}
