/*
 * Carries a client's request to subscribe to a channel, identified by a channel attribute ID, with
 * a starting event ID, a selector, a subscription name ID, a session ID and a set of boolean
 * options. Callers fill it through constructors and setters. When the event is written or read,
 * the superclass part is handled first, then a protocol object chosen by the stream's release
 * identifier writes or reads this class's fields. Both protocols pack the options into one flags
 * byte; the older one also carries a reserved int, and only the newer one carries the paused
 * option.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.Arrays;

/**
 * Subscribe request event for a channel.
 */
public class nUserSubscribe extends nCachedChannelAttributes {

    /**
     * Protocol table indexed by the ordinal of the stream's release identifier in performRead and
     * performWrite; it is built from two protocol objects, the older one capped at R10_5_0_0 and
     * the newer one starting at R10_7_0_0.
     */
    private static final nEventSerialization<nUserSubscribe>[] serialization = EventShim
        .loadProtocol(Arrays.asList(new nEventSerialization[]{new Version5Protocol(),
            new Version18Protocol()}));

    //Subscribe flags
    private static final byte SEND_PURGE_REQUESTS   = 0x01;
    /**
     * Each flag is a distinct bit of the flags byte, and each is added at most once, so adding
     * equals OR-ing; with purge requests and multicast set the byte is 0x01 + 0x08 = 0x09.
     */
    private static final byte IS_RECONNECT          = 0x02;
    private static final byte MAINTAIN_PRIORITY     = 0x04;
    private static final byte USE_MULTICAST         = 0x08;
    private static final byte INFINITE_WINDOW       = 0x10;
    /**
     * Only Version18Protocol writes or reads this bit.
     */
    private static final byte IS_PAUSED             = 0x20;

    protected String mySelector;
    protected long myEID;
    /**
     * Starts true and is carried over by the copy constructor.
     */
    protected boolean isSynchronous = true;
    private long myNameId;
    private long mySessionId;
    private boolean sendPurgeRequests = false;
    private boolean isReconnect = false;
    private boolean maintainPriority = false;
    /**
     * Multicast starts enabled, so a default-built event writes the 0x08 bit unless
     * setUseMulticast(false) is called first.
     */
    private boolean useMulticast = true;
    private boolean infiniteWindow = false;
    /**
     * Local mark set by setProcessed; neither protocol writes or reads it, so reading an event
     * never changes it.
     */
    private boolean wasProcessed = false;
    private boolean isPaused = false;

    /** Class Constructor */
    public nUserSubscribe() {
        // Fields keep their declared defaults (null selector, zero IDs) until performRead fills
        // them.
        super(nEventFactory.USER_SUBSCRIBE);
    }

    /**
     * Class Constructor
     * 
     * @param r nChannelAttributes
     * @param eid Event ID to receive from
     * @param sel Selector string
     * @param name Subscription name
     * @param sess Session ID for the subscription
     * @param isMsgPurge is a message sent upon a purge.
     */
    public nUserSubscribe(final nChannelAttributes r,
                          long eid, 
                          final String sel, 
                          long name, 
                          long sess,
                          boolean isMsgPurge) {
        // Delegates with infiniteWindow set to false.
        this(r, eid, sel, name, sess, isMsgPurge, false);
    }
    
    /**
     * Class Constructor
     * 
     * @param r nChannelAttributes
     * @param eid Event ID to receive from
     * @param sel Selector string
     * @param name Subscription name
     * @param sess Session ID for the subscription
     * @param isMsgPurge is a message sent upon a purge.
     * @param infiniteWindow infinite window setting
     */
    public nUserSubscribe(final nChannelAttributes r,
                          long eid, 
                          final String sel, 
                          long name, 
                          long sess,
                          boolean isMsgPurge,
                          boolean infiniteWindow) {
        // r must be non-null; only its unique ID is kept, passed to the superclass as the channel
        // attribute ID.
        super(nEventFactory.USER_SUBSCRIBE, r.getUniqueId());
        mySelector = sel;
        myEID = eid;
        myNameId = name;
        mySessionId = sess;
        sendPurgeRequests = isMsgPurge;
        this.infiniteWindow = infiniteWindow;
    }    
    
