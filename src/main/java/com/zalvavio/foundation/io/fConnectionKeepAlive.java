package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * MyKeepAlive implementation. Removal of this class using KeepAliveManager's delTask().
 * MyKeepAlive uses a seperate threadpool from the other SchedulableTasks! This is so if the
 * threadpool is depleted not all threads are used leaving no thread for writing keepalives.
 */
public class fConnectionKeepAlive extends fScheduledTask
{

    private static final long SERVER_KEEP_ALIVE_OVERHEAD = 5000;
    private static fThreadScheduler sMyKeepAliveManager = null;
    /*package*/ static long sKeepAliveTimer = 60000;
    private long myKeepAlive;
    private static fThreadPool sMyThreadPool = null;
    private long myNextHeartBeat = 0;

    /**
     * This method initialises the threadpool used for the KeepAlive executes.
     */
    public static void setupKeepAliveThreadPool()
    {
        // A dedicated pool of two threads keeps keep-alives running when the shared pools are
        // exhausted. Must be called before any instance is built, or the task gets a null pool.
        sMyThreadPool = new fThreadPool("KeepAlive", 2);
    }

    private final fConnection myConnection;

    /**
     * Creates a new MyKeepAlive class for a connection that is specified.
     * The time between KeepAlive packets is got from the connection's factory
     * (fixed at 10 seconds for IPC drivers), and the first KeepAlive is
     * scheduled after that time.
     *
     * @param conn the connection to send KeepAlive packets down.
     */
    public fConnectionKeepAlive(fConnection conn)
    {
        super(sMyThreadPool);
        // Lazy static init without locking; concurrent first constructions may both assign, but
        // both get the same singleton.
        if (sMyKeepAliveManager == null)
        {
            sMyKeepAliveManager = fThreadScheduler.getInstance();
        }
        myConnection = conn;

        myKeepAlive = conn.getFactory().getKeepAliveTime();

        // IPC drivers ignore the factory value and always use 10 seconds.
        if(conn.getDriver().isIPC())
        {
            myKeepAlive = 10000;
        }

        sMyKeepAliveManager.addTask(this, myKeepAlive);

        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Scheduling initial keep alive in " + myKeepAlive + " ms");
        }
    }

    /**
     * Override getID method to use the ID of the connection that the KeepAlive has.
     * @return the if of the connection the KeepAlive packets are going down.
     */
    public String getID()
    {
        return myConnection.getID();
    }

    /**
     * Sets the next KeepAlive to be in keeptime milliseconds time. This class is
     * removed from the KeepAliveManager scheduled items list and then added again.
     *
     * @param keeptime in milliseconds between keepalives time
     */
    public void setKeepAliveTime(long keeptime)
    {
        myKeepAlive = keeptime;
        if(myConnection.getDriver().isIPC())
        {
            myKeepAlive = 10000;
        }
            // Removing then re-adding reschedules the next run at the new interval from now.
            sMyKeepAliveManager.delTask(this);
            sMyKeepAliveManager.addTask(this, myKeepAlive);
    }

    /**
     * Used by himself and other classes when they want to know the KeepAlive time.
     *
     * @return the time between KeepAlive packets.
     */
    public long getKeepAliveTime()
    {
        return myKeepAlive;
    }

    /**
     * Overrides the method getName so the scheduler specifies the MyKeepAlive.
     *
     * @return The Name of the class that this is.
     */
    @Override
    public String getName()
    {
        return "I/O Keep Alive for " + myConnection.getID();
    }

    /**
     * Checks whether the connection's myLastRxTime has been updated within the permitted
     * number of missed keep alives (plus an allowance for drift); if not the connection
     * that the KeepAlive packets were going down is closed.
     */
    public void checkStillReceivingEvents()
    {   
    	// negative value to disable feature
    	if (fConnectionSettings.sPermittedMissedKeepAlives <= 0) return;
    	
        long timeSinceLastReceived = fTimer.getTicks() - myConnection.myLastRxTime;
        // Example: 3 permitted misses with a 60000 ms keep-alive gives 5000 + 180000 = 185000 ms
        // of silence before closing.
        long maxValue = SERVER_KEEP_ALIVE_OVERHEAD + (fConnectionSettings.sPermittedMissedKeepAlives *  myKeepAlive);
        
        if (timeSinceLastReceived >= maxValue)
        {
            if (fConstants.logger.isErrorEnabled())
            {
                fConstants.logger.error("IO : [" + myConnection.id + "] KeepAlive> Still not received any events from the server after allowing time for drift. Closing connection.");
            }
            myConnection.close();
        }

        // Next run is moved earlier to when the silence limit would be reached; once exceeded it
        // retries after 1000 ms.
        long nextAliveTime = maxValue - timeSinceLastReceived;
        if (nextAliveTime < 0)
        {
            nextAliveTime = 1000;
        }
        // Relies on execute having set myNextHeartBeat first, so the schedule is the earlier of
        // the send and receive deadlines.
        myNextHeartBeat = Math.min(nextAliveTime, myNextHeartBeat);       
    }

    /**
     * This method is executed whenever the connection is closed.
     * Removes this task from the keep alive scheduler.
     */
    public void close()
    {
        sMyKeepAliveManager.delTask(this);
    }

    /**
     * Calculates whether the connection is still open.
     * If so it returns the time until the next heart beat else it returns -1.
     *
     * @return the delay until the next heart beat, or -1 when closed.
     */
    @Override
    public long reSchedule()
    {
        if (myConnection.isAlive())
        {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Scheduling keep alive in " + myNextHeartBeat + " ms");
            }
            return myNextHeartBeat;
        }
        else
        {
            if (fConstants.logger.isInfoEnabled())
            {
                fConstants.logger.info("IO : [" + myConnection.id + "] KeepAlive> Terminating KeepAlive task connection has been closed");
            }
            // Returning -1 tells the scheduler to drop this task.
            return -1;
        }
    }

    /**
     * On execution this checks if the last message sent was before the keep
     * alive time if this check determines the time has round. The keep alive
     * is sent, the class is then checked to ensure events are still being
     * received from the server. If this is not the case the connection
     * is closed.
     */
    @Override
    public void execute()
    {
        // Reset each run so a stale shorter delay from the previous run is not reused.
        myNextHeartBeat = myKeepAlive;
        if (myConnection.isAlive())
        {
            long timeSinceLastTransmitted = fTimer.getTicks() - myConnection.myLastTxTime;

            // Only sends when nothing was written for a full interval, so normal traffic
            // suppresses keep-alives.
            if (timeSinceLastTransmitted >= myKeepAlive)
            {
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("IO : [" + myConnection.id + "] KeepAlive> Sending keep alive packet");
                }
                fBaseEvent packet = myConnection.myFactory.getKeepAlive(myConnection);
                try
                {
                    myConnection.write(packet);
                }
                catch (Exception e)
                {
                    // A failed write is logged only; the receive check below still runs and may
                    // close the connection.
                    fConstants.logger.warn(e);
                }
            }
            else
            {
                long nextAliveTime = myKeepAlive - timeSinceLastTransmitted;
                myNextHeartBeat = nextAliveTime;
                if (nextAliveTime < 0)
                {
                    myNextHeartBeat = 1000;
                }
            }
            checkStillReceivingEvents();
        }
    }
}
