package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;
import java.util.ArrayList;

/**
 * nChannelList is the base class from which all channel and queue classes derive from. A
 * nChannelList contains initially two objects, the channel attributes, and the security object
 * which contains the acl for the channel. It can also maintain a channel status object, that
 * contains statistics about the channel, such as current number of connected subscribers, total
 * number of sent events, queue requests etc.
 */
public class nChannelList extends fDefaultSecureObject implements
    fExternalable, SortedObject, fChangeNotifiable {
    /* bitmask values for ACL entries */
    public final static long            CHANNEL_ADMIN   = 16;
    /**
     * Each right is one bit, and its bit index is its ACL_NAMES index: 16 is bit 4, "Owner", and
     * 32 is bit 5, "Publish/Push". Keep new bits, names and descriptions in step.
     */
    public final static long            CHANNEL_PUB     = 32;
    public final static long            CHANNEL_SUB     = 64;
    public final static long            CHANNEL_PURGE   = 128;
    public final static long            CHANNEL_JOIN    = 256;
    public final static long            CHANNEL_LAST_EID= 512;
    public final static long            CHANNEL_POP     = 1024;
    public final static long            CHANNEL_NAMED   = 2048;
    /**
     * Subscribe, last event id and named subscription combined: 64 | 512 | 2048 = 2624.
     */
    public static long                  CHANNEL_PUBLIC  = CHANNEL_SUB | CHANNEL_LAST_EID | CHANNEL_NAMED;
    // all channel bits plus the four base secure object bits
    public final static long            CHANNEL_ALL     = 4095;
    protected StoreLogger               traceLogger;

    /**
     * Same value as CHANNEL_NAMED, the highest single right bit.
     */
    public static final long            MAX_LEVEL       = 2048;

    /**
     * The first four entries come from the base secure object and cover bits 0 to 3. The twelve
     * entries match the twelve bits in CHANNEL_ALL.
     */
    protected static final String[]     ACL_NAMES = {fDefaultSecureObject.ACL_NAMES[0], fDefaultSecureObject.ACL_NAMES[1], fDefaultSecureObject.ACL_NAMES[2], fDefaultSecureObject.ACL_NAMES[3], "Owner", "Publish/Push", "Subscribe/Peek", "Purge", "Join", "LastEid", "Pop", "Named Sub"}; 
    
    /**
     * Parallel to ACL_NAMES, with the same length and the same index for each right.
     */
    protected static final String[]     ACL_DESCRIPTIONS = {fDefaultSecureObject.ACL_DESCRIPTIONS[0], fDefaultSecureObject.ACL_DESCRIPTIONS[1], fDefaultSecureObject.ACL_DESCRIPTIONS[2], 
    fDefaultSecureObject.ACL_DESCRIPTIONS[3], "Reserved for future use", "Allowed to publish/Push events to the channel/queue", "Allowed to subscribe/Peek from a channel/queue", "Allowed to purge events from the channel/queue", "Reserved for future use", "Allowed to request the Last event Id","Allowed to POP from a queue", "Allow named subscriptions"};
    protected static final String       datExt = ".mem";
    protected static final String       mgrExt = ".nsb";
    // Channel to which dead events in this channel are sent
    protected             String        myDeadEventHandlerName;
    // is the channel hidden
    protected boolean                   isHidden;
    // contains all attributes for this channel
    protected nChannelAttributes        myAttributes;
    // the store that holds the content for this channel
    protected fStore          myfStore;
    // channel statistics
    protected nChannelStatus            myStatus;
    // all collections held by this channel
    protected nConnectionCollection     channelConnections;
    // TCP Recovery state storage
    protected ArrayList<Object>                 recoveryConnections;
    /**
     * Guards recoveryConnections. writeExternal holds it only while copying the list, never while
     * writing to the stream.
     */
    protected final Object              recoveryConnectionsLock = new Object();
    // flag used to denote that has been restored from disk
    protected transient boolean         restarted;
    protected boolean hasInterest = true;
    protected boolean hasLocalInterest = true;
    protected boolean needToStore = true;

    /**
     * Counters are static, so they total every channel in the process, not this one alone.
     */
    private static Sequence scTotalEventsPublished = new Sequence();
    private static Sequence scTotalEventsConsumed = new Sequence();
    /**
     * Set once through setDeleted and never cleared here. Volatile so other threads see the flag
     * without locking.
     */
    private volatile boolean isDeleted = false;
    private volatile boolean isClusterDeleteIssued = false;
    /**
     * Stays 0 when no attributes are given. Otherwise it is taken from the "Priority" metadata,
     * defaulting to 4.
     */
    private int myPriority;
    /**
     * Starts at -1, which differs from the 0 returned without a store, so the first
     * getStatus(false) call marks an existing status as changed.
     */
    private long lastEventCount = -1;

    /**
     * Creates a new nChannelList Object
     */
    public nChannelList() {

    }

    public static void incrementTotalEventsPublished(int val){
        scTotalEventsPublished.getAndAdd(val);
    }
    
    public static void incrementTotalEventsConsumed(int val){
        scTotalEventsConsumed.getAndAdd(val);
    }
    
    public static long getTotalEventsPublished(){
        return scTotalEventsPublished.get();
    }
    
    public static long getTotalEventsConsumed(){
        return scTotalEventsConsumed.get();
    }
    
    /**
     * Creates a new nChannelList Object with the supplied channel attributes.
     * 
     * @param xAttribs
     *            the attributes to use for this channel
     */
    public nChannelList(nChannelAttributes xAttribs) {
        this();
        myAttributes = xAttribs;
        
        // Null attributes are accepted here, but getName, isMatch, lessThan and the key
        // comparisons all dereference them.
        if (myAttributes != null)
        {
            // The same priority rule is repeated in both read paths, so a deserialized channel
            // ends up with the same priority.
            this.myPriority = (myAttributes.getMetaData().containsKey("Priority")) ? myAttributes
                .getMetaData().getInt("Priority")
                : 4;
        }
    }

    @SuppressWarnings("rawtypes")
    public void switchStore(final fStore xstore) {
        // Only the reference is replaced; nothing is moved from the previous store here.
        myfStore = xstore;
    }

    /**
     * Returns the current channel status.
     * 
     * @param xNotify
     *            boolean indicating whether status needs to be updated
     * @return A Reference to the current channel status
     */
    public nChannelStatus getStatus(boolean xNotify) {
        // With xNotify false, a change in event count since the last call flags the cached status.
        // With true, the result of getStatus() is returned, which is null in this class.
        // lastEventCount is updated in both cases.
        long eventCount = getNumberOfEvents();
        if ((lastEventCount != eventCount) && !xNotify && (myStatus != null)) {
           myStatus.setChanged(true);
        } 
        lastEventCount = eventCount;
        if (xNotify) {
            return getStatus();
        } 
        return myStatus;
    }

    /**
     * Returns the channel status
     * 
     * @return the channel status
     */
    @SuppressWarnings("rawtypes")
    protected nChannelStatus getStatus() {
        return null;
    }

    /**
     * Returns the name of the dead event handler for this channel
     */
    public final String getDeadEventHandlerName() {
        return myDeadEventHandlerName;
    }

    /**
     * Sets the dead event handler for this channel
     * 
     * @param xDeadMessage
     *            the handler to set
     */
    public void setDeadEventHandler(String xDeadMessage) {
        myDeadEventHandlerName = xDeadMessage;
    }

    public boolean hasInterest() {
        return hasInterest; 
    }
    
    public boolean needToStore(){
        return needToStore; 
    }
    
    /**
     * Get the remote joins for this channel.
     * 
     * @return the Vector that contains the remote joins for this channel.
     */
    @SuppressWarnings("rawtypes")
    public Vector loadRemoteJoinInfo() {
        return null;
    }

    /**
     * Sets the channel as being hidden or not, hidden channels are not visible to application that
     * do not have the admin right for the channel.
     * 
     * @param xHidden
     *            flag indicating if hidden or not
     */
    public final void setHidden(boolean xHidden) {
        isHidden = xHidden;
    }

    /**
     * Determines if this channel is hidden or not
     * 
     * @return flag indicating if hidden or not
     */
    public final boolean isHidden() {
        return isHidden;
    }

    /**
     * Returns the number of events in this channel.
     * 
     * @return the number of events in this channel.
     */
    public final long getNumberOfEvents() {
        // Without a store, the count reads as zero.
        if (myfStore != null) {
            return myfStore.getNumberOfEvents();
        } else {
            return 0L;
        }
    }

    /**
     * Returns the percentage storage free.
     * 
     * @return the percentage storage free
     */
    public final int getPercentageFree() {
        if (myfStore != null) {
            return (int)myfStore.getPercentageFree();
        } else {
            return (int) 0L;
        }
    }

    /**
     * Returns the (local) event id for the first event.
     * 
     * @return the (local) event id for the first event.
     */
    public final long getFirstEID() {
        if (myfStore != null) {
            return myfStore.getFirstEventKey();
        } else {
            return 0L;
        }
    }

    /**
     * Returns whether this channel has been restored from disk at startup or not.
     * 
     * @return whether this channel has been restored from disk at startup or not.
     */
    public boolean isRestarted() {
        return restarted;
    }

    /**
     * Returns the event identified by the supplied Event ID.
     * 
     * @param xId
     *            the Event ID of the object to be returned
     * @return the object positioned at the supplied Event ID
     */
    public final nEvent getEvent(long xId) {
        if (myfStore != null) {
            return (nEvent)myfStore.getEvent(xId);
        } else {
            return null;
        }
    }

    /**
     * Fills the supplied buffer with events starting from the supplied Event ID.
     * 
     * @param xFromID
     *            the Event ID of the first object to be returned
     * @param xBuffer
     *            the buffer to fill with events
     * @return the number of events placed in the buffer
     */
    public final int getEvents(long xFromID, fBaseEvent[] xBuffer) {
        if (myfStore == null) {
            return 0;
        } else {
            return myfStore.getEvents(xFromID, xBuffer);
        }
    }

    /**
     * Removes events from storage.
     * 
     * @param xv
     *            the event ID of the starting storage object
     * @param xMax
     *            the maximum number of events to remove
     * @param xfilter
     *            an optional filter to ensure only certain events are removed
     * @return the actual number of events removed
     */
    public final synchronized int purgeEvents(long xv, long xMax, fFilter xfilter) {
        // The status is flagged as changed even when no store exists or nothing was removed.
        int xrc = 0;

        if (myfStore != null) {
            // A null filter removes up to xMax events from xv with no selection.
            if (xfilter == null) {
                xrc = myfStore.removeEvents(xv, xMax);
            } else {
                xrc = myfStore.removeEvents(xv, xMax, xfilter);
            }
        }
        if (myStatus != null) {
            myStatus.setChanged(true);
        }
        return xrc;
    }

    /**
     * Removes an event from storage.
     * 
     * @param xv
     *            the event ID of the event to remove
     */

    public void removeEvent(long xv) {
        if (myfStore != null) {
            myfStore.removeEvent(xv);
        }
    }

    /**
     * Returns an array of events that match the supplied filter expression.
     * 
     * @param xF
     *            the filter to use
     * @return the array of event objects that were found
     */
    public final fBaseEvent[] getEvents(fFilter xF) {
        // A null filter is rejected before the store is checked, so it throws even when there is
        // no store.
        if (xF == null)
            throw new IllegalArgumentException();
        if (myfStore != null) {
            return myfStore.getEvents(xF);
        } else {
            return null;
        }
    }

    /**
     * Returns the (local) Event ID for the most recently stored event.
     * 
     * @return the Event ID of the most recently stored event.
     */
    public final long getLastEID() {
        // Returns -1 without a store, whereas getFirstEID returns 0 in that case.
        if(myfStore == null) return (long)-1;
        return myfStore.getLastEventKey();
    }

    public fStore getStore() {
        return myfStore;
    }

    /**
     * Allocates an event key from the channel/queue
     * 
     * @return a valid unique event key
     */
    public final synchronized long allocateEventKey() {
        // Synchronized on the channel so allocations made through it are serialized. Without a
        // store this throws instead of returning a sentinel key.
        if (myfStore != null)
            return myfStore.allocateEventKey();
        else
            throw new IllegalStateException("Store has not been started cannot continue");
    }

    /**
     * Returns the name of this channel.
     * 
     * @return the name of this channel
     */
    public final String getName() {
        return myAttributes.getName();
    }

    /**
     * Returns the attributes of this channel.
     * 
     * @return the attributes of this channel.
     */
    public final nChannelAttributes getAttributes() {
        return myAttributes;
    }

    /**
     * 
     * @param xIn
     *            stream exteranlisable stream to read from
     * @exception java.io.IOException
     *                if an I/O error occurs while reading events from stream.
     */
    public final void streamStatic(fEventInputStream xIn) throws IOException {
        // Stream order is base secure state, attributes, hidden flag, then dead event handler
        // name. It must mirror the writer below and carries no status or connections.
        super.readExternal(xIn);
        myAttributes = new nChannelAttributes();
        myAttributes.readExternal(xIn);
        isHidden = xIn.readBoolean();
        myDeadEventHandlerName = xIn.readString();
        // An empty name read back means no handler and is kept as null.
        if (myDeadEventHandlerName.length() == 0) {
            myDeadEventHandlerName = null;
        }

        this.myPriority = (myAttributes.getMetaData().containsKey("Priority")) ? myAttributes
            .getMetaData().getInt("Priority")
            : 4;
    }

    /**
     * 
     * @param xOut
     *            stream being written to
     * @exception java.io.IOException
     *                if an I/O error occurs while writing events to stream.
     */
     public final void streamStatic(fEventOutputStream xOut) throws IOException {
        super.writeExternal(xOut);
        myAttributes.writeExternal(xOut);
        xOut.writeBoolean(isHidden);
        xOut.writeString(myDeadEventHandlerName);
    }

    /**
     * Loads the state of the nChannelList from the supplied external extrnalisable stream.
     * 
     * @param xIn
     *            stream to read from
     * @exception java.io.IOException
     *                if an I/O error occurs while reading events from stream.
     */
    public final void readExternal(fEventInputStream xIn) throws IOException {
        // Stream order is base state, attributes, status flag and status, hidden flag, connection
        // count, one type flag and body per connection, then dead event handler name. It must
        // match writeExternal step for step.
        super.readExternal(xIn);
        myAttributes = new nChannelAttributes();
        myAttributes.readExternal(xIn);
        boolean hasStats = xIn.readBoolean();
        if (hasStats) {
            myStatus = new nChannelStatus(myAttributes);
            myStatus.readExternal(xIn);
        }
        isHidden = xIn.readBoolean();
        int sz = xIn.readInt();
        fBaseConnection myConnection;
        for (int i = 0; i < sz; i++) {
            // True means fConnection and false means fFilterConnection, mirroring the writer's
            // instanceof fConnection test.
            boolean hasLevel = xIn.readBoolean();
            if (hasLevel) {
                myConnection = new fConnection();
            } else {
                myConnection = new fFilterConnection();
            }
            myConnection.readExternal(xIn);
            // channelConnections is not created here, so it must already be set before reading.
            channelConnections.put(myConnection);
        }
        // Deadmessage values are being stored locally too
        myDeadEventHandlerName = xIn.readString();
        if (myDeadEventHandlerName.length() == 0) {
            myDeadEventHandlerName = null;
        }

        this.myPriority = (myAttributes.getMetaData().containsKey("Priority")) ? myAttributes
            .getMetaData().getInt("Priority")
            : 4;
    }

    /**
     * Saves the state of the nChannelList to the supplied fExternalStream.
     * 
     * @param xOut
     *            stream being written to
     * @exception java.io.IOException
     *                if an I/O error occurs while writing events to stream.
     */
    public final void writeExternal(fEventOutputStream xOut) throws IOException {
        fBaseConnection connection[] = null;

        synchronized (this) {
            // Only the base secure state is written under this object's monitor; the rest is
            // written unlocked.
            super.writeExternal(xOut);
        }
        myAttributes.writeExternal(xOut);
        if (myStatus != null) {
            xOut.writeBoolean(true);
            // The returned value is discarded; only the side effects of getStatus(true) matter
            // before the status is written.
            getStatus(true);
            myStatus.writeExternal(xOut);
        } else {
            xOut.writeBoolean(false);
        }
        xOut.writeBoolean(isHidden);

        ArrayList<Object> tcpList = null;
        synchronized (recoveryConnectionsLock) {
            // A copy is made so that the stream is written without holding
            // recoveryConnectionsLock.
            tcpList = new ArrayList<Object>(recoveryConnections);
        }

        // The reader loops exactly this many times, for example 2 channel connections plus 3
        // recovery entries gives 5.
        int recoveryCount = tcpList.size() + channelConnections.size();
        xOut.writeInt(recoveryCount);


        connection = channelConnections.getArray();
        if (connection != null && connection.length > 0) {
            for (fBaseConnection connection1 : connection) {
                // This flag tells the reader which connection class to construct.
                xOut.writeBoolean(connection1 instanceof fConnection);
                connection1.writeExternal(xOut);
            }
        }

        fBaseConnection tcpConnection = null;
        for (Object object : tcpList) {
            if (object instanceof fBaseConnection) {
                tcpConnection = (fBaseConnection)object;
                xOut.writeBoolean(tcpConnection instanceof fConnection);
                tcpConnection.writeExternal(xOut);
            }
        }

        xOut.writeString(myDeadEventHandlerName);
    }

    /**
     * Determines whether two nChannelList objects are semantically equal.
     * 
     * @param xObj
     *            second channel list to perform comparison with
     * @return True if the two channel lists have the same name otherwise False
     */
    public final boolean equals(Object xObj) {
        // Equality is delegated to the attributes, so two channels with matching attributes are
        // equal whatever their store or status.
        return isMatch(xObj);
    }

    /**
     * Returns a hash for this object.
     * 
     * @return a hash code for this object.
     */
    public int hashCode() {
        return ((myAttributes == null) ? 0 : myAttributes.hashCode());
    }

    /**
     * Determines whether two nChannelList objects are semantically equal.
     * 
     * @param xobj
     * @return True if xobj is an instance of nChannelList and if the two channel lists have the
     *         same name otherwise False
     */
    public final boolean isMatch(Object xobj) {
        if (xobj instanceof nChannelList) {
            return myAttributes.isMatch(((nChannelList)xobj).myAttributes);
        }
        // Objects that are not channels are handed to the attributes' own match.
        return (myAttributes.isMatch(xobj));
    }

    /**
     * Determines the ordering of this channel relative to the supplied object.
     * 
     * @param xobj
     * @return True if the supplied channel is positioned after the current one other wise False
     */
    public final boolean lessThan(Object xobj) {
        if (xobj instanceof nChannelList) {
            return myAttributes.lessThan(((nChannelList)xobj).myAttributes);
        }
        return myAttributes.lessThan(xobj);
    }

    /**
     * Determines whether a given key value matches that of the channel.
     * 
     * @param xKey
     *            key to compare with
     * @return True if the given key equals that of the channel.
     */
    public final boolean equals(long xKey) {
        // An overload taking a key, not an override of equals(Object).
        return (myAttributes.equals(xKey));
    }

    /**
     * Determines whether a given key value matches that of the channel.
     * 
     * @param xKey
     *            key to compare with
     * @return True if the given key value < the channel key
     */
    public final boolean lessThan(long xKey) {
        return (myAttributes.lessThan(xKey));
    }

    /**
     * Determines if this channel is actually a channel or not.
     * 
     * @return True for channels, False for queues.
     */
    public final boolean isChannel() {
        // 101 is the queue channel mode
        return (myAttributes.getChannelMode() != com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE);
    }

    public final int getPriority() {
        return myPriority;
    }

    public final void checkAndSetDefaultEventPriority(nPublished event) {
        // Valid event priorities are 0 to 9. A missing header or an out-of-range value, for
        // example 12, is replaced by the channel priority, which defaults to 4. The header is
        // checked first, so getPriority is not consulted without one.
        if ((event.getHeader() == null) || (event.getPriority() < 0 || event.getPriority() > 9))
        {
            event.setPriority(getPriority());
        }
    }

    public final void checkAndSetDefaultEventPriority(Vector<nPublished> events) {
     // Events are corrected in place, and a null vector throws.
     for (nPublished event : events) {
                checkAndSetDefaultEventPriority(event);
            }
    }

    /**
     * Returns the ACL names array for this class and its superclass fDefaultSecureObject
     * 
     * @return the Class ACLNames array
     */
    public final String[] getACLNames() {
        return ACL_NAMES;
    }

    public final String[] getACLDescriptions() {
            return ACL_DESCRIPTIONS;
        }
    
    public void hasChanged() {
        myStatus.setChanged(true);
    }

    public boolean isClusterDeleted() {
        return isClusterDeleteIssued;
    }

    public void setClusterDeleteIssued() {
        this.isClusterDeleteIssued = true;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted() {
        this.isDeleted = true;
    }

    public StoreLogger getTracingLogger() {
        return traceLogger;
    }
}