    /**
     * Class Constructor
     * 
     * @param nid channel attribute ID
     * @param eid Event ID to receive from
     * @param sel Selector string
     * @param name Subscription name
     * @param sess Session ID for the subscription
     * @param isMsgPurge is a message sent upon a purge.
     */
    public nUserSubscribe(long nid,
                          long eid, 
                          final String sel, 
                          long name, 
                          long sess,
                          boolean isMsgPurge) {
        // Same as the attributes-based form but takes the ID directly; infiniteWindow keeps its
        // false default.
        super(nEventFactory.USER_SUBSCRIBE, nid);
        mySelector = sel;
        myEID = eid;
        myNameId = name;
        mySessionId = sess;
        sendPurgeRequests = isMsgPurge;
    }
    
    /**
     * Takes over the channel attribute ID, selector, EID, name and session IDs, purge flag,
     * synchronous mode, unique request ID and pause state from pSubscribe; the reconnect,
     * priority, multicast, infinite-window and processed settings start from their field defaults.
     */
    public nUserSubscribe(nUserSubscribe pSubscribe) {
        super(nEventFactory.USER_SUBSCRIBE, pSubscribe.myChannelAttributeId);
        mySelector = pSubscribe.mySelector;
        myEID = pSubscribe.myEID;
        myNameId = pSubscribe.myNameId;
        mySessionId = pSubscribe.mySessionId;
        sendPurgeRequests = pSubscribe.sendPurgeRequests;
        isSynchronous = pSubscribe.isSynchronous;
        this.myUniqueRequestId = pSubscribe.myUniqueRequestId;
        this.isPaused = pSubscribe.isPaused;
    }
    
    /**
     * infinite window setting
     * @return true if infinite window is set, false otherwise
     */
    public boolean isInfiniteWindow() {
        return infiniteWindow;
    }

    /**
     * set infinite window on or off
     * @param infiniteWindow true/false
     */
    public void setInfiniteWindow(boolean infiniteWindow) {
        this.infiniteWindow = infiniteWindow;
    }
    
    public void setProcessed(){
        // One-way: nothing in this class clears the mark once set.
        wasProcessed = true;
    }
    
    public boolean wasProcessed(){
        return wasProcessed;
    }

    /** @return the eID */
    public long getEID() {
        return myEID;
    }

    /**
     * Sets the EID
     * @param eid
     */
    public void setEID(long eid) {
        myEID = eid;
    }
    
    public long getNameId() {
        return myNameId;
    }

    public void setNameId(long myNameId) {
        this.myNameId = myNameId;
    }

    /**
     * Gets the ID of the subscription session
     * @return
     */
    public long getSessionId() {
        return mySessionId;
    }

    public String getSelector() {
        // A null selector is replaced by an empty string and stored, so later calls see the empty
        // string rather than null.
        if(mySelector == null)
        {
            mySelector = "";
        }
        return mySelector;
    }

    @Override
    public void setSynchronous(boolean b) {
        isSynchronous = b;
    }
    @Override
    public boolean isSynchronous() {
        return isSynchronous;
    }

    public boolean sendPurge() {
        return sendPurgeRequests;
    }

    /**
     * Is the message fired after a subscription 
     * reconnection
     * @return
     */
    public boolean isReconnect() {
        return isReconnect;
    }

    /**
     * Sets the subscription to a reconnection
     * @param bl
     */
    public void setReconnect(boolean bl) {
        isReconnect = bl;        
    }

    public boolean isMaintainPriority() {
        return maintainPriority;
    }

    public void setMaintainPriority(boolean maintainPriority) {
        this.maintainPriority = maintainPriority;
    }

    public boolean isUseMulticast() {
        return useMulticast;
    }

    public void setUseMulticast(boolean useMulticast) {
        this.useMulticast = useMulticast;
    }
    
