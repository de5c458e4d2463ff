package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class defines a nirvana SYNC source.
 */
public abstract class nSynchronous extends nEvent {

    /**
     * Release version event serialization map
     */
    @SuppressWarnings("unchecked")
    private static final nEventSerialization<nSynchronous>[] serialization = EventShim.<nSynchronous>loadProtocol(
        Collections.singletonList(new Version0Protocol()));

    /**
     * Unique id for synchronous events
     */
    private static final AtomicInteger sMyUniqueGenerator = new AtomicInteger( 0 );

    /**
     * Synchronous
     */
    protected boolean isSync = true;
    /**
     * Request Id
     */
    protected int myUniqueRequestId;

	/**
	 * Constructor for convenience sub class implementations
	 * 
	 * @param anId
	 *            the internal, unique event identifier
	 */
    public nSynchronous(int anId )
    {
        super( anId );
        // Every instance takes the next id from a shared counter, so concurrent constructions
        // never get the same id until the counter wraps or setBaseId resets it.
        myUniqueRequestId = sMyUniqueGenerator.getAndIncrement();
    }
    
	/**
	 * Constructor for convenience sub class implementations
	 * 
	 * @param anId
	 *            the internal, unique event identifier
	 */
	public nSynchronous(int anId, int requestId) {
		super(anId);
		myUniqueRequestId = requestId;
	}

	/**
	 * Returns true if the event is synchronous (server responds to the request with another event)
	 */
	public boolean isSynchronous() {
		return isSync;
	}

	public void setSynchronous( boolean aValue )
	{
		isSync = aValue;
	}

    /**
     * Get requestId (used for sync calls)
     * 
     * @return myUniqueRequestId
     */
    public int getRequestId()
    {
        return myUniqueRequestId;
    }
    
    public void setRequestId(int id)
    {
        myUniqueRequestId = id;
    }
    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
		// The protocol is chosen by the stream factory's release ordinal; the table is built from
		// one Version0 entry, so how other ordinals map depends on EventShim.loadProtocol.
		serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performRead(aStream, this);
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);

    }

    public static void setBaseId( int aId )
    {
        // Resets the shared counter for every later instance; ids already handed out are kept, so
        // a lower base can make duplicates.
        sMyUniqueGenerator.getAndSet( aId );
    }
    @Override
    public String toString()
    {
        return getClass().toString() + " RequestID:" + myUniqueRequestId;
    }

	private static class Version0Protocol implements nEventSerialization<nSynchronous> {
		@Override
		public void performWrite(fEventOutputStream out, nSynchronous aSync) throws IOException {
			// Only the request id is written; isSync is not on the wire and a read instance keeps
			// its default of true.
			out.writeInt(aSync.myUniqueRequestId);
		}

		@Override
		public void performRead(fEventInputStream aStream, nSynchronous aSync) throws IOException {
			aSync.myUniqueRequestId = aStream.readInt();
		}
	}
}
