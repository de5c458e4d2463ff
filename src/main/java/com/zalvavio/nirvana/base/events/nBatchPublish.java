/*
 * Bundles nPublished events with destination ids into one event that is asynchronous, because the
 * constructor turns synchronous mode off. Writing sends a flag byte for sync, registered and
 * publish-to-all, then the event count and each event with its id forced to PUBLISH_REQUEST, then
 * the destination count and values. Reading mirrors this, relabels each event PUBLISHED and
 * rejects negative counts. getClone copies the destination array and every event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nBatchPublish extends nSynchronous
{
	private nPublished[] myEvents;

	private long[] myDestinations;

	private boolean isRegistered;

	/**
	 * Defaults to true, which the two-argument constructor keeps.
	 */
	private boolean isPubToAll = true;

	public nBatchPublish(nPublished[] events, long[] destinations)
	{
		this(events, destinations, true);
	}

	public nBatchPublish(nPublished[] events, long[] destinations, boolean pubToAll)
	{
		this();
		myEvents = events;
		myDestinations = destinations;
		isPubToAll = pubToAll;
	}
	
	 @Override
	    public boolean isProducerEvent(){
	    	return true;
	    }

	/**
	 * Sets the batch id and disables sync; the public constructors and getClone both start here.
	 */
	nBatchPublish()
	{
		super(nEventFactory.BATCH_PUBLISH);
		setSynchronous(false);
	}

	public nPublished[] getEvents()
	{
		return myEvents;
	}

	public long[] getDestinations()
	{
		return myDestinations;
	}

	public void setEvents(nPublished[] evts)
	{
		myEvents = evts;
	}

	public boolean isRegistered()
	{
		return isRegistered;
	}

	public void setRegistered(boolean isRegistered)
	{
		this.isRegistered = isRegistered;
	}

	public boolean publishToAll()
	{
		return isPubToAll;
	}

	@Override
	public nEvent getClone()
	{
		nBatchPublish b = new nBatchPublish();
		long[] dests = null;
		if (myDestinations != null)
		{
			dests = myDestinations.clone();
			b.myDestinations = dests;
		}
		// myEvents must be non-null here; a null destination array stays null in the copy.
		b.myEvents = new nPublished[myEvents.length];
		for (int i = 0; i < b.myEvents.length; i++)
		{
			b.myEvents[i] = (nPublished) myEvents[i].getClone();
			// Each copied event is reset to PUBLISH_REQUEST so the clone is ready to send.
			b.myEvents[i].setId(nEventFactory.PUBLISH_REQUEST);
		}
		b.myId = myId;
		b.isRegistered = isRegistered;
		b.isPubToAll = isPubToAll;
		b.isSync = isSync;
		return b;
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		// For example, no sync, registered and publish-to-all gives 2 + 4 = 6.
		byte flag = 0;
		if (isSync)
			flag++;
		if (isRegistered == true)
			flag += 2;
		if (isPubToAll == true)
			flag += 4;
		out.writeByte(flag);

		out.writeInt(myEvents.length);
		for (nPublished myEvent : myEvents)
		{
            // This changes the id on the caller's own event objects, not on copies.
            myEvent.setId(nEventFactory.PUBLISH_REQUEST);
		    myEvent.writeExternal(out);
		}

		// Both arrays must be non-null when writing.
		out.writeInt(myDestinations.length);
		for (long myDestination : myDestinations)
			out.writeLong(myDestination);
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		byte flag = in.readByte();
		isSync = ((flag & 0x01) != 0);
		isRegistered = ((flag & 0x02) != 0);
		isPubToAll = ((flag & 0x04) != 0);

		int length = readCount(in);
		List<nPublished> events = new ArrayList<nPublished>();
		for (int i = 0; i < length; i++)
		{
            nPublished event = (nPublished) in.getFactory().getEvent(nEventFactory.PUBLISH_REQUEST);
            event.readExternal(in);
            // Events are sent as PUBLISH_REQUEST and come back labelled PUBLISHED after reading.
            event.setId(nEventFactory.PUBLISHED);
            events.add(event);
		}
		myEvents = events.toArray(new nPublished[events.size()]);
		length = readCount(in);
		List<Long> destinations = new ArrayList<Long>();
		for (int i = 0; i < length; i++)
			destinations.add(in.readLong());
		myDestinations = new long[destinations.size()];
		for (int i = 0; i < myDestinations.length; i++)
			myDestinations[i] = destinations.get(i);
	}

	/**
	 * A count of zero is allowed and gives an empty array; a negative count stops the read with an
	 * IOException.
	 */
	private static int readCount(fEventInputStream in) throws IOException
	{
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid element count: " + count);
		return count;
	}

	@Override
	public String getEventName()
	{
		return "Batch Publish";
	}
}
