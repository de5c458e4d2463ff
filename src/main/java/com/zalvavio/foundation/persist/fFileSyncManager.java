package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fTimer;

import java.io.IOException;

/**
 * Decides when an event manager's files are forced to disk. With the sync flag off nothing is
 * forced. With it on, each write is forced at once unless a batch size is set; then writes are
 * forced together once the batch is full, or by the sync write task once the batch time has passed
 * since the last sync.
 */
public class fFileSyncManager
{
	private final fEventManager myManager;
	private boolean mySyncFlag;
	private int myBatchSize;
	private int myBatchTime;
	private int myPending;
	private long myLastSync;
	private boolean isClosed;

	public fFileSyncManager(fEventManager manager)
	{
		myManager = manager;
		myLastSync = fTimer.currentTimeMillis();
	}

	public synchronized void setSyncFlag(boolean sync)
	{
		mySyncFlag = sync;
	}

	public synchronized boolean getSyncFlag()
	{
		return mySyncFlag;
	}

	public synchronized void setSyncBatchSize(int size)
	{
		myBatchSize = size;
	}

	public synchronized int getSyncBatchSize()
	{
		return myBatchSize;
	}

	public synchronized void setSyncBatchTime(int millis)
	{
		myBatchTime = millis;
	}

	public synchronized int getSyncBatchTime()
	{
		return myBatchTime;
	}

	/**
	 * Called after each write.
	 */
	public void syncStream() throws IOException
	{
		syncStream(true);
	}

	/**
	 * @param written true after a write; false from the sync write task, which only forces writes
	 *            that have waited the batch time
	 */
	public void syncStream(boolean written) throws IOException
	{
		synchronized (this)
		{
			if (!mySyncFlag || isClosed)
			{
				return;
			}
			if (written)
			{
				myPending++;
			}
			// Example: batch size 10 and batch time 500 ms. With 4 writes pending 200 ms after the
			// last sync, it returns. The tenth write, or a task call 500 ms after the last sync,
			// syncs instead. With a batch size of 0, every write syncs.
			if (myPending == 0 || (myBatchSize > 0 && myPending < myBatchSize
					&& (myBatchTime <= 0 || fTimer.currentTimeMillis() - myLastSync < myBatchTime)))
			{
				return;
			}
		}
		performSync();
	}

	/**
	 * Forces the manager's files to disk now. The manager is called without holding this object's
	 * lock, so its own lock is never taken inside this one.
	 */
	public void performSync() throws IOException
	{
		myManager.performSync();
		synchronized (this)
		{
			// These are reset only after the manager returns. If it throws, the count and time are
			// kept, so the next call tries again.
			myPending = 0;
			myLastSync = fTimer.currentTimeMillis();
		}
	}

	/**
	 * Stops further syncs; the manager forces its files itself as it closes them.
	 */
	public synchronized void close()
	{
		isClosed = true;
		myPending = 0;
	}
}
