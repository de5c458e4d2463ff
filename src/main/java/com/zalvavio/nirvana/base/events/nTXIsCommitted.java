/*
 * Carries the commit status of one transaction as a synchronous event: a transaction id, a
 * time-to-live and a state that is one of three int constants. A caller builds it with an id,
 * which starts the state at UNKNOWN, and the answer is filled in through setState; isCommitted and
 * isAborted only compare that state. Serialization handles the superclass fields first, then the
 * id, TTL and state, through a protocol chosen by the stream's release.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

public class nTXIsCommitted extends nSynchronous
{

	/**
	 * Only one protocol entry is loaded; performRead and performWrite index this array by the
	 * ordinal of the stream factory's release identifier.
	 */
	private static final nEventSerialization<nTXIsCommitted>[] serialization = EventShim.<nTXIsCommitted>loadProtocol(Collections.singletonList(new Version1Protocol()));
	
    public static int UNKNOWN = 1;
    public static int COMMITTED = 2;
    public static int ABORTED = 3;
 
    private long myTXId;
    
    private long myTTL;
    
    /**
     * Any state other than COMMITTED or ABORTED makes both isCommitted and isAborted return false.
     * This includes UNKNOWN and any other int passed to setState.
     */
    private int myState = UNKNOWN;

    /**
     * This field is not written to or read from the stream, so a freshly read event keeps the
     * default true; only getClone copies it across.
     */
    private boolean isPersistant = true;
    
    public nTXIsCommitted()
    {
        super(nEventFactory.USER_TX_ISCOMMITTED);
    }
    
    public nTXIsCommitted(long txId)
    {
        this();
        myTXId =  txId;
        myState = UNKNOWN;
        isPersistant = true;
    }

    public boolean isCommitted()
    {
        return (myState == COMMITTED);
    }
    
    public boolean isAborted()
    {
        return (myState == ABORTED);
    }
    
    public void setState(int aState)
    {
        myState = aState;
    }
    
    /**
     * Key and transaction id share the myTXId field, so setKey changes what getTXId returns.
     */
    public void setKey(long aKey)
    {
        myTXId = aKey;
    }
    
    public long getKey()
    {
        return myTXId;
    }
    
    public long getTXId()
    {
        return myTXId;
    }

    public long getTTL()
    {
        return myTTL;
    }
    
    public int getState()
    {
        return myState;
    }

    public void setTTL(long aTTL)
    {
        myTTL = aTTL;
    }
    
    public void setPersistant(boolean aOnOff)
    {
        isPersistant = aOnOff;
    }
    
    public boolean isPersistant()
    {
        return isPersistant;
    }

    public String getEventName()
    {
        return "Is Committed";
    }

    public fBaseEvent getClone()
    {
        nTXIsCommitted evt = new nTXIsCommitted();
        evt.setId(nEventFactory.USER_TX_ISCOMMITTED);
        evt.setRequestId(myUniqueRequestId);
        evt.isPersistant = this.isPersistant;
        evt.myState = this.myState;
        evt.myTTL = this.myTTL;
        evt.myTXId = this.myTXId;
        return evt;
    }

    protected void performRead(fEventInputStream stream) throws IOException
    {
    	super.performRead(stream);
    	serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
    }

	protected void performWrite(fEventOutputStream stream) throws IOException
	{
		super.performWrite(stream);
		serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
	}
	
	private static class Version1Protocol implements nEventSerialization<nTXIsCommitted>
	{
		public void performWrite(fEventOutputStream stream, nTXIsCommitted to)  throws IOException
		{
	        stream.writeLong(to.myTXId);
	        stream.writeLong(to.myTTL);
	        stream.writeInt(to.myState);
		}

		public void performRead(fEventInputStream stream, nTXIsCommitted to)  throws IOException
		{
	        to.myTXId = stream.readLong();
	        to.myTTL = stream.readLong();
	        to.myState = stream.readInt();
		}
	}
}