    @Override
    public String getEventName() {
        return "Subscribe";
    }
    
    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void performRead(fEventInputStream source) throws java.io.IOException {
        // Superclass fields come first on the wire, so read and write must keep the same
        // super-then-protocol order for the streams to line up.
        super.performRead(source);
        // The protocol is picked by the release the stream's factory reports, so the reader must
        // resolve the same release as the writer for the field layout to match.
        serialization[source.getFactory().getReleaseIdentifier().ordinal()].performRead(source, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void performWrite(fEventOutputStream target) throws java.io.IOException {
        super.performWrite(target);
        serialization[target.getFactory().getReleaseIdentifier().ordinal()].performWrite(target, this);
    }
    
    /**
     * Layout from R10_7_0_0 on: EID, selector, name ID, session ID, then one flags byte holding
     * six option bits.
     */
    private static class Version18Protocol implements nEventSerialization<nUserSubscribe> {
        @Override
        public ReleaseIdentifiers getLowestSupportedRelease() {
            return ReleaseIdentifiers.R10_7_0_0;
        }
        @Override
        public void performWrite(fEventOutputStream target, nUserSubscribe obj) throws java.io.IOException {
            target.writeLong(obj.myEID);
            target.writeString(obj.mySelector);
            target.writeLong(obj.myNameId);
            target.writeLong(obj.mySessionId);
            byte flags = (byte) 0;
            if(obj.sendPurgeRequests) {
                flags += SEND_PURGE_REQUESTS;
            }
            if(obj.isReconnect) {
                flags += IS_RECONNECT;
            }
            if(obj.maintainPriority) {
                flags += MAINTAIN_PRIORITY;
            }
            if(obj.useMulticast) {
                flags += USE_MULTICAST;
            }
            if(obj.infiniteWindow) {
                flags += INFINITE_WINDOW;
            }
            if(obj.isPaused) {
                flags += IS_PAUSED;
            }
            target.writeByte(flags);
        }
        @Override
        public void performRead(fEventInputStream source, nUserSubscribe obj) throws java.io.IOException {
            obj.myEID= source.readLong();
            obj.mySelector = source.readString();
            obj.myNameId = source.readLong();
            obj.mySessionId = source.readLong();
            byte flags=source.readByte();
            // Each option is true exactly when its bit is set; a byte of 0x29 (0x20 + 0x08 + 0x01)
            // reads back as paused, multicast and purge requests, all else false.
            obj.sendPurgeRequests = (flags & SEND_PURGE_REQUESTS) != 0;
            obj.isReconnect = (flags & IS_RECONNECT) != 0;
            obj.maintainPriority = (flags & MAINTAIN_PRIORITY) != 0;
            obj.useMulticast = (flags & USE_MULTICAST) != 0;
            obj.infiniteWindow = (flags & INFINITE_WINDOW) != 0;
            obj.isPaused = (flags & IS_PAUSED) != 0;
        }
    }

    /**
     * Layout up to R10_5_0_0: the same fields as Version18Protocol, a flags byte without the
     * paused bit, then a four-byte reserved int.
     */
    private static class Version5Protocol implements nEventSerialization<nUserSubscribe> {
        @Override
        public ReleaseIdentifiers getHighestSupportedRelease() {
            return ReleaseIdentifiers.R10_5_0_0;
        }
        @Override
        public void performWrite(fEventOutputStream target, nUserSubscribe obj) throws java.io.IOException {
            target.writeLong(obj.myEID);
            target.writeString(obj.mySelector);
            target.writeLong(obj.myNameId);
            target.writeLong(obj.mySessionId);
            byte flags = (byte) 0;
            if(obj.sendPurgeRequests) {
                flags += SEND_PURGE_REQUESTS;
            }
            if(obj.isReconnect) {
                flags += IS_RECONNECT;
            }
            if(obj.maintainPriority) {
                flags += MAINTAIN_PRIORITY;
            }
            if(obj.useMulticast) {
                flags += USE_MULTICAST;
            }
            if(obj.infiniteWindow) {
                flags += INFINITE_WINDOW;
            }
            // The paused bit is left out, so pause state is not sent in this layout.
            target.writeByte(flags);
            target.writeInt(0); // reserved field, always written as zero
        }
        @Override
        public void performRead(fEventInputStream source, nUserSubscribe obj) throws java.io.IOException {
            obj.myEID= source.readLong();
            obj.mySelector = source.readString();
            obj.myNameId = source.readLong();
            obj.mySessionId = source.readLong();
            // isPaused is not touched here, so the object keeps whatever pause state it held
            // before the read.
            byte flags=source.readByte();
            obj.sendPurgeRequests = (flags & SEND_PURGE_REQUESTS) != 0;
            obj.isReconnect = (flags & IS_RECONNECT) != 0;
            obj.maintainPriority = (flags & MAINTAIN_PRIORITY) != 0;
            obj.useMulticast = (flags & USE_MULTICAST) != 0;
            obj.infiniteWindow = (flags & INFINITE_WINDOW) != 0;
            // The int must still be consumed so the stream position matches what the writer
            // produced.
            source.readInt(); // reserved field, ignored
        }
    }
}
