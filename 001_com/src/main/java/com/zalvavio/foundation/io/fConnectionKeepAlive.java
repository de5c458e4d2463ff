package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * This task manages the keep alive aspect of a fConnection.
 * It uses the scheduler in fThreadScheduler and will schedule
 * a keep alive as required.
 * 
 */
public class fConnectionKeepAlive extends fScheduledTask
{
	private static fThreadScheduler sMyKeepAliveManager = null;
	static long sKeepAliveTimer = 60000L;
	private long myKeepAlive;
	private static fThreadPool sMyThreadPool = null;
	
	private long myNextHeartBeat = 0;
	private fConnection myConnection;

	/**
	 * Sets up the thread pool used by the keep alive tasks
	 */
	public static void setupKeepAliveThreadPool()
	{
		sMyThreadPool = new fThreadPool("KeepAlive", 2);
	}
	
	/**
	 * Constructor
	 * 
	 * @param aConnection connection this KeepAlive object is managing
	 */
	public fConnectionKeepAlive(fConnection aConnection)
	{
		// setupKeepAliveThreadPool must run before any instance is built, because the pool
		// reference is read here when the task is constructed.
		super(sMyThreadPool);
		if (sMyKeepAliveManager == null)
			sMyKeepAliveManager = fThreadScheduler.getInstance();
		
		myConnection = aConnection;
		myKeepAlive = aConnection.getFactory().getKeepAliveTime();
		
		// IPC drivers always get a fixed 10000 ms interval, whatever the factory says.
		// setKeepAliveTime applies the same override.
		if(myConnection.getDriver().isIPC())
		{
			myKeepAlive = 10000;
		}
		
		sMyKeepAliveManager.addTask(this, myKeepAlive);
		if (fConstants.logger.isInfoEnabled())
			fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Scheduling initial keep alive in "+ myKeepAlive+" ms");
	}

	public String getID()
	{
		return myConnection.getID();
	}
	
	/**
	 * Sets the current KeepAlive time
	 * 
	 * @param aKeepAliveTime the new timeout
	 */
	public void setKeepAliveTime( long aKeepAliveTime )
	{
		myKeepAlive = aKeepAliveTime;
		if(myConnection.getDriver().isIPC())
		{
			myKeepAlive = 10000;
		}
		
		// The task is removed and added again so that the new interval counts from now.
		sMyKeepAliveManager.delTask(this);
		sMyKeepAliveManager.addTask(this, myKeepAlive);
		
	}
	/**
	 * Returns the current keep alive time
	 * @return the keep alive timeout
	 */
	public long getKeepAliveTime()
	{
		return myKeepAlive;
	}
	
	public String getName()
	{
		return "I/O Keep Alive for "+myConnection.getID();
	}
	/**
	 * Checks if the connection is still being sent data
	 */
	public boolean checkStillReceivingEvents()
	{
		// If the user has turned off this protection then return true
		//
		if(fConnectionSettings.sPermittedMissedKeepAlives <= 0)
		{
			return true;
		}
		
		// Time since the last event was received on this connection
		//
		long myTimeSinceLastRxEvent = fTimer.getTicks()-myConnection.myLastRxTime+1000;
		
		// Calculate what the max acceptable silent time is times 'm' when 'm' is the number of missed KeepAlive events
		//
		long myMaxAcceptableSilentTime = fConnectionSettings.sPermittedMissedKeepAlives*myKeepAlive;
		
		// Once the max acceptable silent time is reached a warning is given. The connection is only
		// closed 5000 ms after that, to allow for timer drift and system lag, for example gc.
		//
		if(myTimeSinceLastRxEvent >= myMaxAcceptableSilentTime)
		{
			if(myTimeSinceLastRxEvent >= (myMaxAcceptableSilentTime+5000))
			{
				if (fConstants.logger.isWarningEnabled())
					fConstants.logger.warn("IO : [" + myConnection.id + "] KeepAlive> Still not received any events from the server after allowing time for drift. Closing connection.");

				myConnection.close();
				return false;
			}
			else
			{
				// Reschedule in 5 seconds time
				if (fConstants.logger.isWarningEnabled())
					fConstants.logger.warn("IO : [" + myConnection.id + "] KeepAlive> No longer receiving any events from the server checking again in "+5000+"ms");
				// This makes reSchedule return 5000 for the recheck. It overrides the delay that
				// execute set just before calling here.
				myNextHeartBeat = 5000;
			}
		}
		return true;
	}
	
	/**
	 * Closes the connection down for this keep alive object
	 */
	public void close()
	{
		sMyKeepAliveManager.delTask(this);
	}
	
	/**
	 * Returning -1 ends the task. Otherwise the delay returned is whatever execute or
	 * checkStillReceivingEvents last set.
	 */
	public long reSchedule()
	{
		if (myConnection.isAlive() == false)
		{
			if (fConstants.logger.isInfoEnabled())
				fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Terminating KeepAlive task connection has been closed");
			return -1;
		}

		// 0 means no delay has been chosen yet. The fallback is sKeepAliveTimer, or 60000 if that
		// was set to 0.
		if(myNextHeartBeat == 0)
		{
			if ( sKeepAliveTimer != 0 ) {
            	myNextHeartBeat = sKeepAliveTimer;
            }
            else {
            	myNextHeartBeat = 60000;
            }
		}
		
		if (fConstants.logger.isDebugEnabled())
			fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Scheduling keep alive in "+myNextHeartBeat+" ms");
		
		return myNextHeartBeat;
	}

	/**
	 * If no event has been sent for the keep alive time then it will send a 
	 * keep alive event.
	 */
	public void execute()
	{
		if (myConnection.isAlive())
		{
			long myTimeSinceTransmission;
			// A keep alive is only considered when nothing is queued and no write is in progress.
			// Otherwise pending traffic already goes out, so the check simply waits a full
			// interval.
			if (myConnection.getQueueSize() == 0 && myConnection.inWrite==false)
			{
				// The extra 1000 ms sends the keep alive once myKeepAlive minus 1000 ms have
				// passed since the last transmit.
				myTimeSinceTransmission = fTimer.getTicks() - myConnection.myLastTxTime + 1000;
				if (myTimeSinceTransmission >= myKeepAlive)
				{
					myNextHeartBeat = myKeepAlive;
					
					if (fConstants.logger.isDebugEnabled())
						fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Sending keep alive packet");
					
					fBaseEvent event = myConnection.myFactory.getKeepAlive(myConnection);
					try
					{
						myConnection.write(event);
					}
					catch (Exception e)
					{
						// A failed keep alive write is only logged. The receive check below still
						// runs and may close the connection.
						fConstants.logger.warn(e);
					}
				}
				else
				{
					long remainingKeepAliveMillis = myKeepAlive - myTimeSinceTransmission;
					if(remainingKeepAliveMillis < 0)
					{
						myNextHeartBeat = 1000;
					}
					else
					{
						// A remaining time of 120000 ms or more leaves the previous
						// myNextHeartBeat unchanged.
						if(remainingKeepAliveMillis < 120000)
						{
							myNextHeartBeat = remainingKeepAliveMillis;
						}
					}
				}
			}
			else
			{
				myNextHeartBeat = myKeepAlive;
				if (fConstants.logger.isDebugEnabled())
					fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Not required, setting next heart beat time to be "+myNextHeartBeat+" ms");
			}
			
			// This runs after the next delay is chosen, so its 5000 ms recheck takes precedence.
			checkStillReceivingEvents();
		}
	}
}
