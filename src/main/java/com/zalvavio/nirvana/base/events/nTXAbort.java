/*
 * A transaction abort event that holds a transaction id and a TTL on top of the channel attribute
 * id kept by its superclass. Reading and writing run the superclass part first. They then call a
 * serializer picked by the stream factory's release identifier, from a table that loadProtocol
 * builds out of the single Version3Protocol. That protocol writes the id and the TTL as two longs.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

public class nTXAbort extends nCachedChannelAttributes implements nTransactionalEvent
{
    /**
	 * Release version event serialization map
	 */
	@SuppressWarnings("unchecked")
	private static final nEventSerialization<nTXAbort>[] serialization = EventShim.<nTXAbort>loadProtocol(
		Collections.singletonList(new Version3Protocol()));

    private long myTXId;
    protected long myTTL;

    /**
     * Creates an empty abort event
     */
    nTXAbort()
    {
        // Package-private; getClone uses this empty form and then copies each field across.
        super(nEventFactory.USER_TX_ABORT);
    }

    public nTXAbort(long channelAttributeId, long aTXId, long aTTL)
    {
        super(nEventFactory.USER_TX_ABORT, channelAttributeId);
        myTXId = aTXId;
        myTTL = aTTL;
    }

    @Override
    public long getChannelAttributesId()
    {
        return myChannelAttributeId;
    }

    @Override
    public long getTXId()
    {
        return myTXId;
    }

    @Override
    public long getTTL()
    {
        return myTTL;
    }

    @Override
    public void setTTL( long aTTL )
    {
        myTTL = aTTL;
    }

    @Override
    public fBaseEvent getClone()
    {
        nTXAbort clone = new nTXAbort();
        // setRequestId replaces whatever id the empty constructor left, so the clone has the same
        // request id as the original.
        clone.setRequestId(myUniqueRequestId);
        clone.setId(nEventFactory.USER_TX_ABORT);
        clone.myChannelAttributeId = myChannelAttributeId;
        clone.isSync = isSync;
        clone.myTTL = myTTL;
        clone.myTXId = myTXId;
        
        return clone;
    }

    @Override
    public String getEventName()
    {
        return "TX Abort";
    }

    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        super.performRead(aStream);
		// The table is indexed by the release identifier's ordinal, so it needs an entry for each
		// release the factory can report, or the lookup throws ArrayIndexOutOfBoundsException.
		serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performRead(aStream, this);
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
    }

	private static class Version3Protocol implements nEventSerialization<nTXAbort> {
		@Override
		public void performWrite(fEventOutputStream out, nTXAbort anAbort) throws IOException {
			// This order must match performRead: transaction id first, then TTL.
			out.writeLong(anAbort.myTXId);
			out.writeLong(anAbort.myTTL);
		}

		@Override
		public void performRead(fEventInputStream aStream, nTXAbort anAbort) throws IOException {
			anAbort.myTXId = aStream.readLong();
			anAbort.myTTL = aStream.readLong();
		}
	}
}
