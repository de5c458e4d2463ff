package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nChannelPublishKey;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nSubscriberMultiplexer;
import com.zalvavio.nirvana.base.nThreadManager;

/**
 * 
 * <code>nChannel</code>
 * 
 * nChannel is inherited from nAbstractChannel and all the methods and
 * attributes from nAbstractChannel are available in nChannel
 * 
 * Overview: <br>
 * A nChannel is the client side representation of a channel on a realm.
 * Clients can read the properties of a Channel (like its name, Channel
 * attributes, EID of the last event), publish events to it, subscribe to it,
 * iterate over its events, purge events and join it to other channels and
 * queues.
 */
public class nChannel extends nAbstractChannel
{
    /** When joining a channel default this to 10 hops */
    private static final int sDefaultHopCountForJoin = 10;
    private final nSubscriberMultiplexer myMultiplexer;
    /**
     * Created with this instance during construction, so the manager is tied to this channel
     * object for its whole life.
     */
    private final nDurableManager myDurableManager = new nDurableManager(this);
    
    protected nChannel(nChannel chan)
    {
        // A copy keeps the multiplexing mode of the source, since the flag is rebuilt from whether
        // the source has a multiplexer.
        this(chan.getBaseChannel(),chan.getSession(), chan.getConnectionManager(), chan.myMultiplexer != null);
    }
    
    nChannel(com.zalvavio.nirvana.base.nChannelAttributes chan, nSession session, nThreadManager threadManager, ClientConnectionManager connectionManager, boolean isMux) throws nIllegalArgumentException
    {
        // The implementation is created first and then given this object as its public store, so
        // the base channel can refer back to this wrapper.
        this(new nChannelImpl(chan,threadManager, connectionManager), session, connectionManager, isMux);
        getBaseChannel().setPublicStore(this);
    }
    
    private nChannel(nChannelImpl chan, nSession session, ClientConnectionManager connectionManager, boolean isMux)
    {
        super(chan, false, session, connectionManager);
        if (isMux)
        {
            // The multiplexer shares the thread manager of the channel's list, so multiplexed
            // deliveries run on the same threads as the channel.
            myMultiplexer = new nSubscriberMultiplexer(chan, chan.getChannelList().getThreadManager());
        }
        else
        {
            myMultiplexer = null;
        }
    }

    public nChannelAttributes getChannelAttributes()
    {
        return this.getStoreAttributes();
    }
    
    /**
     * Creates a nRegistered event and returns the handle for the client to use to share event data
     * @param key the key value of the registered event
     * @return nRegisteredEvent handle to use to share data
     * @throws nIllegalArgumentException if the key is null, the channel has no publish key or more than one,
     * or if the channel is not using the merge engine
     */
    public nRegisteredEvent createRegisteredEvent(Object key) throws nIllegalArgumentException
    {
        return createRegisteredEvent(key, false);
    }
    /**
     * Creates a nRegistered event and returns the handle for the client to use to share event data
     * @param key the key value of the registered event
     * @param storeIfNotFound passed on to the created registered event
     * @return nRegisteredEvent handle to use to share data
     * @throws nIllegalArgumentException if the key is null, the channel has no publish key or more than one,
     * or if the channel is not using the merge engine
     */
    public nRegisteredEvent createRegisteredEvent(Object key, boolean storeIfNotFound) throws nIllegalArgumentException
    {
        // The null key check runs before the state check, so a null key is reported even on an
        // obsolete channel.
        if (key == null)
        {
            throw new nIllegalArgumentException("Key value must not be null");
        }
        checkIllegalState();
        // Registered events need exactly one publish key; its name becomes the registered event's
        // name.
        nChannelPublishKey[] keys = getBaseAttributes().getPublishKeys();
        if (keys == null)
        {
            throw new nIllegalArgumentException("No publish keys defined");
        }
        if (keys.length > 1)
        {
            throw new nIllegalArgumentException("More than 1 key specified in channel attributes");
        }
        // Registered events are only supported on channels using the merge engine, and this is
        // checked after the key checks.
        if (getBaseAttributes().isEventUpdateEngine() == false)
        {
            throw new nIllegalArgumentException("Channel is not using the merge engine");
        }        
        String registeredEventName = keys[0].getName();
        return new nRegisteredEvent(registeredEventName, key, this, storeIfNotFound);
    }

