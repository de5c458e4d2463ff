/*
 * Carries the commit of a transactional publish: the channel attributes id, the transaction id,
 * the list of published events, a TTL and a publish time. It travels as a synchronous event,
 * writing the superclass fields first and then its own fields through a protocol picked by the
 * stream's release. A negative transaction id marks the commit as a republish. getClone copies the
 * scalar fields and gives the copy its own list of cloned events.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

public class nTXPublishCommit extends nSynchronous implements nTransactionalEvent
{
	private static final nEventSerialization<nTXPublishCommit>[] serialization = EventShim.<nTXPublishCommit>loadProtocol(Collections.singletonList(new Version2Protocol()));
	
	private long myTXId;

	private Vector<nPublished> events;

	private long myChannelAttributeId;

	private long myTTL;

	/**
	 * This stays at -1 until the five-argument constructor or a read sets it.
	 */
	private long publishTime = -1;

	public nTXPublishCommit()
	{
		super(nEventFactory.USER_TX_PUBLISH_COMMIT);
	}
	
	public nTXPublishCommit(long cid, Vector<nPublished> v, long txId, long ttl, long publishTime)
	{
	    this();
	    setTXId(txId);
	    this.events = v;
	    this.myChannelAttributeId = cid;
	    this.myTTL = ttl;
		this.publishTime = publishTime;
	}

	private void setTXId(long txId)
	{
		this.myTXId = txId;
	}
	
	public boolean isRepublish()
	{
	    // Zero or any positive id counts as a normal commit; for example, -5 returns true and 0
	    // returns false.
	    return (myTXId < 0);
	}

	public long getTXId()
	{
		return myTXId;
	}
	
	public long getTTL()
	{
	    return myTTL;
	}

	public Vector<nPublished> getEvents()
	{
		return events;
	}

	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
	}
	
    public long getPublishTime()
    {
        return publishTime;
    }

	public boolean isProducerEvent()
	{
		return true;
	}

	public String getEventName()
	{
		return "TX Commit";
	}

	public fBaseEvent getClone()
	{
		nTXPublishCommit evt = new nTXPublishCommit();
		evt.setRequestId(myUniqueRequestId);
		evt.setId(nEventFactory.USER_TX_PUBLISH_COMMIT);
		evt.myTXId = this.myTXId;
		evt.myChannelAttributeId = this.myChannelAttributeId;
		evt.publishTime = this.publishTime;
		// The clone gets a new list, so adding or removing entries on the copy leaves this event's
		// list unchanged.
		evt.events = new Vector<nPublished>();
		evt.myTTL = myTTL;
		evt.isSync = this.isSync;
		evt.setIgnoreACL(this.getIgnoreACL());
		
		for (int i = 0; i < events.size(); i++)
		{
			nPublished pub = (nPublished) events.elementAt(i).getClone();
			// Each cloned entry has its id reset to PUBLISH_REQUEST, which matches the type the
			// reader creates for entries in performRead.
			pub.setId(nEventFactory.PUBLISH_REQUEST);
			evt.events.add(pub);
		}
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

	@Override
	public String toString()
	{
		return "nTXPublishCommit [txId=" + myTXId + ", events=" + events + ", channelId=" + myChannelAttributeId + ", ttl=" + myTTL + ", publishTime=" + publishTime + "]";
	}

	private static class Version2Protocol implements nEventSerialization<nTXPublishCommit>
	{
		/**
		 * The wire order is channel id, transaction id, entry count, each entry, then TTL and
		 * publish time. performRead must read in this same order; changing one side without the
		 * other shifts every later field.
		 */
		public void performWrite(fEventOutputStream stream, nTXPublishCommit to) throws IOException
		{
			stream.writeLong(to.myChannelAttributeId);
	        stream.writeLong(to.myTXId);
	        stream.writeInt(to.events.size());
	        for (int i = 0; i < to.events.size(); i++)
	        {
	            nPublished pub = to.events.elementAt(i);
	            pub.writeExternal(stream);
	        }
	        stream.writeLong(to.myTTL);
	        stream.writeLong(to.publishTime);
		}

		public void performRead(fEventInputStream stream, nTXPublishCommit to) throws IOException
		{
			to.myChannelAttributeId = stream.readLong();
	        to.myTXId = stream.readLong();
	        int sz = stream.readInt();
	        to.events = new Vector<nPublished>();
	        for (int i = 0; i < sz; i++)
	        {
	            // Each entry is created by the stream's factory as a PUBLISH_REQUEST event and
	            // then fills itself from the stream. A count of zero leaves an empty list rather
	            // than null.
	            nPublished pub = (nPublished) stream.getFactory().getEvent(nEventFactory.PUBLISH_REQUEST);
	            pub.readExternal(stream);
	            to.events.add(pub);
	        }
	        to.myTTL = stream.readLong();
	        to.publishTime = stream.readLong();
		}	
	}
}
