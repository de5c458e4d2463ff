/*
 * Reorders incoming multicast buffers by id and passes them in sequence to an
 * fBufferStreamHandler. In-order ids go straight through. Ids ahead of the expected one are parked
 * in a fixed-size backlog array whose slot 0 stands for id myBufferIdx. When the gap closes, the
 * parked run is drained and the window shifted. getMissing and getMissingOffset describe the gap
 * as a bitmap against that window so retransmission can be requested, while pushNoWait skips
 * reordering. A buffer too far ahead signals an overrun and resets all state; the listener hears
 * of the first sync after each reset.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;

import java.util.BitSet;

public class fBufferManager
{
	private final fBufferStreamHandler myStream;

	private final fBufferSynchronisation myListener;

	/**
	 * Length of every backlog array, so an id at least this far past the window start cannot be
	 * parked without rebasing the window.
	 */
	private final int myBacklogSize;

	private long myExpectedId; // Id of the next packet expected

	private long myBufferIdx; // Offset of received buffers

	private long myMaxId; // Highest id received

	private long myLatestMulticastedId; // Id of the most recently received buffer

	/**
	 * Count of non-null slots in myArray; lookup drops the array when this falls to zero.
	 */
	private int myBufSize;

	/**
	 * Incremented by lookup each time the drain loop stops on an empty slot.
	 */
	private int myMissedBuffers;

	private int myDuplicateBuffers;

	private int myReceivedBuffers;

	private boolean inSync;

	/**
	 * Once set by close, push and getMissing return at once.
	 */
	private boolean isClosed;

	/**
	 * Null whenever no out-of-order buffer is parked; otherwise slot i holds id myBufferIdx + i.
	 */
	private fBuffer myArray[];

	public fBufferManager(fBufferStreamHandler aStream, fBufferSynchronisation aListener, int aBacklogSize)
	{
		myStream = aStream;
		myListener = aListener;
		inSync = false;
		myMaxId = -1;
		myLatestMulticastedId = -1;
		myMissedBuffers = 0;
		myDuplicateBuffers = 0;
		myExpectedId = -1;
		myArray = null;
		myBufSize = 0;
		myReceivedBuffers = 0;
		myBufferIdx = -1;
		myBacklogSize = aBacklogSize;
		isClosed = false;
	}

	/**
	 * Also called from store on overrun while the monitor is already held; isClosed and the
	 * backlog size survive it.
	 */
	protected synchronized void reset()
	{
		inSync = false;
		myMaxId = -1;
		myLatestMulticastedId = -1;
		myMissedBuffers = 0;
		myDuplicateBuffers = 0;
		myExpectedId = -1;
		myArray = null;
		myBufSize = 0;
		myReceivedBuffers = 0;
		myBufferIdx = -1;
		myListener.reset();
	}

	protected synchronized long getExpectedId()
	{
		return myExpectedId;
	}

	/**
	 * If slot 0 is empty the window is rebased to start at the expected id. For example, with
	 * start 100, expected 103 and backlog 8, slots 3..7 move to 0..4. The array is dropped if
	 * nothing remains parked. The result is the window start, the expected id, or -1.
	 */
	protected synchronized long getMissingOffset()
	{
		if (myArray != null && myArray[0] == null)
		{
			fBuffer[] existing = myArray;
			myArray = new fBuffer[myBacklogSize];
			int off = (int) (myExpectedId - myBufferIdx);
			System.arraycopy(existing, off, myArray, 0, (existing.length) - off);
			myBufferIdx = myExpectedId;
			myBufSize = 0;
			for (fBuffer b : myArray)
			{
				if (b != null) myBufSize++;
			}
			if (myBufSize == 0)
			{
				myBufferIdx = -1;
				myArray = null;
			}
		}
		// With no window myBufferIdx is -1, so the expected id is returned only once the latest
		// seen id has reached it.
		if (myBufferIdx == -1 && myExpectedId <= myLatestMulticastedId) return myExpectedId;
		return myBufferIdx;
	}

	/**
	 * Bit i means id myBufferIdx + i is absent; bit 0 is always set. For example, with start and
	 * expected 100, max 104 and ids 102 and 104 parked, slots 0..3 give {0,1,3}.
	 */
	protected synchronized BitSet getMissing()
	{
		if (isClosed) return null;
		if (myArray == null)
		{
			// No window and nothing ahead of the expected id, so only offset 0 is requested.
			if (myExpectedId == myLatestMulticastedId)
			{
				BitSet myMissing = new BitSet(myBacklogSize);
				myMissing.set(0);
				return myMissing;
			}
			myArray = new fBuffer[myBacklogSize];
			myBufferIdx = myExpectedId;
			myBufSize = 0;
			// New window starts at the expected id with nothing stored; the scan below walks the
			// ids up to the latest seen.
		}
		BitSet myMissing = new BitSet(myArray.length);
		myMissing.set(0);
		int i = (int) (myExpectedId - myBufferIdx);
		int end = (int) (myMaxId - myBufferIdx);
		// end is -1 when myMaxId is one below the window start; the scan then runs through the
		// latest id's slot inclusive.
		if (end == -1)
		{
			end = (int) (myLatestMulticastedId - myBufferIdx) + 1;
		}
		int count = 0;
		// Stops once as many parked buffers as myBufSize have been passed, since later slots
		// cannot add gaps before them.
		while ((count < myBufSize || myBufSize == 0) && i < myArray.length && i < end)
		{
			if (myArray[i] == null) myMissing.set(i);
			else count++;
			i++;
		}
		return myMissing;
	}

	public int getQueueSize()
	{
		return myStream.getBufferSize();
	}

	protected synchronized boolean isMissingPacket()
	{
		// False until both the first buffer has arrived and an expected id is set.
		if (myLatestMulticastedId == -1 || myExpectedId == -1) return false;
		if (myArray != null)
		{
			if (fMulticastConstants.sDebug) fMulticastConstants.log("Missing Packet because myArray != null");
			return true;
		}
		if (myExpectedId < myLatestMulticastedId) if (fMulticastConstants.sDebug) fMulticastConstants.log("Expected : " + myExpectedId + " " + myLatestMulticastedId);
		return myExpectedId <= myLatestMulticastedId;
	}

	/**
	 * Delivers without any ordering check and moves the expected id to one past this id, whatever
	 * is parked.
	 */
	protected synchronized void pushNoWait(fBuffer aBuffer)
	{
		myReceivedBuffers++;
		myLatestMulticastedId = aBuffer.getId();
		if (aBuffer.getId() > myMaxId)
		{
			myMaxId = aBuffer.getId();
		}
		myExpectedId = aBuffer.getId() + 1;
		myStream.push(aBuffer);
		if (!inSync)
		{
			inSync = true;
			myListener.buffersInSync();
		}
	}

	protected synchronized void push(fBuffer aBuffer)
	{
		if (isClosed) return;
		myReceivedBuffers++;
		// The first buffer fixes the starting point of the sequence.
		if (myExpectedId == -1)
		{
			myExpectedId = aBuffer.getId();
		}
		myLatestMulticastedId = aBuffer.getId();
		// A buffer one behind the expected id, arriving while not in sync, only marks sync; it is
		// not delivered.
		if (aBuffer.getId() == (myExpectedId - 1) && !inSync)
		{
			inSync = true; // in sync
			myListener.buffersInSync();
		}
		else if (aBuffer.getId() < myExpectedId)
		{
			myDuplicateBuffers++;
			return;
		}
		else if (myArray != null)
		{
			if (aBuffer.getId() > myMaxId)
			{
				myMaxId = aBuffer.getId();
			}
			if (aBuffer.getId() == myExpectedId)
			{ // If id - id = 1 push else check slot
				// Delivers this buffer, then each consecutive parked one; lookup clears their
				// slots.
				while (aBuffer != null)
				{
					myStream.push(aBuffer);
					myExpectedId++;
					aBuffer = lookup(myExpectedId);
				}
				// Parked buffers remain, so the array is shifted to start at the new expected id,
				// as in getMissingOffset.
				if (myBufSize != 0)
				{
					fBuffer[] existing = myArray;
					myArray = new fBuffer[myBacklogSize];
					int off = (int) (myExpectedId - myBufferIdx);
					System.arraycopy(existing, off, myArray, 0, (existing.length) - off);
					myBufferIdx = myExpectedId;
				}
			}
			else
			{
				store(aBuffer);
			}
		}
		else
		{
			if (aBuffer.getId() > myMaxId)
			{
				myMaxId = aBuffer.getId();
			}
			// Ids behind the expected one were already counted as duplicates above, so only equal
			// or ahead remain here.
			if (aBuffer.getId() == myExpectedId)
			{
				myExpectedId++;
				myStream.push(aBuffer);
				if (!inSync)
				{
					inSync = true;
					myListener.buffersInSync();
				}
			}
			else if (aBuffer.getId() > myExpectedId)
			{
				store(aBuffer);
			}
		}
	}

	/**
	 * Slot is id minus window start. Past the array: stale entries are dropped and the expected
	 * one delivered; if newer ones remain or the buffer is still past the array, overrun is
	 * signalled and all state reset, dropping this buffer; otherwise the window restarts at the
	 * expected id and the buffer takes its slot.
	 */
	private void store(fBuffer aBuffer)
	{
		if (myArray == null)
		{
			myArray = new fBuffer[myBacklogSize];
			myBufferIdx = myExpectedId;
			myBufSize = 0;
		}
		// Example: start 100, backlog 8, id 109 gives slot 9, which is past the array.
		int myIdx = (int) aBuffer.getId() - (int) myBufferIdx;
		if (myIdx >= myArray.length)
		{
			boolean wrap = false;
			// Sweep: stale slots are cleared, a parked buffer equal to the expected id is
			// delivered, and any newer one sets wrap.
			for (int i = 0; i < myArray.length; i++)
			{
				if (myArray[i] != null)
				{
					if (myArray[i].getId() < myExpectedId)
					{ // Old Buffers
						myArray[i] = null;
						continue;
					}
					else if (myArray[i].getId() == myExpectedId)
					{ // Found expected event rebuild
						if (fMulticastConstants.sDebug) fMulticastConstants.log("Found expected Event at " + i + " rebuilding store....");
						myExpectedId++;
						myStream.push(myArray[i]);
						myArray[i] = null;
						continue;
					}
					wrap = true;
				}
			}
			if (!wrap)
			{ // Old Buffers only
				myArray = new fBuffer[myBacklogSize];
				myBufferIdx = myExpectedId;
				myBufSize = 0;
			}
			boolean pin = false;
			for (int i = 0; i < myArray.length; i++)
			{
				if (myArray[i] != null)
				{
					if (fMulticastConstants.sDebug) fMulticastConstants.log("ID: " + myArray[i].getId() + " at " + i);
					pin = true;
				}
			}
			// Example: expected 100, only stale slots, incoming 104 gives a new window at 100 with
			// the buffer in slot 4; incoming 109 overruns.
			if (pin || aBuffer.getId() - myExpectedId >= myArray.length)
			{
				if (fMulticastConstants.sDebug) fMulticastConstants.log("Pulling Pin");
				myStream.bufferOverRun();
				reset();
				return;
			}
			else
			{
				if (fMulticastConstants.sDebug) fMulticastConstants.log("Resetting store...");
				myBufferIdx = myExpectedId;
				myBufSize = 0;
				myIdx = (int) (aBuffer.getId() - myBufferIdx);
			}
		}
		// Ids before the window start are ignored.
		if (myIdx < 0)
		{
			if (fMulticastConstants.sDebug) fMulticastConstants.log("Index less then 0 " + myIdx);
			return;
		}
		// A duplicate of a parked id keeps the first copy and leaves the count unchanged.
		if (myArray[myIdx] == null)
		{
			myBufSize++;
			myArray[myIdx] = aBuffer;
		}
	}

	/**
	 * Takes the buffer for an id out of the window, counting a miss if its slot is empty; an id
	 * past the array end discards the whole array.
	 */
	private fBuffer lookup(long aExpectedid)
	{
		if (myArray != null)
		{
			int myIdx = (int) aExpectedid - (int) myBufferIdx;
			if (myIdx >= myArray.length)
			{
				myArray = null;
				return null;
			}
			fBuffer buf = myArray[myIdx];
			if (buf != null)
			{
				myArray[myIdx] = null;
				myBufSize--;
				if (myBufSize == 0)
				{
					myArray = null;
					myBufferIdx = -1;
				}
			}
			else myMissedBuffers++;
			return buf;
		}
		return null;
	}

	public long getLatestBufferId()
	{
		return myLatestMulticastedId;
	}

	/**
	 * Raising this makes isMissingPacket and getMissing treat ids up to it as outstanding even if
	 * never received.
	 */
	public void setLatestBufferId(long aLatestIdBuffer)
	{
		myLatestMulticastedId = aLatestIdBuffer;
	}

	public int getMissedBuffers()
	{
		return myMissedBuffers;
	}

	public int getDuplicateBuffers()
	{
		return myDuplicateBuffers;
	}

	public int getReceivedBuffers()
	{
		return myReceivedBuffers;
	}

	public void close()
	{
		isClosed = true;
		if (myArray != null)
		{
			myArray = null;
		}
	}
}
