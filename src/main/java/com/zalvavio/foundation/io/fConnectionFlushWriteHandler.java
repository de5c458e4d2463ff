/*
 * Writes events without flushing and leaves the flush to a shared flusher from
 * fWriteHandlerFlushManager. This handler is put into that flusher on construction and removed on
 * close, or when run finds the connection dead. nextFlush is a countdown shared with the flusher:
 * -1 means idle, a write arms it, and canRun reports when it reaches zero so run may flush.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class fConnectionFlushWriteHandler extends fConnectionWriteHandler {
	public static long sMaxTimeBetweenFlushes = 2;
	private int myFlusherIdx;
	private fWriteHandlerFlusher myFlusher;
	protected static final long ms = (1000 * 1000);
	/**
	 * With sMaxTimeBetweenFlushes at 2, a write sets 1. The first canRun reads 1 and returns
	 * false. The second reads 0 and returns true, leaving -1, so the next write arms it again.
	 */
	final AtomicLong nextFlush = new AtomicLong(-1);

	fConnectionFlushWriteHandler(final fConnection connection) {
		super(connection);
		if (myConnection != null) {
			myFlusher = fWriteHandlerFlushManager.getInstance().allocateFlusher();
			myFlusherIdx = myFlusher.put(this);
		}
	}

	public void processObject(fBaseEvent event, long queueSize, boolean autoclose) throws IOException
	{
		try {
			if (myConnection.listener != null && myConnection.isBlocked) {
				myConnection.listener.queueUnBlocked(myConnection.blockedFor, myConnection.queue.length(), myConnection.myEventTxCount, myConnection.myEventRxCount);
				myConnection.isBlocked = false;
			}
			synchronized (myConnection.eventOut) {
				myConnection.inWrite = true;
				if (event != null) {
					myConnection.actualWrite(event);
				}
				signalFlusher();
			}
		} catch (Throwable e) {
			if (!autoclose) {
				myConnection.inWrite = false;
				if (e instanceof IOException) throw (IOException)e;
				fConstants.logger.warn(e);
				throw new IOException("fConnectionFlushWriteHandler failed to process Object=" + event, e);
			}
			myConnection.close();
		}
		myConnection.inWrite = false;
	}
	
	void signalFlusher() {
		// While the countdown is armed, further writes leave it alone and are covered by the
		// pending flush.
		if (!active()) {
			nextFlush.getAndSet(sMaxTimeBetweenFlushes-1); 
			myFlusher.signal();
		}
	}

	public boolean directWriteEnabled() {
		return true;
	}

	@Override
	public void close() {
		if (myConnection != null) {
			myFlusher.remove(myFlusherIdx, this);
		}
	}

	public void run() {
		if (!myConnection.isAlive()) {
			//if not connected remove from flusher and return;
			myFlusher.remove(myFlusherIdx, this);
			return;
		}
		try {
			synchronized (myConnection.eventOut) {
				myConnection.eventOut.flush();
			} 
		} catch (IOException e) {
			fConstants.logger.warn(e);
		}
	}
	public final boolean active() {
		return nextFlush.get() > -1;
	}
	public final boolean canRun() {
		return nextFlush.getAndDecrement() == 0;
	}

}
