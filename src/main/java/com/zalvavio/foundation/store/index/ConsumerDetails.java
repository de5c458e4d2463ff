package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;

/**
 * Per-consumer state of an exclusive index: the events handed to the consumer and not yet
 * acknowledged or rolled back, its status counters, its window and its acknowledge mode.
 */
public final class ConsumerDetails
{
	private final fStoreIndexConnectionStatus myStatus;
	private final PrimitiveLongQueue myQueue;
	private final int myWindowSize;
	private final boolean isAutoAck;
	private final boolean isMasterRealmConsumer;

	public ConsumerDetails(fStoreIndexConnectionStatus status, PrimitiveLongQueue queue, int windowSize, boolean autoAck)
	{
		this(status, queue, windowSize, autoAck, false);
	}

	public ConsumerDetails(fStoreIndexConnectionStatus status, PrimitiveLongQueue queue, int windowSize, boolean autoAck,
			boolean masterRealmConsumer)
	{
		myStatus = status;
		myQueue = queue;
		myWindowSize = windowSize;
		isAutoAck = autoAck;
		isMasterRealmConsumer = masterRealmConsumer;
	}

	/**
	 * Records an event handed to this consumer.
	 */
	public void allocate(long eid)
	{
		myQueue.add(eid);
		// Allocation moves lastRead; only ack and rollback move lastAck.
		myStatus.setLastRead(fTimer.currentTimeMillis());
	}

	/**
	 * @return true when the event was pending for this consumer; only then are the counters moved
	 */
	public boolean ack(long eid)
	{
		if (myQueue.clear(eid))
		{
			myStatus.incrementEventsAcked();
			myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * @return true when the event was pending for this consumer; only then are the counters moved
	 */
	public boolean rollback(long eid)
	{
		if (myQueue.clear(eid))
		{
			// A rollback also updates lastAck, so lastAck marks the last settlement of either
			// kind.
			myStatus.incrementEventsRolled();
			myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * getQueue and pendingEvents return the same live queue; changes made through it bypass the
	 * status counters.
	 */
	public PrimitiveLongQueue getQueue()
	{
		return myQueue;
	}

	public PrimitiveLongQueue pendingEvents()
	{
		return myQueue;
	}

	public int getPendingEventsSize()
	{
		return myQueue.size();
	}

	public void clearPendingEvents()
	{
		// Empties the queue without counting any acks or rollbacks.
		myQueue.clear();
	}

	public int getWindowSize()
	{
		return myWindowSize;
	}

	public boolean isAutoAck()
	{
		return isAutoAck;
	}

	public boolean isMasterRealmConsumer()
	{
		return isMasterRealmConsumer;
	}

	/**
	 * @return a note when the consumer's window is full, so it is given no more events; null otherwise
	 */
	public String analyze()
	{
		// A window of zero or less is never reported as full here.
		if (myWindowSize > 0 && myQueue.size() >= myWindowSize)
		{
			return "Window full: " + myQueue.size() + " unacknowledged events of a window of " + myWindowSize
					+ ", first pending EID " + myQueue.peek();
		}
		return null;
	}

	public String toString()
	{
		return "Status:" + myStatus + " WindowSize:" + myWindowSize + " AutoAck:" + isAutoAck + " Pending:" + myQueue.size();
	}
}
