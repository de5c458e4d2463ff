/*
 * Carries a transactional publish request: the channel attributes id, a transaction id, a TTL and
 * the events to publish in that transaction. It is a plain event rather than a synchronous one.
 * Its read and write go straight to a protocol chosen by the stream factory's release, with no
 * call to the superclass. getClone gives the copy a fresh list of cloned events.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

public class nTXPublishRequest extends nEvent implements nTransactionalEvent
{
    /**
     * A single protocol is loaded; performRead and performWrite index the array by the release
     * identifier's ordinal.
     */
    private static final nEventSerialization<nTXPublishRequest>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version1Protocol()));

	private Vector<nPublished> events;

	private long myTXId;

	private long myChannelAttributeId;

	private long myTTL;


	public nTXPublishRequest()
	{
		super(nEventFactory.USER_TX_PUBLISH_REQUEST);
	}

	public nTXPublishRequest(long aChannelAttributesId, long txId, Vector<nPublished> v, long ttl)
	{
		this();
		myTXId = txId;
		events = v;
		myChannelAttributeId = aChannelAttributesId;
		myTTL = ttl;
	}

	public boolean isProducerEvent()
	{
		return true;
	}

	public long getTXId()
	{
		return myTXId;
	}

	public Vector<nPublished> getEvents()
	{
		return events;
	}

	public long getTTL()
	{
		return myTTL;
	}

	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
	}

	public String getEventName()
	{
		return "TX Publish Request";
	}

	public fBaseEvent getClone()
	{
		nTXPublishRequest evt = new nTXPublishRequest();
		evt.setId(nEventFactory.USER_TX_PUBLISH_REQUEST);
        evt.myChannelAttributeId = this.myChannelAttributeId;
		evt.myTXId = this.myTXId;
		evt.myTTL = this.myTTL;
		evt.events = new Vector<nPublished>();
		for (int i = 0; i < events.size(); i++)
		{
			nPublished pub = (nPublished) events.elementAt(i).getClone();
			// Cloned entries are re-marked as PUBLISH_REQUEST, the same type the reader builds.
			pub.setId(nEventFactory.PUBLISH_REQUEST);
			evt.events.add(pub);
		}
		return evt;
	}

	protected void performRead(fEventInputStream stream) throws IOException
    {
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
    }

	protected void performWrite(fEventOutputStream stream) throws IOException
    {
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
    }

	private static class Version1Protocol implements nEventSerialization<nTXPublishRequest>
	{
		/**
		 * Here the TTL comes before the entry count and the entries, whereas the commit event
		 * writes its TTL after them. performRead mirrors this order field for field.
		 */
		public void performWrite(fEventOutputStream stream, nTXPublishRequest to) throws IOException
		{
	        stream.writeLong(to.myChannelAttributeId);
	        stream.writeLong(to.myTXId);
	        stream.writeLong(to.myTTL);
	        stream.writeInt(to.events.size());
	        for (Iterator i = to.events.iterator(); i.hasNext();)
	        {
	            nPublished pub = (nPublished) i.next();
	            pub.writeExternal(stream);
	        }
		}

		public void performRead(fEventInputStream stream, nTXPublishRequest to) throws IOException
		{
	        to.myChannelAttributeId = stream.readLong();
	        to.myTXId = stream.readLong();
	        to.myTTL = stream.readLong();
	        // The count read here decides how many entries are created; each one is built by the
	        // stream factory as a PUBLISH_REQUEST and reads its own fields.
	        int sz = stream.readInt();
	        to.events = new Vector<nPublished>();
	        for (int i = 0; i < sz; i++)
	        {
	            nPublished pub = (nPublished) stream.getFactory().getEvent(nEventFactory.PUBLISH_REQUEST);
	            pub.readExternal(stream);
	            to.events.addElement(pub);
	        }
		}
	}
}
