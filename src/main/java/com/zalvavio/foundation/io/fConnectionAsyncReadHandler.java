/*
 * Runs a connection's reads on a shared thread pool. dataReady, the listener callback registered
 * with the driver in open, queues this handler as a task at most once. execute reads up to
 * sMyReadCount events and passes each to the connection's handler. reQueue reports whether more
 * input is waiting and asks the driver to resume reading when none is. Closing goes through the
 * Closer task, which runs on a separate close pool. isQueued, isPaused and isClosed are shared by
 * these paths, and the methods that change queue or pause state are synchronized.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;

public class fConnectionAsyncReadHandler implements fConnectionReadHandler, fAsyncReadListener, fTask, fExceptionHandler
{
    private static final Object lock = new Object();

    /**
     * An execute pass returns after this many stream reads, even with more input waiting.
     */
    public static int sMyReadCount = 10;

    private static int sMyMinThreadCount = 4;
    private static int sMyMaxThreadCount = 100;
    private static fThreadPool myReadPool = null;
    private static fThreadPool myClosePool = null;

    public static int getMinThreadCount()
    {
        return sMyMinThreadCount;
    }

    /**
     * Only affects a read pool not yet built; setMaxThreadCount, by contrast, also resizes a live
     * pool.
     */
    public static void setMinThreadCount(int sMyMinThreadCount)
    {
        fConnectionAsyncReadHandler.sMyMinThreadCount = sMyMinThreadCount;
    }

    public static int getMaxThreadCount()
    {
        return sMyMaxThreadCount;
    }

    public static void setMaxThreadCount(int sMyMaxThreadCount)
    {
        fConnectionAsyncReadHandler.sMyMaxThreadCount = sMyMaxThreadCount;
        if (myReadPool != null)
        {
            myReadPool.setMaxSize(sMyMaxThreadCount);
        }
    }

    public static fThreadPool getReadPool()
    {
        if (myReadPool == null)
        {
            // Double-checked creation under the lock builds both pools together, so getClosePool
            // can rely on getReadPool to create the close pool.
            synchronized (lock)
            {
                if (myReadPool == null)
                {
                    myReadPool = new fThreadPool("ReadPool", sMyMinThreadCount, sMyMaxThreadCount, 9, false);
                    myClosePool = new fThreadPool("ClosePool",1,4);
                }
            }
        }
        return myReadPool;
    }

    public static fThreadPool getClosePool()
    {
        if (myClosePool == null)
        {
            getReadPool();
        }
        return myClosePool;
    }

    protected final fConnection myConnection;
    private final Closer closer = new Closer();
    protected boolean isQueued = false;
    protected boolean isPaused = false;
    protected boolean isClosed = false;

    private Throwable myException = null;

    public fConnectionAsyncReadHandler(fConnection connection)
    {
        // Makes sure both pools exist, since dataReady and close use the static fields directly
        // without null checks.
        if (myReadPool == null)
        {
            getReadPool();
        }
        myConnection = connection;
    }

    public void setException(Throwable t)
    {
        myException = t;
    }

    public Throwable getException()
    {
        return myException;
    }

    // close will be called if there is unrecoverable error
    @Override
    public void close()
    {
        // Closer.isQueued is never reset, so only the first close call schedules a Closer task for
        // this handler.
        if (closer.isQueued) return;
        isClosed = true;
        closer.isQueued = true;
        myClosePool.addTask(closer);
    }

    /**
     * Registers this handler as the async read listener of the connection's driver
     */
    public void open()
    {
        try
        {
            myConnection.getDriver().registerListener(this);
        }
        catch (Exception e)
        {
            fConstants.logger.debug("IO Exception " + e.getMessage());
            fConstants.logger.debug(e);
        }
    }

    /**
     * Queue this handler on the read pool unless already queued or paused
     */
    @Override
    public synchronized void dataReady()
    {
        if (isQueued || isPaused)
        {
            return;
        }

        // A dead connection still gets the task queued after close; execute then sees isClosed and
        // calls close again, which returns at once.
        if (!myConnection.isAlive() && !isClosed)
        {
            close();
        }

        isQueued = true;
        myReadPool.addTask(this);
    }

    /**
     * Should this task be queued again, i.e. is more data available to read?
     */
    public synchronized boolean reQueue()
    {
        if (isClosed)
        {
            return false;
        }
        // Clearing isQueued while paused lets the dataReady call in unPauseStream queue the task
        // again.
        if (isPaused)
        {
            isQueued = false;
        }

        else
        {
            try
            {
                isQueued = myConnection.eventIn.available() != 0;
            }
            catch (IOException e)
            {
                fConstants.logger.debug("IO Exception " + e.getMessage());
                fConstants.logger.debug(e);
                if (!isClosed)
                {
                    close();
                }
                isQueued = false;
            }
            // With nothing left to read, the driver is asked to resume reading.
            if (!isQueued)
            {
                myConnection.getDriver().resumeReading();
            }
        }
        return isQueued;
    }

    boolean readStream() throws Exception
    {
        int count = 0;
        while (myConnection.eventIn.available() != 0 && count < sMyReadCount && !isPaused)
        {
            fBaseEvent event = myConnection.read();
            if (event != null)
            {
                myConnection.myHandler.readEventHandler(event);
            }
            // Null events from read still count toward the limit.
            count++;
            if (isClosed)
            {
                return false;
            }
        }
        // True when at least one read was made in this pass; the spin lock subclass uses this to
        // extend its spin.
        return count != 0;
    }

    public void execute()
    {
        if (isClosed)
        {
            close();
            return;
        }

        if (isPaused)
        {
            return;
        }

        try
        {
            readStream();
        }
        catch (Throwable e)
        {
            // The cause is stored on the connection before the Closer runs.
            myConnection.setException(e);
            isClosed = true;
            close();
            return;
        }
    }

    /**
     * Pause the read stream until further instruction. 
     */
    public synchronized void pauseStream()
    {
        isPaused = true;
    }

    /**
     * unPause the read stream and dataReady if not already in queue
     */
    public synchronized void unPauseStream()
    {
        isPaused = false;
        dataReady();
    }

    private class Closer implements fTask
    {
        boolean isQueued = false;

        public void execute()
        {

            // Does nothing unless isClosed is set, which the first close call always does before
            // scheduling this task.
            if (isClosed)
            {
                if (getException() != null) 
                {
                    myConnection.setException(getException());
                }
                myConnection.close(false);
                myConnection.myHandler.closeHandler();
            }
        }

        public boolean reQueue()
        {
            return false;
        }
    }
}
