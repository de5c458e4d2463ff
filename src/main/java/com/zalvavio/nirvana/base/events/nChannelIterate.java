package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sent by the client to iterate a channel. This event is re-used by the server
 * for event delivery and acknowledgement.
 */
public class nChannelIterate extends nCachedChannelAttributes
{
    /**
     * Indexed by the ordinal of the stream's release identifier in performRead and performWrite.
     * Each peer release therefore uses the wire format whose supported range covers it.
     */
    private static final nEventSerialization<nChannelIterate>[] serialization = EventShim.loadProtocol(Arrays.asList(new nEventSerialization[]{new Version5Protocol(), new Version11Protocol(), new Version18Protocol(), new Version19Protocol()}));

    /**
     * constant for going to first event and getting it
     */
    public static final int sFirst = 0;

    /**
     * constant for going to last event and getting it
     */
    public static final int sLast = 1;

    /**
     * constant for going to next event and getting it
     */
    public static final int sNext = 2;

    /**
     * constant for going to prev event and getting it
     */
    public static final int sPrev = 3;

    /**
     * constant for opening an iterator
     */
    public static final int sOpen = 5;

    /**
     * constant for closing the Iterator
     */
    public static final int sClose = 6;

    /**
     * constant for acknowledging the iterator
     */
    public static final int sAck = 7;

    /**
     * constant for rolling back the iterator
     */
    public static final int sRollback = 8;

    /**
     * Starts at 1. getAndIncrement keeps ids distinct even when several threads create iterators
     * at once.
     */
    private static final AtomicLong iteratorIdGenerator = new AtomicLong(1L);

    /**
     * Auto-acknowledge is the default. On the wire only the opposite state is flagged.
     */
    protected boolean isAutoAck = true;

    private boolean isClientWindowSizeSet = false;

    /**
     * The iterator command sFirst, sLast, sNext, sPrev
     */
    protected int myCommand;

    /**
     * Stays -1 until setMaxUnackedEvents is called. Only the older formats send it, and the newer
     * readers overwrite it with Integer.MAX_VALUE.
     */
    private int maxUnackedEvents = -1;

    private int prefetchSize = 0;

    /**
     * EID to iterate from
     */
    protected long myEID;

    /**
     * Timeout to iterate to
     */
    protected long myTimeout;

    private long myAbsoluteTime;

    private long myNameId;

    /**
     * Client Iterator id (required to support concurrent iterators)
     */
    protected long iteratorId;

    /**
     * Null means no acknowledgements are carried. A non-null array sets an ack flag bit when
     * written.
     */
    private long[] ackEvents = null;

    /**
     * The connection which the event was received on
     */
    protected fBaseConnection myCon;

    /**
     * The selector the event matched
     */
    protected String mySelector;

    /**
     * Client side filter (used to skip events).
     */
    protected fFilter myFilter;

    /**
     * The events we are performing this operation on.
     */
    protected List<nPublished> myEvents;

    /**
     * The event we are performing this operation on.
     */
    protected nPublished myEvent;

    /** Used for deserialisation only */
    protected nChannelIterate()
    {
        super(nEventFactory.CHANNEL_ITERATE);
    }

    /**
     * Constructs an auto acknowledging <CODE>nChannelIterate</CODE> with no EID,
     * timeout or selector, carrying the given events to acknowledge.
     * 
     * @param uniqueId Local unique id associated with attributes.
     * @param aCommand The command this event is applied to
     * @param nameId User Name id associated with the connection
     * @param id Client side unique iterator id
     * @param ackarray the event ids to acknowledge
     */
    public nChannelIterate(long uniqueId, int aCommand, long nameId, long id, long[] ackarray)
    {
        // The chained constructor clears ackEvents, so the array can only be assigned after this()
        // returns.
        this(uniqueId, 0, 0, aCommand, null, nameId, id, true);
        ackEvents = ackarray;
    }

    public nChannelIterate(long uniqueId, long aEID, long aTimeOut, int aCommand, String aSelector, long nameId, long id, boolean isAutoAck)
    {
        // Defaults the prefetch size to 1.
        this(uniqueId, aEID, aTimeOut, aCommand, aSelector, nameId, id, isAutoAck, 1);
    }

