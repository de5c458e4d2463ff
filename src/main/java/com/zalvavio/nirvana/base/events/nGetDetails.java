package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Contains the details found for a channel ID.
 * 
 */
public class nGetDetails extends nCachedChannelAttributes
{
	private int myNoOfReaders;
	private int myNoEvents;
	private long myFirstEventTime;
	private long myLastEventTime;
	private long myTotalSize;

	/**
	 * Constructor
	 */
	public nGetDetails()
	{
		super(nEventFactory.QUEUE_DETAILS);
	}

	/**
	 * Constructor
	 * 
	 * @param tempAT The attributes to retrieve information about
	 */
	public nGetDetails(nChannelAttributes tempAT)
	{
		// Only the unique id of the attributes is passed on; the counts and times start at zero
		// until set.
		super(nEventFactory.QUEUE_DETAILS, tempAT.getUniqueId());
	}

	/**
	 * Gets the number of channel readers that will read this event.
	 * 
	 * @return The number of readers
	 */
	public int getNoOfReaders()
	{
		return myNoOfReaders;
	}

	/**
	 * The number of events in this channel
	 * 
	 * @return The number of events in this channel
	 */
	public int getNoOfEvents()
	{
		return myNoEvents;
	}

	/**
	 * The size of this queue in memory
	 * 
	 * @return The size in bytes of this queue in memory
	 */
	public long getTotalMemorySize()
	{
		return myTotalSize;
	}

	/**
	 * The time of the oldest event in this queue
	 * 
	 * @return The time of the oldest event in this queue
	 */
	public long getFirstEventTime()
	{
		return myFirstEventTime;
	}

	/**
	 * The time of the newest event in this queue
	 * 
	 * @return The time of the newest event in this queue
	 */
	public long getLastEventTime()
	{
		return myLastEventTime;
	}

	/**
	 * The number of readers for this queue
	 * 
	 * @param tempNum The number of readers
	 */
	public void setNoOfReaders(int tempNum)
	{
		myNoOfReaders = tempNum;
	}

	/**
	 * The number of events in this queue
	 * 
	 * @param tempNum The number of events
	 */
	public void setNoOfEvents(int tempNum)
	{
		myNoEvents = tempNum;
	}

	/**
	 * Sets the first time
	 * 
	 * @param aTime The first time
	 */
	public void setFirstEventTime(long aTime)
	{
		myFirstEventTime = aTime;
	}

	/**
	 * Sets the last time
	 * 
	 * @param aTime The last time
	 */
	public void setLastEventTime(long aTime)
	{
		myLastEventTime = aTime;
	}

	/**
	 * Sets the total memory size for this queue
	 * 
	 * @param tempTot The total memory size for this queue
	 */
	public void setTotalMemorySize(long tempTot)
	{
		myTotalSize = tempTot;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 */
	public String getEventName()
	{
		return "Queue Details";
	}

	/**
	 * Field order after the base fields is readers, events, first time, last time, total size; it
	 * must match performWrite exactly, since int and long widths differ.
	 */
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		setNoOfReaders(in.readInt());
		setNoOfEvents(in.readInt());
		setFirstEventTime(in.readLong());
		setLastEventTime(in.readLong());
		setTotalMemorySize(in.readLong());
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeInt(getNoOfReaders());
		out.writeInt(getNoOfEvents());
		out.writeLong(getFirstEventTime());
		out.writeLong(getLastEventTime());
		out.writeLong(getTotalMemorySize());
	}

}