    /** <code>createIterator</code> method creates an iterator for this Channel
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     */
    public nChannelIterator createIterator()
            throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException
    {
        try
        {
            // A start EID of -1 and no selector; both go through the full overload with the strict
            // flag set to true.
            return createIterator(null, -1);
        }
        catch (nSelectorParserException e)
        {//should not happen as we pass in null selector
            // Returns null instead of throwing, so callers of the selector-less overloads may
            // receive null.
            nConstants.logger.error("Got parser exception even though selector is null: "+e.getMessage());
            nConstants.logger.error(e);
            return null;
        }
    }
    /** creates an iterator for this Channel using the specified selector
     * @param selector the string to be used on the server side to filter events
     * @return nChannelIterator the Iterator object
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSelectorParserException 
     */
    public nChannelIterator createIterator(String selector)
            throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException, nSelectorParserException
    {
        return createIterator(selector, -1);
    }
    /** creates an iterator for this Channel
     * @param startEid the eid to start the Iterator from
     * @return nChannelIterator the Iterator object
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     */
    public nChannelIterator createIterator(long startEid)
            throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException
    {
        return createIterator(startEid, true);
    }
    /** creates an iterator for this Channel
     * @param startEid the eid to start the Iterator from
     * @param isStrict strict flag passed to the iterator
     * @return nChannelIterator the Iterator object
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     */
    public nChannelIterator createIterator(long startEid, boolean isStrict)
            throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException
    {
        try
        {
            return createIterator(null, startEid, isStrict);
        }
        catch (nSelectorParserException e)
        {//should not happen as we pass in null selector
            nConstants.logger.error("Got parser exception even though selector is null: "+e.getMessage());
            nConstants.logger.error(e);
            return null;
        }
    }
    /** creates an iterator for this Channel
     * @param selector the string to be used on the server side to filter events
     * @param startEid the eid to start the Iterator from
     * @return nChannelIterator the Iterator object
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSelectorParserException 
     */
    public nChannelIterator createIterator(String selector, long startEid)
            throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nRequestTimedOutException, nSelectorParserException
    {
        return createIterator(selector, startEid, true);
    }
    /** creates an iterator for this Channel
     * @param selector the string to be used on the server side to filter events
     * @param startEid the eid to start the Iterator from
     * @param isStrict strict flag passed to the iterator
     * @return nChannelIterator the Iterator object
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSelectorParserException 
     */
    public nChannelIterator createIterator(String selector, long startEid, boolean isStrict)
            throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nSelectorParserException
    {
        try
        {
            // No durable is passed, so the already-bound failure cannot come from this path; null
            // is returned if it does.
            return new nChannelIterator(this, startEid, selector, null, isStrict);
        }
        catch (nNameAlreadyBoundException e)
        {//should never happen as we are not passing in a durable
            nConstants.logger.error(e);
            return null;
        }
    }
    /** 
     * Creates an iterator from a nDurable on this channel
     * @param durable is the durable to be used
     * @return nChannelIterator the iterator for this channel created from the specified durable
     * @throws nNameAlreadyBoundException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalArgumentException 
     */
    public nChannelIterator createIterator(nDurable durable) throws nIllegalArgumentException, nNameAlreadyBoundException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException
    {
        try
        {
            // Shared and serial durables get a non-strict iterator and every other durable gets a
            // strict one; the two-argument overload below applies the same rule.
            return createIterator(durable, null, durable.isShared() || durable.isSerial() ? false : true);
        }
        catch (nSelectorParserException e)
        {
            //We passed in null as the selector so this can never happen
            nConstants.logger.error("Got parser exception even though selector is null: "+e.getMessage());
            nConstants.logger.error(e);
            return null;
        }
    }
    /** 
     * Creates an iterator from a nDurable and a selector on this channel
     * @param durable is the durable to be used
     * @param selector the string to be used on the server side to filter events 
     * @return nChannelIterator the iterator for this channel created from the specified durable
     * @throws nNameAlreadyBoundException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalArgumentException 
     * @throws nSelectorParserException 
     */
    public nChannelIterator createIterator(nDurable durable, String selector) throws nIllegalArgumentException, nNameAlreadyBoundException, nSelectorParserException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException
    {
        return createIterator(durable, selector, durable.isShared() || durable.isSerial() ? false : true);
    }
    /** 
     * Creates an iterator from a nDurable and a selector on this channel
     * @param durable is the durable to be used
     * @param selector the string to be used on the server side to filter events 
     * @param isStrict strict flag passed to the iterator
     * @return nChannelIterator the iterator for this channel created from the specified durable
     * @throws nNameAlreadyBoundException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalArgumentException 
     * @throws nSelectorParserException 
     */
    public nChannelIterator createIterator(nDurable durable, String selector, boolean isStrict) throws nIllegalArgumentException, nNameAlreadyBoundException, nSelectorParserException, nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        checkIllegalState();
        try
        {//Rollback the durable and attempt to then bind it
            // Rolls the durable back before the iterator binds to it, using Long.MIN_VALUE as the
            // single event id. The final flag tells the rollback whether the durable is shared or
            // serial.
            getBaseChannel().sendNamedRollback(new long[]{Long.MIN_VALUE}, durable.getID(),true, durable.isShared() || durable.isSerial());
        }
        catch (nSessionNotConnectedException ences)
        {
            // rollback failures are ignored, the iterator is still created
        }
        catch (nRequestTimedOutException ente)
        {
        }
        catch (nSessionPausedException espe)
        {
        }
        // The start EID is -1 here because the durable decides where iteration begins. This line
        // is reached even when the rollback above failed on a disconnected, timed-out or paused
        // session.
        return new nChannelIterator(this, -1, selector, durable,isStrict);
    }
    /**
     * Returns the last EID value of the Channel
     * @return the last EID of the channel
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     */
    public long getLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        checkIllegalStateUnexpected();
        return getBaseChannel().getLastEID();
    }
    /**
     * Returns the number of events present in the channel
     * @return the number of events in the channel
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     */
    public long getEventCount() throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException 
    {
        checkIllegalStateUnexpected();
        return getBaseChannel().getEventCount();
    }
    /**
     * Returns the last EID stored for the channel
     * @return the last stored EID of the channel
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     */
    public long getLastStoredEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
    {
        checkIllegalStateUnexpected();
        return getBaseChannel().getLastStoredEID();
    }
    /** 
     * Purges an event on the Channel. 
     * @param eid is the EID of the event
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if eid < 0
     */
    public void purgeEvent(long eid, boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        // A single purge is sent as the range eid to eid. EID 0 is valid.
        if (eid < 0)
        {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        // true waits for the server's acknowledgement; the Async variants pass false instead.
        getBaseChannel().purgeEvents(eid, eid,null,true,safeDelete);
    }

    /**
     * Purges events between the startEid and endEid range on the Channel.
     * @param startEid is the start EID
     * @param endEid is the end EID
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if startEid < 0 or startEid > endEid
     */
    public void purgeEvents(long startEid, long endEid, boolean safeDelete) 
            throws nSecurityException, nChannelNotFoundException, 
            nSessionPausedException, nSessionNotConnectedException, 
            nRequestTimedOutException, nUnexpectedResponseException, 
            nIllegalArgumentException
    {
        if (startEid < 0)
        {
            throw new nIllegalArgumentException("startEID must be equal or greater then 0");
        }
        // Equal start and end purges one event. For example, 5 to 5 is accepted while 6 to 5 is
        // rejected.
        if (startEid > endEid)
        {
            throw new nIllegalArgumentException("StartEID must be equal or less then endEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEid, endEid,null,true,safeDelete);
    }

    /** 
     * Purges events between startEid and endEid that match supplied selector
     * @param startEid is the start EID
     * @param endEid is the end EID
     * @param selector of the selector to filter the events with
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if startEid < 0, startEid > endEid or the selector is null
     */
    public void purgeEvents(long startEid, long endEid, String selector,boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException,
            nIllegalArgumentException
    {
        if (startEid < 0)
        {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEid > endEid)
        {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        // A null selector is refused here; the selector-less overloads are the way to purge
        // without a filter.
        if (selector == null)
        {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEid, endEid, selector,true,safeDelete);
    }

    /**
     * Purges event from the Channel. An acknowledgement is not waited for.
     * @param eid is the EID of the event
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if eid is invalid < 0
     */
    public void purgeEventAsync(long eid, boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (eid < 0)
        {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        // false means the call returns without waiting for an acknowledgement.
        getBaseChannel().purgeEvents(eid, eid,null,false,safeDelete);
    }

    /** 
     * Purges events between startEid and endEid. An acknowledgement is not waited for
     * @param startEid is the start EID
     * @param endEid is the end EID
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if startEid < 0 or startEid > endEid
     */
    public void purgeEventsAsync(long startEid, long endEid, boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0)
        {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEid > endEid)
        {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEid, endEid,null,false,safeDelete);
    }

    /**
     * Purges events between startEid and endEid that match supplied selector. 
     * An acknowledgement is not waited for.
     * @param startEid is the start EID
     * @param endEid is the end EID
     * @param selector of the selector to filter the events by
     * @param safeDelete whether a safe delete should be performed
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException thrown if startEid < 0, startEid > endEid or the selector is null
     */
    public void purgeEventsAsync(long startEid, long endEid, String selector, boolean safeDelete)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException,
            nIllegalArgumentException
    {
        if (startEid < 0)
        {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEid > endEid)
        {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        if (selector == null)
        {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEid, endEid, selector,false,safeDelete);
    }

    /**
     * Join this Channel to the specified Channel.
     * 
     * @param channel is the destination Channel
     * @param selector is the filtering string
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     *             on error
     * @throws nSessionNotConnectedException 
     * @throws nRealmNotFoundException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nIllegalArgumentException 
     * @throws nSelectorParserException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     */
    public void joinChannel(nChannel channel, String selector)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRealmNotFoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
    {
        // Non-durable, 10 hops, with deletes synchronised over the join.
        joinChannel(channel,false,sDefaultHopCountForJoin,selector,true);
    }

    /**
     * Join this Channel to the specified Channel. No filtering applied
     * 
     * @param channel is the destination Channel
     * @throws nDuplicateJoinException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     *             on error
     * @throws nSessionNotConnectedException 
     * @throws nRealmNotFoundException 
     * @throws nRequestTimedOutException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannel(nChannel channel) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
    {
        // Checked here as well as in the overload below because the call passes through
        // joinChannel(channel, selector), which has no null check of its own.
        if (channel == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        try
        {
            joinChannel(channel,(String)null);
        }
        catch (nSelectorParserException e)
        {
            //Should never happen as we are passing in a null selector
        }
    }

    /**
     * Adds a join to the specified Channel
     * 
     * @param channel is the destination Channel
     * @param durable whether the join is durable
     * @param hopCount is the maximum number of jumps
     * @param selector is the filtering string
     * @throws nSelectorParserException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRealmNotFoundException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException
     * @throws nIllegalArgumentException
     */ 
    public void joinChannel(nChannel channel, boolean durable, int hopCount, String selector)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRealmNotFoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException,
            nDuplicateJoinException, nIllegalArgumentException
    {
        if (channel == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        joinChannel(channel,durable,hopCount,selector,true);
    }

    /**
     * Adds a join to the specified Channel
     * 
     * @param channel is the destination Channel
     * @param durable whether the join is durable
     * @param hopCount is the maximum number of jumps
     * @param selector is the filtering string
     * @param synchronous true if deletes should be synchronised over the join
     * @throws nSelectorParserException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRealmNotFoundException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException
     * @throws nIllegalArgumentException 
     */ 
    public void joinChannel(nChannel channel, boolean durable, int hopCount, String selector, boolean synchronous)
            throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException,
            nRealmNotFoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException,
            nDuplicateJoinException, nIllegalArgumentException
    {
        if (channel == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        joinChannelImpl(channel, durable, hopCount, selector, synchronous, false);
    }

    /**
     * Join the Channel to a destination queue
     * 
     * @param queue is the destination Queue
     * @param selector is the string representing the filter
     * @throws nSelectorParserException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannel(nQueue queue, String selector) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
    {
        joinChannel(queue, false, sDefaultHopCountForJoin, selector);
    }

    /**
     * Join the Channel to a destination queue
     * 
     * @param queue is the destination Queue
     * @throws nDuplicateJoinException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannel(nQueue queue) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
    {
        if (queue == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try
        {
            joinChannel(queue, null);
        }
        catch (nSelectorParserException e)
        {
            //Passing in a null string so can never happen..
        }
    }

    /**
     * Join the Channel to a destination queue
     * 
     * @param queue is the destination Queue
     * @param durable whether the join is durable
     * @param hopCount is the maximum number of jumps
     * @param selector is the filtering string
     * @throws nSelectorParserException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRealmNotFoundException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannel(nQueue queue, boolean durable, int hopCount, String selector) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
    {
        if (queue == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        // Queue joins never synchronise deletes and are never archive joins.
        joinChannelImpl(queue, durable, hopCount, selector, false,false);
        
    }

    /**
     * Join the Channel to a destination archive
     * 
     * @param queue is the destination ArchiveQueue
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannelToArchive(nQueue queue) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
    {
        if (queue == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try
        {
            // Archive joins always synchronise deletes, are non-durable and use the default hop
            // count of 10.
            joinChannelImpl(queue, false, sDefaultHopCountForJoin, null, true, true);
        }
        catch (nSelectorParserException e)
        {
            //Does not happen as null selector passed
        }
    }

    /**
     * Join the Channel to a destination archive
     * 
     * @param queue is the destination ArchiveQueue
     * @param selector is the filtering string
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void joinChannelToArchive(nQueue queue, String selector) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
    {
        if (queue == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try
        {
            // A selector the server cannot parse comes back as an unexpected response, as for the
            // other joins; a parser exception, should one reach here, is reported as an illegal
            // argument.
            joinChannelImpl(queue, false, sDefaultHopCountForJoin, selector, true, true);
        }
        catch (nSelectorParserException e)
        {
            throw new nIllegalArgumentException(e.getClass().getName()+" : "+e.getMessage());
        }
    }

    /**
     * Join the Channel to a destination node
     * 
     * @param channel is the destination Channel
     * @param durable whether the join is durable
     * @param hopCount is the maximum number of jumps
     * @param selector is the filtering string
     * @param synchDelete should deletes be tracked on this join
     * @param isDestinationAnArchive is destination an archive queue?
     * @throws nSelectorParserException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nDuplicateJoinException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    private void joinChannelImpl(nAbstractChannel channel, boolean durable, int hopCount, String selector, boolean synchDelete, boolean isDestinationAnArchive) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
    {
        checkIllegalState();
        // Works on a copy of the destination's attributes, so setting the realm below leaves the
        // destination channel's own attributes as they were.
        com.zalvavio.nirvana.base.nChannelAttributes attrs = new com.zalvavio.nirvana.base.nChannelAttributes(channel.getBaseAttributes());
        // Realm names are compared ignoring case. The destination's realm is only looked up
        // through the destination's own session when the two channels sit on realms with different
        // names.
        if (channel.getConnectionManager().getServerProvidedRealmName().equalsIgnoreCase(getConnectionManager().getServerProvidedRealmName()) == false)
        {
            nRealm realm = channel.getSession().getRealm(channel.getConnectionManager().getServerProvidedRealmName());
            // The remote realm must also be known to this channel's session. Otherwise the join is
            // refused with nRealmNotFoundException before anything is sent.
            if (getSession().getRealm(realm.getName()) == null)
            {
                throw new nRealmNotFoundException(realm.getName());
            }
            // A join from a clustered session to a session that is not in a cluster is rejected.
            // The reverse direction, from non-clustered to clustered, is allowed by this check.
            if (getSession().isMemberOfCluster() && channel.getSession().isMemberOfCluster() == false)
            {
                throw new nIllegalArgumentException("Cannot create a remote join from a clustered channel to a non-clustered channel");
            }
            attrs.setRealm(realm.getRealm());
        }
        else
        {
            attrs.setRealm(getSession().getRealm(getConnectionManager().getServerProvidedRealmName()).getRealm());
        }
        // nAddJoin takes this channel's attributes as the source and the copied destination
        // attributes as the target.
        nAddJoin join = new nAddJoin(getBaseAttributes(), attrs, hopCount, durable, selector,synchDelete,isDestinationAnArchive);
        nEvent rx = null;
        rx = getBaseChannel().writeEvent(join);
        // The server confirms a join by echoing an nAddJoin. Any other reply is checked against
        // each known failure type in turn, and anything unmatched becomes an unexpected-response
        // exception.
        if (rx instanceof nAddJoin)
        {
            return;
        }
        nExceptionEventProcessor.checkSecurityException(rx);
        nExceptionEventProcessor.checkChannelNotFound(rx);
        nExceptionEventProcessor.checkRealmNotFound(rx);
        nExceptionEventProcessor.checkDuplicateJoin(rx);
        nExceptionEventProcessor.checkIllegalArgument(rx);
        // Only reached when none of the checks above threw, so the reply was neither a
        // confirmation nor a recognised error.
        throw nChannelImpl.handleUnexpectedResponse(rx,"joinChannel");
    }

    /**
     * Deletes a Channel join to another Channel.
     * 
     * @param channel is the Channel to remove join
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void deleteJoin(nChannel channel) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (channel == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        deleteJoinImpl(channel);
        
    }

    /**
     * Deletes a Channel join to a nQueue.
     * 
     * @param queue is the destination queue
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void deleteJoin(nQueue queue) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (queue == null)
        {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        deleteJoinImpl(queue);
    }

    /**
     * Deletes a Channel join to another Channel or queue.
     * 
     * @param channel is the destination Channel
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nRealmNotFoundException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    private void deleteJoinImpl(nAbstractChannel channel) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
    {
        checkIllegalState();
        com.zalvavio.nirvana.base.nChannelAttributes attributes = new com.zalvavio.nirvana.base.nChannelAttributes(channel.getBaseAttributes());
        // Same realm resolution as joinChannelImpl, but without the clustering check, so any
        // existing join can be deleted.
        if (channel.getConnectionManager().getServerProvidedRealmName().equalsIgnoreCase(getConnectionManager().getServerProvidedRealmName()) == false)
        {
            nRealm realm = channel.getSession().getRealm(channel.getConnectionManager().getServerProvidedRealmName());
            if (getSession().getRealm(realm.getName()) == null)
            {
                throw new nRealmNotFoundException(realm.getName());
            }
            attributes.setRealm(realm.getRealm());
        }
        else
        {
            attributes.setRealm(getSession().getRealm(getConnectionManager().getServerProvidedRealmName()).getRealm());
        }
        // nDelJoin takes the destination attributes first and this channel's second, the opposite
        // order to nAddJoin.
        nDelJoin join = new nDelJoin(attributes, getBaseAttributes());
        // The reply to the delete is not examined, so a join that did not exist produces no error
        // from this method.
        getBaseChannel().writeEvent(join);
    }

    /** <code>publish</code> method publishes a nConsumeEvent to this Channel
     * @throws nMaxBufferSizeExceededException 
     */
    public void publish(nConsumeEvent evt) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException, nMaxBufferSizeExceededException
    {
        if (evt == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nConsumeEvent");
        }
        checkIllegalState();
        // The channel's configured priority is the fallback for events that carry none or an
        // out-of-range one. For example, with a channel priority of 7, an event set to 12 is
        // published at 7, while an event set to 3 keeps 3.
        int p = getChannelAttributes().getProperties().getPriority();
        if (evt.hasAttributes())
        {
            // Event priorities are only accepted in the range 0 to 9 inclusive; anything outside
            // it is overwritten with the channel default rather than rejected.
            if (evt.getAttributes().getPriority() < 0
                    || evt.getAttributes().getPriority() > 9)
            {
                evt.getAttributes().setPriority((byte) p);
            }
        }
        else
        {//dont do it if not changed
            // Events without attributes are only touched when the channel default differs from 4,
            // so the common case of a default of 4 publishes the event with its attributes
            // unchanged.
            if (p != 4)
            {
                evt.getAttributes().setPriority((byte) p);
            }
        }
        getBaseChannel().publish(evt);
    }

    public boolean isSubscribed()
    {
       // The validity check comes first, so an obsolete channel reports not subscribed without
       // asking the base channel.
       return ( isStoreObjectInvalid() == false && getBaseChannel().isSubscribed());
    }

    /** <code>reSubscribed</code> will resubscribe to the Channel if previously
     * unsubscribed using a filter
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void reSubscribe(String filter) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (filter == null)
        {
            throw new nIllegalArgumentException("Must supply a valid filter");
        }
        checkIllegalState();
        // Connection is checked here, after the state check, so a disconnected session fails
        // before the resubscribe is attempted.
        if (!getSession().isConnected())
        {
            throw new nSessionNotConnectedException();
        }
        try
        {
            // -1 as the EID resubscribes from the default start point. Paused and parse failures
            // are rethrown as unexpected responses because this signature does not declare them.
            getBaseChannel().reSubscribe(filter,-1);
        }
        catch (nSessionPausedException e)
        {
            throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
        }
        catch (nSelectorParserException e)
        {
            throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
        }
    }

    /** 
     * <code>reSubscribed</code> will resubscribe to the nChannel if previously
     * unsubscribed using a specified offset
     * @param eid is the offset to start from
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nSelectorParserException 
     */
    public void reSubscribe(long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
        checkIllegalState();
        if (!getSession().isConnected())
        {
            throw new nSessionNotConnectedException();
        }
        try
        {
            // No filter is applied. Parse failures can still propagate because this method
            // declares them.
            getBaseChannel().reSubscribe(null, eid);
        }
        catch (nSessionPausedException e)
        {
            throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
        }
    }

    /**
     * <code>reSubscribed</code> will resubscribe to the nChannel if previously
     * unsubscribed using a filter
     * @param filter is the string representing filter to be applied
     * @param eid is the offset to start from
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     * @throws nSelectorParserException 
     */
    public void reSubscribe(String filter, long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
        checkIllegalState();
        // Unlike the other overloads, nothing is checked here: neither the filter nor the
        // connection state.
        getBaseChannel().reSubscribe(filter, eid);
    }

    /**
     * Reattaches a durable subscription.
     * @param durable is the durable subscription to reattach
     * @param selector the filter to apply to the subscription
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nNameAlreadyBoundException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     * @throws nNameDoesNotExistException 
     * @throws nSelectorParserException 
     */
    public void reSubscribe(nDurable durable, String selector) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
    {
        checkIllegalState();
        getBaseChannel().reSubscribe(durable, selector);
    }

    /** Adds a subscription to this Channel
     * @param target is the subscriber
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void addSubscriber(nEventListener target) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        try
        {
            // -1 is passed as the start EID and null as the filter. A paused session is swallowed
            // here, so a subscribe attempted while paused returns without subscribing and without
            // an error.
            addSub(target,null,-1);
        }
        catch (nSessionPausedException e) 
        {
        }
        catch (nSelectorParserException e)
        {
        }
    }

    /**<code>addSubscriber</code> method adds a subscription at
     * a specified offset to this Channel
     * @param target is the subscriber
     * @param eid is the offset to start from
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nChannelAlreadySubscribedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     */
    public void addSubscriber(nEventListener target, long eid) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        // -1 is the lowest EID accepted, matching the value the filterless overloads pass as their
        // start point; anything below it is rejected.
        if (eid < -1)
        {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        try
        {
            addSub(target,null,eid);
        }
        catch (nSelectorParserException e)
        {
        }
    }

    /** 
     * <code>addSubscriber</code> method adds a subscription using a filter
     * to this Channel
     * 
     * @param target
     *            is the subscriber
     * @param filter
     *            is the string representing filter to be applied
     * 
     */
    public void addSubscriber(nEventListener target, String filter)
            throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        addSub(target,filter,-1);
    }

    /** <code>addSubscriber</code> method adds a subscription using a filter
     * and specified offset to this Channel
     * 
     * @param target
     *            is the subscriber
     * @param filter
     *            is the string representing filter to be applied
     * @param eid
     *            is the offset to start from
     */
    public void addSubscriber(nEventListener target, String filter, long eid)
            throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        // Same lower bound of -1 as addSubscriber(target, eid).
        if (eid < -1)
        {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        addSub(target,filter,eid);
    }

    /**
     * <code>addSubscriber</code> method adds a subscription using a Durable name
     * @param target is the subscriber
     * @param durable is nDurable subscription 
     *  
     * @throws nChannelAlreadySubscribedException 
     * @throws nSelectorParserException 
     * @throws nNameDoesNotExistException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     * @throws nNameAlreadyBoundException 
     */
    public void addSubscriber(nEventListener target, nDurable durable) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
    {
        // Delegates with no selector and unordered consumption.
        addSubscriber(target,durable,null,false);
    }
    /**
     * <code>addSubscriber</code> method adds a subscription using a Durable name
     * @param target is the subscriber
     * @param selector the filter to apply to the subscription
     * @param durable is nDurable subscription 
     * @param ordered is true if ordered consumption is required
     * @throws nSelectorParserException 
     * @throws nNameDoesNotExistException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nSecurityException 
     * @throws nIllegalArgumentException 
     * @throws nNameAlreadyBoundException 
     */
    public void addSubscriber(nEventListener target, nDurable durable,String selector,boolean ordered) 
            throws nSecurityException, nChannelNotFoundException, 
                   nChannelAlreadySubscribedException, nSessionPausedException, 
                   nSessionNotConnectedException, nRequestTimedOutException, 
                   nUnexpectedResponseException, nNameDoesNotExistException, 
                   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (durable == null)
        {
            throw new nIllegalArgumentException("nDurable must not be null");
        }
        checkIllegalState();
        // Ordered durable subscriptions always use the client-wide maximum of unacknowledged
        // events as their window size.
        getBaseChannel().addSubscriber(target, durable,selector,ordered,nConstants.getMaxUnackedEvents());
    }
    /**
    * <code>addSubscriber</code> method adds a subscription using a Durable name
    * @param target is the subscriber
    * @param selector the filter to apply to the subscription
    * @param durable is nDurable subscription 
    * @param windowSize is the size of the client side window
    * @throws nSelectorParserException 
    * @throws nNameDoesNotExistException 
    * @throws nRequestTimedOutException 
    * @throws nUnexpectedResponseException 
    * @throws nSessionNotConnectedException 
    * @throws nChannelNotFoundException 
    * @throws nSecurityException 
    * @throws nIllegalArgumentException 
    * @throws nNameAlreadyBoundException 
    */
   public void addSubscriber(nEventListener target, nDurable durable,String selector, int windowSize) 
           throws nSecurityException, nChannelNotFoundException, 
                  nChannelAlreadySubscribedException, nSessionPausedException, 
                  nSessionNotConnectedException, nRequestTimedOutException, 
                  nUnexpectedResponseException, nNameDoesNotExistException, 
                  nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
   {
       if (target == null)
       {
           throw new nIllegalArgumentException("Must supply a valid nEventListener");
       }
       if (durable == null)
       {
           throw new nIllegalArgumentException("nDurable must not be null");
       }
       checkIllegalState();
       // Checked after the null checks, so a non-null durable is always present when the window
       // size is validated.
       validateWindowSizeUsage(durable, windowSize);
       getBaseChannel().addSubscriber(target, durable,selector,false,windowSize);
   }
   
   /** Removes a Subscription from this Channel.
    * @param target is the subscriber (local only)
    * @throws nSessionNotConnectedException 
    * @throws nRequestTimedOutException 
    * @throws nUnexpectedResponseException 
    * @throws nSessionPausedException 
    * @throws nIllegalArgumentException thrown if target is null
    */
    public void removeSubscriber(nEventListener target) 
            throws nIllegalArgumentException, nSessionPausedException, 
            nSessionNotConnectedException, nRequestTimedOutException, 
            nUnexpectedResponseException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nEventListener");
        }
        checkIllegalState();
        try
        {
            // With a multiplexer, several listeners share one channel subscription. The
            // server-side subscription is only dropped once the multiplexer reports that no
            // listeners remain.
            if (myMultiplexer != null)
            {
                if (!myMultiplexer.deleteSubscriber(target))
                {
                    //The multiplexer returns false if the channel has no marked subscriptions and so we can remove the channel subscription
                    getBaseChannel().removeSubscriber();
                }
            }
            else
            {
                // Without a multiplexer the channel holds a single subscription, so removing the
                // listener always removes the subscription.
                getBaseChannel().removeSubscriber();
            }
        }
        catch (nSelectorParserException e)
        {
            // These exceptions are ignored on unsubscribe
        }
        catch (nSecurityException e)
        {
        }
        catch (nChannelAlreadySubscribedException e)
        {
        }
        catch (nChannelNotFoundException e)
        {
        }
    }

    /** <code>removeSubscriber</code> method, removes a Subscription from this
     * Channel
     * @param target is the subscriber (local only)
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionPausedException 
     * @throws nIllegalArgumentException  thrown if target is null
     * @param forceDelete passed on to the removal of the channel subscription
     */
    public void removeSubscriber(nEventListener target, boolean forceDelete) 
            throws nIllegalArgumentException, nSessionPausedException, 
            nSessionNotConnectedException, nRequestTimedOutException, 
            nUnexpectedResponseException
    {
        if (target == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nEventListener");
        }
        checkIllegalState();
        try
        {
            // Same multiplexer rule as the one-argument removeSubscriber; forceDelete only reaches
            // the channel when the channel subscription itself is removed.
            if (myMultiplexer != null)
            {
                if (!myMultiplexer.deleteSubscriber(target))
                {
                    //The multiplexer returns false if the channel has no marked subscriptions and so we can remove the channel subscription
                    getBaseChannel().removeSubscriber(forceDelete);
                }
            }
            else
            {
                getBaseChannel().removeSubscriber(forceDelete);
            }
            
        }
        catch (nSelectorParserException e)
        {
            // These exceptions are ignored on unsubscribe
        }
        catch (nSecurityException e)
        {
        }
        catch (nChannelAlreadySubscribedException e)
        {
        }
        catch (nChannelNotFoundException e)
        {
        }
    }

    /** pauses the subscriber
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nNameDoesNotExistException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException */
    public void pauseSubscriber(nEventListener nel) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nChannelNotFoundException
    {
        checkListener(nel);
        checkIllegalState();
        // Pausing acts on the channel's subscription as a whole; the listener argument is only
        // used to confirm that it belongs to this channel.
        getBaseChannel().handleSubscriberPause(true);
    }

    /** resumes the subscriber 
     * @throws nSessionNotConnectedException 
     * @throws nChannelNotFoundException 
     * @throws nNameDoesNotExistException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException */
    public void resumeSubscriber(nEventListener nel) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nChannelNotFoundException
    {
        checkListener(nel);
        checkIllegalState();
        getBaseChannel().handleSubscriberPause(false);
    }

    /** returns true if the subscriber is paused
     * @return true if paused
     */
    public boolean isSubscriberPaused(nEventListener nel) throws nIllegalArgumentException 
    {
        checkListener(nel);
        // Reports the channel's pause state once the listener has passed the ownership check; it
        // does not check whether the object is still valid.
        return getBaseChannel().isPaused();
    }
    /**
     * Validates the EventListener is not null nor does it belong to a different channel.
     */
    private void checkListener(nEventListener nel) throws nIllegalArgumentException 
    {
        if (nel == null)
        {
            throw new nIllegalArgumentException("Must supply a non null nEventListener");
        }
        if (!listenerBelongs(nel))
        {
            throw new nIllegalArgumentException("Supplied an event listener that does not belong to this channel");
        }
    }
    /**
     * Returns whether the listener belongs to this channel object
     */
    private boolean listenerBelongs(nEventListener nel)
    {
        // The channel list holds a single subscriber, so a listener belongs only if it equals that
        // one. When no subscriber is set, every listener is rejected.
        nEventListener sub = getChannel().getChannelList().getSubscriber();
        if (sub != null)
        {
            return sub.equals(nel);
        }
        return false;
    }

    /** returns the Channel name
     * @return String name
     */
    public String getName()
    {
        return getBaseChannel().getName();
    }

    /**
     * <p>
     * Adds a nChannelConnectionListener to this Channel
     * </p>
     * 
     * @param l to be added
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     */
    public void addConnectionListener(nChannelConnectionListener l) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        addConnectionListener(l, false);
    }

    /**
     * <p>
     * Adds a nChannelConnectionListener to this Channel
     * </p>
     * 
     * @param l to be added
     * @param receiveExisting if true then l should be notified of the connection
     * states of existing Channels
     * @throws nSessionPausedException 
     * @throws nUnexpectedResponseException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalArgumentException 
     */
    public void addConnectionListener(nChannelConnectionListener l, boolean receiveExisting) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (l == null)
        {
            throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
        }
        checkIllegalState();
        getBaseChannel().addConnectionListener(l,receiveExisting);
    }

    /**
     * <p>
     * Removes nChannelConnectionListener(s) to this Channel
     * </p>
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     */
    public void removeConnectionListener() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Uses the unexpected-response form of the state check, like the EID and count getters.
        checkIllegalStateUnexpected();
        getBaseChannel().removeAllConnectionListener();
    }

    /**
     * <p>
     * Removes nChannelConnectionListener(s) to this Channel
     * </p>
     * @param clcu the listener to be removed
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     */
    public void removeConnectionListener(nChannelConnectionListener clcu) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        checkIllegalStateUnexpected();
        getBaseChannel().removeConnectionListener(clcu);
    }
    /** 
     * <code>getType</code> method, gets Channel Type (e.g. Queue, non-persist
     * etc) 
     * @return int the Type of the Channel
     */
    public int getType()
    {
        return getBaseChannel().getType();
    }
    protected nClientChannelList getChannelList()
    {
        return getBaseChannel().getChannelList();
    }
    /**
     * Adds an event listener to the channel, throws appropriate exceptions.
     * If the channel is created using the client multiplexor then the subscriber is
     * added to the multiplexor
     */
    private void addSub(nEventListener target, String filter,long startEID) throws nSelectorParserException, nSecurityException, nRequestTimedOutException, nSessionPausedException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException, nIllegalArgumentException
    {
        checkIllegalState();
        // Channels built with the multiplexer flag route every listener through the multiplexer;
        // otherwise the listener is attached to the channel directly.
        if (myMultiplexer != null)
        {
            myMultiplexer.addSubscriber(target,filter,startEID);
        }
        else
        {
            getBaseChannel().addSubscriber(target,filter,startEID);
        }
    }
    /**
     * Validates if the client specified window size can be used based on the type of named object used
     */
    private void validateWindowSizeUsage(nDurable durable, int windowSize) throws nIllegalArgumentException
    {
        // A window size of -1 means no client window was requested and is accepted for any
        // durable. Any other value is only accepted for shared or serial durables.
        if (windowSize != -1)
        {
            if (durable != null)
            {
                if (durable.isShared() || durable.isSerial())
                {
                    //We can use the window size in these scenarios
                }
                else
                {
                    throw new nIllegalArgumentException("Client window size is only applicable for shared and serial named objects.");
                }  
            }
        }
    }
    
    /**
     * Accessor for the durable manager 
     * @return durable manager to list and delete durables
     */
    public nDurableManager getDurableManager()
    {
        return myDurableManager;
    }
    @Override
    protected nIllegalArgumentException createObsoleteException()
    {
        // Returned for operations on a channel object that is no longer valid; the caller must
        // look the channel up again.
        return new nIllegalArgumentException("This channel object is obsolete please perform a findChannel and discard this object");
    }

}//End of nChannel