    /**
     * Constructs a <CODE>nChannelIterate</CODE> object.
     * 
     * @param uniqueId Local unique id associated with attributes.
     * @param aEID The EID to iterate from
     * @param aTimeOut The Timeout to iterate from
     * @param aCommand The command this event is applied to
     * @param aSelector the selector to filter on
     * @param nameId User Name id associated with the connection
     * @param id Client side unique iterator id
     * @param autoAck Should the received events be automatically acknowledged
     * @param prefetchSize the number of events to prefetch
     */
    public nChannelIterate(long uniqueId, long aEID, long aTimeOut, int aCommand, String aSelector, long nameId, long id, boolean autoAck, int prefetchSize)
    {
        super(nEventFactory.CHANNEL_ITERATE, uniqueId);
        myTimeout = aTimeOut;
        myEID = aEID;
        myCommand = aCommand;
        mySelector = aSelector;
        myNameId = nameId;
        iteratorId = id;
        this.isAutoAck = autoAck;
        this.ackEvents = null;
        this.prefetchSize = prefetchSize;

    }

    public static long generateIteratorUniqueId()
    {
        // Returns the current value and then advances it, so the first call yields 1.
        return iteratorIdGenerator.getAndIncrement();
    }

    /**
     * Return the command which should be executed
     * 
     * @return the command(Next,Last,Previous or First)
     */
    public int getCommand()
    {
        return myCommand;
    }

    /**
     * Return the event for this operation.
     * 
     * @return the event
     */
    public nPublished getEvent()
    {
        return myEvent;
    }

    /**
     * Return the iterator id.
     * 
     * @return the iterator id
     */
    public long getIteratorId()
    {
        return iteratorId;
    }

    /**
     * Get the timeout to iterate to
     * 
     * @return the timeout
     */
    public long getTimeout()
    {
        return myTimeout;
    }

    /**
     * Set the timeout to iterate to
     * 
     * @param timeout the timeout
     */
    public void setTimeout(long timeout)
    {
        myTimeout = timeout;
    }

    /**
     * Set the EID to iterate from
     * 
     * @param eid the eid
     */
    public void setEID(long eid)
    {
        myEID = eid;
    }

    /**
     * Return the EID for the event which generated this object
     * 
     * @return the EID
     */
    public long getEID()
    {
        return myEID;
    }

    /**
     * Set the event received for this iterator operation
     * 
     * @param anEvent the received event.
     */
    public void setEvent(nPublished anEvent)
    {
        myEvent = anEvent;
    }

    /**
     * Set the absolute time iterating from
     */
    public void setAbsoluteTime(long abs)
    {
        myAbsoluteTime = abs;
    }

    /**
     * Get the absolute time iterating from
     * 
     * @return the absolute time
     */
    public long getAbsoluteTime()
    {
        return myAbsoluteTime;
    }

    /**
     * @return the connection that the event was received on
     */
    public fBaseConnection getConnection()
    {
        return myCon;
    }

    /**
     * @param aCon the connection that the event was received on
     */
    public void setConnection(fBaseConnection aCon)
    {
        myCon = aCon;
    }

    /**
     * @param aFilter the client side filter
     */
    public void setFilter(fFilter aFilter)
    {
        myFilter = aFilter;
    }

    public fFilter getFilter()
    {
        return myFilter;
    }

    /**
     * Used by a client to determine what selector the data matched.
     * 
     * @return the selector
     */
    public String getSelector()
    {
        return mySelector;
    }

    /**
     * @return Returns the nameId.
     */
    public long getNameId()
    {
        return myNameId;
    }

    /**
     * Get the received list of events.
     * 
     * @return the list of <CODE>nPublished</CODE> objects.
     */
    public List<nPublished> getEvents()
    {
        return myEvents;
    }

    /**
     * Set the received list of events.
     * 
     * @param aList the list of <CODE>nPublished</CODE> objects.
     */
    public void setEvents(List<nPublished> aList)
    {
        myEvents = aList;
    }

    public long[] getAckEvents()
    {
        return ackEvents;
    }

    public void setAckEvents(long[] toAck)
    {
        this.ackEvents = toAck;
    }

    public boolean isAutoAck()
    {
        return isAutoAck;
    }

    public void setAutoAck(boolean autoAck)
    {
        this.isAutoAck = autoAck;
    }

    /**
     * Get the prefetchSize (should only be set by the client).
     */
    public int getPrefetchSize()
    {
        return prefetchSize;
    }

    public int getMaxUnackedEvents()
    {
        return maxUnackedEvents;
    }

    public void setMaxUnackedEvents(int size)
    {
        this.maxUnackedEvents = size;
        // Marks the window size as explicitly set. Only this makes the older formats set flag bit
        // 4 and write the value.
        isClientWindowSizeSet = true;
    }

