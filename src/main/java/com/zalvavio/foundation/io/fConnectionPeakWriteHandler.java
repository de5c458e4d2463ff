/*
 * Writes each event to the connection while holding the lock on its output stream, and decides per
 * write whether to flush at once or hand the flush to the parent's flusher. A connection counts as
 * 'in peak' when its own write rate over a sliding window exceeds the threshold, or when the
 * shared monitor has seen the whole process pass the per-second event limit. In peak, flushes are
 * deferred until sMaxNoEventsBeforeFlush writes pile up. One static monitor task, created by the
 * first handler, resets the global write count each second.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;

public class fConnectionPeakWriteHandler extends fConnectionFlushWriteHandler
{
	private static long sMyTotalWrites = 0;
	private static boolean sMyPeakOverwrite = false;
	private static fGlobalPeakMonitor myMonitor = null;
	private long myLastCheck=0;
	private long myWriteCount;
	private boolean inPeak=false;
	private long myPeakEnd;
	private long myWritesSinceFlush;

	/**
	 * A 'peak' write rate is defined as a rate > sPeakCountSize writes per sPeakDetectSize ms.
	 * The default value is 350 event writes per 500 ms
	 */
	public static long sPeakDetectSize = 500;
	public static long sPeakCountSize = 350;
	/**
	 * The maximum number of 'peak' events that have been written before a flush MUST occur.
	 */
	public static long sMaxNoEventsBeforeFlush = 100L;
	/**
	 * Derived once here and recomputed by the monitor whenever sPeakDetectSize changes: 500 ms
	 * gives 500,000,000 ns.
	 */
	private static long sPeakDetectSizeNanos = sPeakDetectSize*1000000;

	private static class fGlobalPeakMonitor extends fScheduledTask
	{
		long oldDetectSize = sPeakDetectSize;
		/**
		 * Constructor
		 */
		fGlobalPeakMonitor()
		{
			sMyPeakOverwrite = false;
		}
		/**
		 * We reschedule once a second while this is the active monitor
		 */
		public long reSchedule()
		{
			// Returning -1 ends a monitor that has been replaced as the static myMonitor.
			if (myMonitor != this)
				return -1;

			return 1000;
		}
		/**
		 * Name of the task
		 */
		public String getName()
		{
			return "System I/O Throughput monitor";
		}
		/**
		 * Resets the global write statistics and updates the peak overwrite flag
		 */
		public void execute()
		{
			if ( oldDetectSize != sPeakDetectSize )
			{
				sPeakDetectSizeNanos = sPeakDetectSize*1000000;
				oldDetectSize=sPeakDetectSize;
			}
			long writes = sMyTotalWrites;
			sMyTotalWrites = 0;
			// With the default limit of 100000, 120000 writes in the last second set the flag, so
			// every non-synchronous write is treated as peak until the next run. A limit of 0 or
			// less disables this.
			sMyPeakOverwrite = (fConnectionSettings.sMyMaxNoOfEventsPerSecond>0 && writes > fConnectionSettings.sMyMaxNoOfEventsPerSecond);
		}
	}

	// Documented in parent
	//
	fConnectionPeakWriteHandler(fConnection aConnection)
	{
		super(aConnection);
		myLastCheck=0;
		// Only the first handler constructed creates and schedules the shared monitor.
		if (myMonitor==null)
		{
			myMonitor = new fGlobalPeakMonitor();
			fThreadScheduler.getInstance().addTask(myMonitor, 1000);
		}
	}

	// Documented in parent
	//
	public void processObject(fBaseEvent aEvent, long aQueueSize, boolean aCloseOnErrorFlag) throws IOException
	{
		try
		{
			if (myConnection.listener != null&&myConnection.isBlocked)
			{
				myConnection.listener.queueUnBlocked(myConnection.blockedFor,myConnection.queue.length(),myConnection.myEventTxCount, myConnection.myEventRxCount);
				myConnection.isBlocked=false;
			}
			synchronized(myConnection.eventOut)
			{
				myConnection.inWrite = true;
				if (aEvent != null)
				{
					myConnection.actualWrite(aEvent);
					sMyTotalWrites++;
					myWritesSinceFlush++;
				}
				// A flush happens at once when the deferred count reaches the maximum (100 by
				// default) or the connection is not in peak; otherwise the parent's flusher is
				// signalled instead.
				if (myWritesSinceFlush >= sMaxNoEventsBeforeFlush || inPeak(aEvent)==false)
				{
					myWritesSinceFlush = 0;
					nextFlush.getAndSet(-1);
					myConnection.eventOut.flush();
				}
				else
					signalFlusher();
			}
		}
		catch (Throwable e)
		{
			fConstants.logger.info("IO exception : " + e);
			if ( (e instanceof IOException) == false )
				fConstants.logger.info( e );
			// With the close flag set, the connection is closed and the error is swallowed.
			// Otherwise the driver is closed and the error is rethrown as an IOException. The
			// finally block clears inWrite on every path.
			if (aCloseOnErrorFlag == true)
            {
            	myConnection.close(false);
            	return;
            }
            else
            {
            	myConnection.inWrite = false;
            	try 
            	{
            		myConnection.getDriver().close();
            	}
            	catch (IOException e1) 
            	{
            		fConstants.logger.debug("IOException during closing driver : "+e );
            	}
                throw new IOException( e );
            }
		}
		finally
		{
			myConnection.inWrite = false;
		}
	}

	// Documented in parent
	//
	public boolean directWriteEnabled()
	{
		return false;
	}
	/**
	 * Runs the parent flush and resets the write count
	 */
	public void run()
	{
		super.run();
		myWritesSinceFlush=0;
	}
	private boolean inPeak(fBaseEvent aEvent)
	{
		// A null event, as in a flush-only call, reports the current state without counting a
		// write.
		if (aEvent == null)
			return inPeak;
		if ( aEvent.isSynchronous() )
			return false;
		if (sMyPeakOverwrite)
			return true;

		long now = System.nanoTime();
		// Writes within one window of myLastCheck are counted. The first write after the window
		// ends opens a new window and is not itself counted. If more than 350 writes were counted,
		// peak is held until one more window has passed; otherwise peak ends only once myPeakEnd
		// is behind now.
		if (myLastCheck+sPeakDetectSizeNanos > now)
			myWriteCount++;
		else
		{
			myLastCheck = now;
			if (myWriteCount>sPeakCountSize)
			{
				if (inPeak==false)
				{
					inPeak=true;
				}
				myPeakEnd = now+sPeakDetectSizeNanos;
			}
			else
				if (inPeak && myPeakEnd<now)
					inPeak=false;
			myWriteCount=0;
		}
		return inPeak;
	}
}
