/*
 * Asks the sender to resend missing buffers. queue puts the task on the write pool only while it
 * is not already queued, not closed and recovery is complete. execute reads the window start and
 * the gap bitmap under the fBufferManager monitor, so both describe the same window. It calls
 * missingPacket only when the expected id or bitmap differs from the last request. A request marks
 * recovery incomplete, which blocks queue until completed is called; reQueue keeps the task queued
 * only when recovery is complete and a gap with a non-negative offset remains.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.BitSet;

public class fMissingPacketTask implements fTask
{
	private fMulticastReceiverManager myManager;

	private final fBufferManager myBuffers;

	private boolean isQueued;

	private boolean isClosed;

	/**
	 * False between sending a request and completed().
	 */
	private boolean completed;

	/**
	 * Expected id at the last request; with myMap it suppresses identical repeat requests.
	 */
	private long myMissingOffset;

	private BitSet myMap;

	public fMissingPacketTask(fMulticastReceiverManager aManager, fBufferManager aBuffers)
	{
		myManager = aManager;
		myBuffers = aBuffers;
		isQueued = false;
		isClosed = false;
		completed = true;
		myMissingOffset = -1;
		myMap = null;
	}

	public boolean isQueued()
	{
		return isQueued;
	}

	public void close()
	{
		isClosed = true;
	}

	public synchronized void completed()
	{
		if (fMulticastConstants.sDebug) fMulticastConstants.log("Recovery completed...Queued:" + isQueued);
		completed = true;
		myMap = null;
		// Clearing the map makes the next execute send a request even for an unchanged gap.
		myMissingOffset = 0;
	}

	public synchronized boolean queue()
	{
		if (!isQueued && !isClosed && completed)
		{
			isQueued = true;
			if (fMulticastConstants.sDebug) fMulticastConstants.log("Queueing missing event task");
			fThreadPool.getWritePool().addTask(this);
			return isQueued;
		}
		else
		{
			if (fMulticastConstants.sDebug) fMulticastConstants.log("Already running isQueued:" + isQueued + " Completed:" + completed);
			return false;
		}
	}

	public synchronized boolean reQueue()
	{
		isQueued = false;
		if (completed)
		{
			if (!myBuffers.isMissingPacket() || myBuffers.getMissingOffset() < 0)
			{
				if (fMulticastConstants.sDebug) fMulticastConstants.log("No missing packets detected.. not queuing");
			}
			else isQueued = true;
		}
		else
		{
			if (fMulticastConstants.sDebug) fMulticastConstants.log("Requeue but not yet completed");
		}
		return isQueued;
	}

	public void execute()
	{
		completed = true;
		if (isClosed || !myBuffers.isMissingPacket())
		{
			if (fMulticastConstants.sDebug) fMulticastConstants.log("No Missing events detected all should be uptodate " + "expected ; " + myBuffers.getExpectedId() + " ");
			return;
		}
		try
		{
			// Holding the manager's monitor stops pushes from shifting the window between the
			// offset and the bitmap reads.
			synchronized(myBuffers)
			{
				long myOffset = myBuffers.getMissingOffset();
				if (myOffset < 0) return;
				if (myOffset < 0 && myBuffers.getExpectedId() > myBuffers.getLatestBufferId()) return;
				BitSet myMissing = myBuffers.getMissing();
				if (myMissing == null || myMissing.isEmpty()) return;
				// Example: the same expected id and bitmap seen twice send nothing the second
				// time.
				if (myMissingOffset != myBuffers.getExpectedId() || myMap == null || !myMap.equals(myMissing))
				{
					if (fMulticastConstants.sDebug) fMulticastConstants.log("Requesting missing packets from " + myBuffers.getExpectedId() + " "
							+ myMissing.toString());
					completed = false;
					myManager.missingPacket(myOffset, myMissing);
					myMissingOffset = myBuffers.getExpectedId();
					myMap = myMissing;
				}
			}
		}
		catch (Throwable e)
		{
			fConstants.logger.warn(e);
		}
	}
}