    /**
     * Does this event have any events in it.
     * 
     * @return true if the event contains 1 or more events.
     */
    public boolean hasEvents()
    {
        // True when the list holds at least one event or the single event is set. An empty list
        // with no single event counts as having none.
        return (myEvents != null && !myEvents.isEmpty()) || myEvent != null;
    }

    /**
     * Returns a string describing this event.
     * 
     * @return the event identifier
     */
    public String getEventName()
    {
        return "Channel Iterate";
    }

    /**
     * Read the fields of this event from the specified serialized form.
     * 
     * @param in the <code>fEventInputStream</code> object to read from.
     */
    @Override
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        // The superclass fields come first on the wire, so they must be read before the versioned
        // fields, mirroring performWrite.
        serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
    }

    /**
     * Write the fields of this event to the specified serialized form.
     * 
     * @param out the <code>fEventOutputStream</code> object to write to.
     */
    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
    }


    private static class Version5Protocol implements nEventSerialization<nChannelIterate>
    {

        @Override
        public ReleaseIdentifiers getHighestSupportedRelease()
        {
            return ReleaseIdentifiers.R9_10_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nChannelIterate evt) throws IOException
        {
            out.writeInt(evt.myCommand);
            out.writeLong(evt.myEID);
            out.writeLong(evt.myTimeout);
            out.writeString(evt.mySelector);
            out.writeLong(evt.myNameId);
            out.writeLong(evt.iteratorId);

            // Flag bits in this format: 1 means a single event follows, 2 means auto-ack is off, 4
            // means the window size follows. For example, a non-auto-ack event with a single event
            // gives 3.
            byte flags = 0;
            if (evt.myEvent != null)
                flags = 1;

            if (!evt.isAutoAck)
                flags = (byte) (flags + 2);

            if (evt.isClientWindowSizeSet)
                flags = (byte) (flags + 4);

            if (evt.ackEvents != null)
                flags = (byte) (flags + 8);


            out.writeByte(flags);
            if (evt.myEvent != null)
                out.writeEvent(evt.myEvent);

            if (evt.isClientWindowSizeSet)
                out.writeInt(evt.maxUnackedEvents);

            // The count is always written, as 0 when the list is null, so a reader can always read
            // an int here.
            if (evt.myEvents != null)
            {
                out.writeInt(evt.myEvents.size());
                for (nPublished event : evt.myEvents)
                {
                    out.writeEvent(event);
                }
            }
            else
            {
                out.writeInt(0);
            }
        }

        @Override
        public void performRead(fEventInputStream in, nChannelIterate evt) throws IOException
        {
            evt.myCommand = in.readInt();
            evt.myEID = in.readLong();
            evt.myTimeout = in.readLong();
            evt.mySelector = in.readString();
            evt.myNameId = in.readLong();
            evt.iteratorId = in.readLong();

            byte flags = in.readByte();
            if ((flags & 0x1) != 0)
                evt.myEvent = (nPublished) in.readEvent();
            else
                evt.myEvent = null;

            // Bit 2 clear means auto-ack, so a flags byte of 0 restores the default.
            evt.isAutoAck = ((flags & 0x2) == 0);

            evt.isClientWindowSizeSet = ((flags & 0x4) != 0);
            if (evt.isClientWindowSizeSet)
                evt.maxUnackedEvents = in.readInt();

            // A count of 0 leaves myEvents untouched. An empty list that is sent therefore reads
            // back as null on a newly built event.
            int size = in.readInt();

            if (size != 0)
            {
                evt.myEvents = new ArrayList<nPublished>();
                for (int i = 0; i < size; i++)
                {
                    nPublished anEvent = (nPublished) in.readEvent();
                    evt.myEvents.add(anEvent);
                }
            }

            // This format does not carry the prefetch size, so it reads back as 0.
            evt.prefetchSize = 0;
        }
    }

    private static class Version11Protocol implements nEventSerialization<nChannelIterate>
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R9_12_0_0;
        }

        @Override
        public ReleaseIdentifiers getHighestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_5_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nChannelIterate evt) throws IOException
        {
            out.writeInt(evt.myCommand);
            out.writeLong(evt.myEID);
            out.writeLong(evt.myTimeout);
            out.writeString(evt.mySelector);
            out.writeLong(evt.myNameId);
            out.writeLong(evt.iteratorId);

            byte flags = 0;
            if (evt.myEvent != null)
                flags = 1;

            if (!evt.isAutoAck)
                flags = (byte) (flags + 2);

            if (evt.isClientWindowSizeSet)
                flags = (byte) (flags + 4);

            if (evt.ackEvents != null)
                flags = (byte) (flags + 8);


            out.writeByte(flags);
            if (evt.myEvent != null)
                out.writeEvent(evt.myEvent);

            if (evt.isClientWindowSizeSet)
                out.writeInt(evt.maxUnackedEvents);

            if (evt.myEvents != null)
            {
                out.writeInt(evt.myEvents.size());
                for (nPublished event : evt.myEvents)
                {
                    out.writeEvent(event);
                }
            }
            else
            {
                out.writeInt(0);
            }

            // The ack ids follow the event list as a count and then one long per id. The reader
            // reads them only when flag bit 8 is set, so the flag and this block must stay in
            // step.
            if (evt.ackEvents != null)
            {
                out.writeInt(evt.ackEvents.length);
                for (long l : evt.ackEvents)
                {
                    out.writeLong(l);
                }
            }
        }

        @Override
        public void performRead(fEventInputStream in, nChannelIterate evt) throws IOException
        {
            evt.myCommand = in.readInt();
            evt.myEID = in.readLong();
            evt.myTimeout = in.readLong();
            evt.mySelector = in.readString();
            evt.myNameId = in.readLong();
            evt.iteratorId = in.readLong();

            byte flags = in.readByte();
            if ((flags & 0x1) != 0)
                evt.myEvent = (nPublished) in.readEvent();
            else
                evt.myEvent = null;

            evt.isAutoAck = ((flags & 0x2) == 0);

            evt.isClientWindowSizeSet = ((flags & 0x4) != 0);
            if (evt.isClientWindowSizeSet)
                evt.maxUnackedEvents = in.readInt();

            int size = in.readInt();

            if (size != 0)
            {
                evt.myEvents = new ArrayList<nPublished>();
                for (int i = 0; i < size; i++)
                {
                    nPublished anEvent = (nPublished) in.readEvent();
                    evt.myEvents.add(anEvent);
                }
            }

            if ((flags & 0x8) != 0)
            {
                evt.ackEvents = readAckEvents(in);
            }
            evt.prefetchSize = 0;
        }
    }

    private static class Version18Protocol implements nEventSerialization<nChannelIterate>
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_7_0_0;
        }

        @Override
        public ReleaseIdentifiers getHighestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_7_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nChannelIterate evt) throws IOException
        {
            out.writeInt(evt.myCommand);
            out.writeLong(evt.myEID);
            out.writeLong(evt.myTimeout);
            out.writeString(evt.mySelector);
            out.writeLong(evt.myNameId);
            out.writeLong(evt.iteratorId);

            // From this format on, bit 4 means ack ids follow. The window size bit and its value
            // are no longer sent.
            byte flags = 0;
            if (evt.myEvent != null)
                flags = 1;

            if (!evt.isAutoAck)
                flags = (byte) (flags + 2);

            if (evt.ackEvents != null)
                flags = (byte) (flags + 4);


            out.writeByte(flags);
            if (evt.myEvent != null)
                out.writeEvent(evt.myEvent);


            if (evt.myEvents != null)
            {
                out.writeInt(evt.myEvents.size());
                for (nPublished event : evt.myEvents)
                {
                    out.writeEvent(event);
                }
            }
            else
            {
                out.writeInt(0);
            }

            if (evt.ackEvents != null)
            {
                out.writeInt(evt.ackEvents.length);
                for (long l : evt.ackEvents)
                {
                    out.writeLong(l);
                }
            }
            // The prefetch size is the last field. The reader takes it after the optional ack ids.
            out.writeInt(evt.prefetchSize);
        }

        @Override
        public void performRead(fEventInputStream in, nChannelIterate evt) throws IOException
        {
            evt.myCommand = in.readInt();
            evt.myEID = in.readLong();
            evt.myTimeout = in.readLong();
            evt.mySelector = in.readString();
            evt.myNameId = in.readLong();
            evt.iteratorId = in.readLong();

            byte flags = in.readByte();
            if ((flags & 0x1) != 0)
                evt.myEvent = (nPublished) in.readEvent();
            else
                evt.myEvent = null;

            evt.isAutoAck = ((flags & 0x2) == 0);

            // The window size is not on the wire here, so it reads as Integer.MAX_VALUE.
            // isClientWindowSizeSet keeps whatever value it had.
            evt.maxUnackedEvents = Integer.MAX_VALUE;


            int size = in.readInt();

            if (size != 0)
            {
                evt.myEvents = new ArrayList<nPublished>();
                for (int i = 0; i < size; i++)
                {
                    nPublished anEvent = (nPublished) in.readEvent();
                    evt.myEvents.add(anEvent);
                }
            }

            if ((flags & 0x4) != 0)
            {
                evt.ackEvents = readAckEvents(in);
            }
            evt.prefetchSize = in.readInt();
        }
    }

    private static class Version19Protocol implements nEventSerialization<nChannelIterate>
    {

        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_11_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nChannelIterate evt) throws IOException
        {
            out.writeInt(evt.myCommand);
            out.writeLong(evt.myEID);
            out.writeLong(evt.myTimeout);
            out.writeString(evt.mySelector);
            out.writeLong(evt.myNameId);
            out.writeLong(evt.iteratorId);

            byte flags = 0;
            if (evt.myEvent != null)
                flags = 1;

            if (!evt.isAutoAck)
                flags = (byte) (flags + 2);

            if (evt.ackEvents != null)
                flags = (byte) (flags + 4);


            out.writeByte(flags);
            if (evt.myEvent != null)
                out.writeEvent(evt.myEvent);


            if (evt.myEvents != null)
            {
                out.writeInt(evt.myEvents.size());
                for (nPublished event : evt.myEvents)
                {
                    out.writeEvent(event);
                }
            }
            else
            {
                out.writeInt(0);
            }

            if (evt.ackEvents != null)
            {
                out.writeInt(evt.ackEvents.length);
                for (long l : evt.ackEvents)
                {
                    out.writeLong(l);
                }
            }
            out.writeInt(evt.prefetchSize);
        }

        @Override
        public void performRead(fEventInputStream in, nChannelIterate evt) throws IOException
        {
            evt.myCommand = in.readInt();
            evt.myEID = in.readLong();
            evt.myTimeout = in.readLong();
            evt.mySelector = in.readString();
            evt.myNameId = in.readLong();
            evt.iteratorId = in.readLong();

            byte flags = in.readByte();
            if ((flags & 0x1) != 0)
                evt.myEvent = (nPublished) in.readEvent();
            else
                evt.myEvent = null;

            evt.isAutoAck = ((flags & 0x2) == 0);

            evt.maxUnackedEvents = Integer.MAX_VALUE;


            int size = in.readInt();

            if (size != 0)
            {
                evt.myEvents = new ArrayList<nPublished>();
                for (int i = 0; i < size; i++)
                {
                    nPublished anEvent = (nPublished) in.readEvent();
                    evt.myEvents.add(anEvent);
                }
            }

            if ((flags & 0x4) != 0)
            {
                evt.ackEvents = readAckEvents(in);
            }
            evt.prefetchSize = in.readInt();
        }
    }

    /**
     * Reads a count followed by that many longs, and rejects a negative count. The array starts at
     * no more than 1024 entries and doubles as longs arrive, capped at the count. Memory therefore
     * grows with the data actually read, not with the claimed count. Example: a count of 3000
     * grows the array 1024, 2048, 3000.
     */
    private static long[] readAckEvents(fEventInputStream in) throws IOException
    {
        int size = in.readInt();
        if (size < 0)
        {
            throw new IOException("Invalid acknowledgement count: " + size);
        }
        long[] result = new long[Math.min(size, 1024)];
        for (int i = 0; i < size; i++)
        {
            if (i == result.length)
            {
                // Doing the doubling in long arithmetic stops it overflowing int before the cap is
                // applied.
                result = Arrays.copyOf(result, (int) Math.min((long) size, 2L * result.length));
            }
            result[i] = in.readLong();
        }
        return result;
    }


    /**
     * Only myEvent is replaced with its own clone. myEvents, ackEvents, myFilter, myCon and
     * iteratorId are left as clone() produced them. Returns null if cloning fails, after printing
     * the stack trace.
     */
    public fBaseEvent getClone()
    {
        try
        {
            nChannelIterate out = (nChannelIterate) this.clone();

            out.myCommand = this.myCommand;
            out.myEID = this.myEID;
            out.myTimeout = this.myTimeout;
            out.mySelector = this.mySelector;
            out.myNameId = this.myNameId;
            out.isClientWindowSizeSet = this.isClientWindowSizeSet;
            out.maxUnackedEvents = this.maxUnackedEvents;

            if (myEvent != null)
                out.myEvent = (nPublished) this.myEvent.getClone();
            out.prefetchSize = prefetchSize;

            return out;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
