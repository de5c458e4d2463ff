package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Client heartbeat event carrying the server time and server queue size.
 */
public class nClientHeartBeat extends nSynchronous
{
    private long myServerTime;
    private int myServerQueueSize;
    
    /**
     * Constructs a <CODE>nClientHeartBeat</CODE> object.
     */
    public nClientHeartBeat()
    {
        // Both values start at 0 until they are set or read.
        super(nEventFactory.CLIENTHEARTBEAT);
        myServerTime = 0;
        myServerQueueSize = 0;
    }

    /**
     * @return the server queue size
     */
    public int getServerQueueSize()
    {
        return myServerQueueSize;
    }
    
    /**
     * @param anInt the server queue size
     */
    public void setServerQueueSize(int anInt)
    {
        this.myServerQueueSize = anInt;
    }
    
    /**
     * @return the server time
     */
    public long getServerTime()
    {
        return myServerTime;
    }
    
    /**
     * @param aDate the server time
     */
    public void setServerTime(long aDate)
    {
        this.myServerTime = aDate;
    }

    /**
     * Returns a string describing this event.
     *
     * @return the event identifier
     */
    public String getEventName()
    {
        return "Client Heartbeat";
    }

    /**
     * Read the fields of this event from the specified serialized form.
     *
     * @param in  the <code>fEventInputStream</code> object to read from.
     */
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        // This event is not versioned. The long time comes first and the int queue size second, in
        // the same order performWrite uses, so any change must be made on both sides.
        myServerTime = in.readLong();
        myServerQueueSize = in.readInt();
    }
    /**
     * Write the fields of this event to the specified serialized form.
     *
     * @param out the <code>fEventOutputStream</code> object to write to.
     */
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        out.writeLong(myServerTime);
        out.writeInt(myServerQueueSize);
    }

}
