/*
 * Accepts incoming connections, validates and opens each one on a pool of worker tasks, and passes
 * the opened connection to an accept handler. A non-wrapped driver builds three parts in its
 * constructor: a connection monitor that bounds the backlog, a daemon accept thread that loops on
 * performAccept, and a thread pool; a wrapped driver builds none of them. Drivers picked up by
 * workers go into a synchronized active list, which remove, close, state and rectify all share.
 * state and rectify flag and close drivers idle past myInactiveDriverTimeout. start begins the
 * accept thread, and close stops the thread, monitor and pool, then closes every tracked driver.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.LoginException;
import javax.security.sasl.SaslException;

public abstract class fServerDriver implements fVendorDriver, fMonitorable
{
    /**
     * This property can be changed to indicate how long we will wait before cleaning up an inactive
     * nirvana connection.
     */
    public static long myInactiveDriverTimeout = 300000L;
    protected final fAcceptHandler myAcceptHandler;
    /**
     * The list is synchronized per call only, so iteration must hold its lock, as state and
     * rectify do; close iterates a copy instead.
     */
    private final List<fDriver> myActive = Collections.synchronizedList(new ArrayList<fDriver>());
    /**
     * Null for wrapped drivers; its max count is the backlog limit the accept thread enforces.
     */
    protected final fDriverConnectionMonitor myConnectionMonitor;
    private String myName;
    protected boolean isActive;
    protected final fDriverConfig config;
    private final fAcceptThread myAcceptThread;
    private final boolean isWrappedDriver;
    private final fUsage myUsage;

    private final fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier;
    /**
     * Counts connections handed to the accept handler, both by worker tasks and by
     * completeDriverConnection.
     */
    private final AtomicLong myConCount = new AtomicLong(0L);
    /**
     * Incremented once per worker task whose validation, open or handoff threw.
     */
    private long myFailedCount = 0;
    /**
     * Running sum of elapsed ticks from validation through handoff, for accepted connections only.
     */
    private long myAuthTime = 0;

    private final fThreadPool myThreadPool;
    private static final int sThreadPoolMinimumSize = 2;

    /**
     * Maximum pool size; it starts as the configured thread count and is replaced by
     * setCurrentThreadSize.
     */
    private int myNoOfThreads;
    /**
     * Volatile so pool threads see the close and stop logging their late failures.
     */
    private volatile boolean isClosed = false;

    public fServerDriver(fAcceptHandler aAcceptHandler, fDriverConfig aConfig, fConnectionDetails.PROTOCOL_IDENTIFIER aPID, boolean isWrapped)
    {
        config = aConfig;
        myAcceptHandler = aAcceptHandler;
        isActive = true;
        this.myName = config.getName();
        myUsage = new fUsage(this.myName);
        myProtocolIdentifier = aPID;
        isWrappedDriver = isWrapped;

        // Wrapped drivers get no monitor, accept thread or pool, so every method that uses these
        // checks isWrappedDriver or null first.
        if (isWrappedDriver)
        {
            myConnectionMonitor = null;
            myAcceptThread = null;
            myThreadPool = null;
            myNoOfThreads = 0;
        }
        else
        {
            // The backlog from the configuration becomes the monitor's max count, which the accept
            // thread reads on every connection.
            myConnectionMonitor = new fDriverConnectionMonitor(
                "ServerDriver:" + this.config.getName(), aConfig.getBacklog(),
                aConfig.getAuthTimeOut(), 1);
            myAcceptThread = new fAcceptThread(this);

            myNoOfThreads = aConfig.getThreadCount();
            // The pool keeps at least sThreadPoolMinimumSize threads and grows to the configured
            // count.
            myThreadPool = new fThreadPool(this.myName, sThreadPoolMinimumSize, this.myNoOfThreads);
        }
        // Registering makes the global monitor poll state and rectify; close removes it again.
        fMonitor.getInstance().add(this);
    }

    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
    {
        return myProtocolIdentifier;
    }

    public fDriverConfig getConfig()
    {
        return config;
    }

    public void setName(String aName)
    {
        myName = aName;
    }

    /**
     * A worker opens and hands off the driver only when this returns true.
     */
    public abstract boolean validate(fDriver aDriver) throws IOException;

    /**
     * The accept loop skips a null result, and it logs a thrown IOException only while still
     * running.
     */
    public abstract fDriver performAccept() throws IOException;

    public abstract String getName() throws IOException;

    /**
     * Daemon thread that takes one connection per pass, rejects it if the backlog is full, and
     * otherwise queues a worker task for it.
     */
    public final static class fAcceptThread extends fThread
    {
        private boolean running;
        private final fServerDriver myServerDriver;
        /**
         * Connections queued to the pool but not yet started by a worker; incremented after
         * addTask, decremented at the start of execute.
         */
        private final AtomicInteger currentOutstandingConnections = new AtomicInteger(0);
        private final AtomicBoolean threadStarted = new AtomicBoolean(false);

        void decrementOutstandingConnection()
        {
            currentOutstandingConnections.decrementAndGet();
        }

        fAcceptThread(fServerDriver aDriver)
        {
            super();
            running = true;
            myServerDriver = aDriver;
            super.setName(myServerDriver.myName + " Accept Thread");
            setDaemon(true);
        }

        public void begin()
        {
            // The flag is set before starting so stop can tell whether the thread was ever
            // launched.
            threadStarted.getAndSet(true);
            super.start();
        }

        /**
         * Clears running. If the thread was never started, it starts it so run sees running false
         * and exits, then waits up to 100 × 100 ms, about 10 s, for it to die. A thread already
         * started is not waited for and ends after its current performAccept returns.
         */
        public void stop()
        {
            running = false;

            if (!threadStarted.get())
            {
                // This will give the thread a chance to start
                begin();

                // now we should be able to stop the thread
                int i = 0;
                while (isAlive() && i++ < 100)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        public void run()
        {
            while (running)
            {
                try
                {
                    fDriver myDriver = myServerDriver.performAccept();
                    if (myDriver == null)
                    {
                        continue;
                    }

                    try
                    {
                        // The check is strictly greater, so with a max count of 10 the eleventh
                        // queued connection is still accepted and the next one is closed: at most
                        // max + 1 are outstanding.
                        if (currentOutstandingConnections.get() > myServerDriver.myConnectionMonitor
                            .getMaxCount())
                        {
                            fConstants.logger
                                .info("CommsServer: Backlog queue exceeded limit, unable to process incoming connection from "
                                    + myDriver.getId());
                            try
                            {
                                myDriver.close();
                            }
                            catch (fException ex)
                            {
                            }
                            continue;
                        }


                        fDriverMonitorEntry entry = new fDriverMonitorEntry(myDriver);
                        // The entry is registered with the monitor before queueing; the worker
                        // removes it when done, whether it succeeds or fails.
                        myServerDriver.myConnectionMonitor.add(entry);
                        myServerDriver.myThreadPool.addTask(new fWorkerTask(myServerDriver, entry));
                        // The counter is raised only after addTask succeeds, so a rejected task
                        // does not hold a backlog slot.
                        currentOutstandingConnections.incrementAndGet();
                    }
                    catch (IOException e)
                    {
                        fConstants.logger.info(e.getMessage());
                        try
                        {
                            myDriver.close();
                        }
                        catch (fException ex)
                        {
                        }
                    }
                }
                catch (IOException e)
                {
                    // Once running is false, accept failures are dropped instead of logged.
                    if (running)
                    {
                        fConstants.logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * The accept thread stops first so no new tasks are queued while the monitor and pool close.
     * stop() then closes the pool a second time. isClosed is set before the drivers close, so
     * workers failing from here on log no warning.
     */
    public void close() throws IOException
    {
        if (!isWrappedDriver)
        {
            myAcceptThread.stop();
            myConnectionMonitor.close();
            myThreadPool.close();
        }

        stop();
        myUsage.close();
        fMonitor.getInstance().del(this);
        isClosed = true;

        // A copy is iterated so the active list can change while drivers close; each close failure
        // is ignored so the rest still close.
        for (fDriver driver : new ArrayList<>(myActive))
        {
            try
            {
                driver.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public boolean isClosed()
    {
        return isClosed;
    }

    public fUsage getUsage()
    {
        return myUsage;
    }

    public fAcceptHandler getAcceptHandler()
    {
        return myAcceptHandler;
    }

    /**
     * Includes drivers a worker has picked up but is still validating or opening.
     */
    public int getCurrentConnections()
    {
        return myActive.size();
    }

    /**
     * Always 0 here; it does no tracking.
     */
    public long getZeroThreadTime()
    {
        return 0;
    }

    public int getZeroThreadCount()
    {
        return 0;
    }

    public int getThreadIdleCount()
    {
        if (this.myThreadPool != null)
        {
            return this.myThreadPool.getIdleCount();
        }
        return 0;
    }

    public int getCurrentThreadSize()
    {
        if (this.myThreadPool != null)
        {
            return this.myThreadPool.getSize();
        }
        return 0;
    }

    public long getAuthTime()
    {
        return myAuthTime;
    }

    public long getTotalConnections()
    {
        return myConCount.get();
    }

    public long getTotalFailedConnections()
    {
        return myFailedCount;
    }

    /**
     * The new size is stored even when there is no pool to resize.
     */
    public void setCurrentThreadSize(int threadSize)
    {
    	myNoOfThreads = threadSize;
        if (this.myThreadPool != null)
        {
            this.myThreadPool.setMaxSize(threadSize);
        }
    }

    /**
     * Called by workers on failure and by rectify for drivers already closed; removing a driver
     * not in the list does nothing.
     */
    public void remove(fDriver aDriver)
    {
        myActive.remove(aDriver);
    }

    private void addDriverMonitor(fDriver aDriver)
    {
        myActive.add(aDriver);
    }

    /**
     * One-shot task, since reQueue returns false, that carries one accepted connection through
     * validation, opening and handoff.
     */
    private static class fWorkerTask implements fTask
    {
        private final fDriverMonitorEntry aDriver;
        private final fServerDriver myServerDriver;

        fWorkerTask(fServerDriver aDriver, fDriverMonitorEntry anEntry)
        {
            this.aDriver = anEntry;
            this.myServerDriver = aDriver;
        }

        public boolean reQueue()
        {
            return false;
        }

        public void execute()
        {
            // Decrementing first frees a backlog slot as soon as a worker takes the task, before
            // slow validation.
            myServerDriver.myAcceptThread.decrementOutstandingConnection();

            try
            {
                if (aDriver != null)
                {

                    // Tracked before validation so close and the inactivity scan can reach it even
                    // if validation hangs.
                    myServerDriver.addDriverMonitor(aDriver.getDriver());

                    aDriver.getDriver().myServer = myServerDriver;
                    try
                    {
                        long ticks = fTimer.getTicks();
                        // When validation returns false, open and handoff are skipped, but the
                        // monitor entry is still removed below.
                        if (myServerDriver.validate(aDriver.getDriver()))
                        {
                            aDriver.getDriver().open();
                            if (myServerDriver.myAcceptHandler == null)
                            {
                                fConstants.logger
                                    .fatal("CommsServer: No accept handlers have been registered so can not process new connection");

                                aDriver.getDriver().close();
                            }
                            else
                            {
                                // A driver that closed during open, or whose login response is
                                // intercepted, is neither handed off nor counted.
                                if (!aDriver.getDriver().isClosed())
                                {
                                    if (!aDriver.getDriver().getLoginResponse().isIntercepted())
                                    {
                                        myServerDriver.myAcceptHandler.accept(aDriver.getDriver(),
                                            myServerDriver);
                                        myServerDriver.myConCount.incrementAndGet();

                                        // Example: ticks 1000 at the start and 1700 now give l =
                                        // 700. That is over 500, so the debug line is logged if
                                        // enabled, and 700 is added to myAuthTime.
                                        long l = fTimer.getTicks() - ticks;
                                        if (l > 500L && fConstants.logger.isDebugEnabled())
                                        {
                                            if (fConstants.logger.isDebugEnabled())
                                            {
                                                fConstants.logger
                                                    .debug("CommsServer: Authentication took " + l
                                                        + "ms");
                                            }
                                        }

                                        myServerDriver.myAuthTime = myServerDriver.myAuthTime + l;
                                    }
                                }
                            }
                        }
                        myServerDriver.myConnectionMonitor.remove(aDriver);
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            myServerDriver.myFailedCount++;
                            fConstants.logger.error("CommsServer: driver="
                                + aDriver.getDriver().getClass().getSimpleName() + "/"
                                + aDriver.getDriver() + " - " + e);
                            // The stack is logged unless the throwable is an fException caused by
                            // an authentication, SASL or login exception; those get only the
                            // one-line error above.
                            if (!(e instanceof fException) ||
                                !(e.getCause() instanceof fAuthenticationException) &&
                                    !(e.getCause() instanceof SaslException) &&
                                    !(e.getCause() instanceof LoginException))
                            {
                                fConstants.logger.error(e);
                            }
                            try
                            {
                                aDriver.getDriver().close();
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                        finally
                        {
                            // Cleanup runs even if logging or close throws, so a failed driver
                            // never stays tracked.
                            myServerDriver.remove(aDriver.getDriver());
                            myServerDriver.myConnectionMonitor.remove(aDriver);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Failures after close are expected as parts shut down, so they are logged only
                // while open.
                if (!myServerDriver.isClosed)
                {
                    fConstants.logger.warn(e);
                }
            }
        }
    }

	/**
	 * Runs the same open and handoff as a worker, but without validate, without the active list,
	 * timing or closed check, and lets exceptions reach the caller.
	 */
	public void completeDriverConnection(fDriver driver) throws Exception
	{
		driver.open();
		if (myAcceptHandler == null)
		{
			fConstants.logger
					.fatal("CommsServer: No accept handlers have been registered so can not process new connection");
			driver.close();
		}
		else if (!driver.getLoginResponse()
				.isIntercepted())
		{
			myAcceptHandler.accept(driver, this);
			myConCount.incrementAndGet();
		}
	}

	/**
	 * Must be called before any connection is accepted; the constructor does not start the thread.
	 */
	protected void start()
    {
        myAcceptThread.begin();
    }

    /**
     * Marks the driver inactive and closes the pool; close also calls it, for wrapped drivers too.
     */
    protected void stop()
    {
        isActive = false;
        if (myThreadPool != null)
        {
            myThreadPool.close();
        }
    }

    @Override
    public fMonitorState state()
    {
        // A closed driver removes itself from the monitor and reports OK so it is not rectified.
        if (isClosed)
        {
            fMonitor.getInstance().del(this);
            return fMonitorState.OK;
        }
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Monitor>Scanning " + myName + " for inactive drivers");
        }
        // Cutoff example: ticks 1,000,000 and a timeout of 300,000 give 700,000. A driver whose
        // last read or last write is older than that is inactive, so one that only reads counts as
        // idle. The scan returns FAIL on the first match.
        long ticks = fTimer.getTicks() - myInactiveDriverTimeout;
        synchronized (myActive)
        {
            for (fDriver driver : myActive)
            {
                if (driver.isClosed() || driver.getLastRead() < ticks
                    || driver.getLastWrite() < ticks)
                {
                    return fMonitorState.FAIL;
                }
            }
        }
        return fMonitorState.OK;
    }

    @Override
    public void rectify()
    {
        // The cutoff is recomputed here, so a driver that became active since state ran is
        // skipped.
        long ticks = fTimer.getTicks() - myInactiveDriverTimeout;
        Collection<fDriver> purge = new ArrayList<fDriver>();
        // Matches are collected under the list lock, but closed afterwards outside it, so a
        // driver's close never runs while the lock is held.
        synchronized (myActive)
        {
            for (fDriver driver : myActive)
            {
                if (driver.isClosed() || driver.getLastRead() < ticks
                    || driver.getLastWrite() < ticks)
                {
                    purge.add(driver);
                }
            }
        }
        int count = purge.size();
        fConstants.logger.log("Monitor>Detected " + count + " inactive drivers bound to " + myName
            + ",  timeout(ms) " + myInactiveDriverTimeout);
        for (fDriver driver : purge)
        {
            // Closed drivers are just untracked. Open ones are closed, and they leave the list
            // here only if close throws.
            if (driver.isClosed())
            {
                remove(driver);
            }
            else
            {
                try
                {
                    long now = fTimer.getTicks();
                    fConstants.logger.log("Monitor>Inactive driver on adapter " + myName
                        + ", will be closed: " + driver.getId() + " " + driver.getSubject()
                        + " time(ms) elapsed since last Read: " + (now - driver.getLastRead())
                        + " Write: " + (now - driver.getLastWrite()));
                    driver.close();
                }
                catch (Exception ex)
                {
                    remove(driver);
                }
            }
        }
    }

    /**
     * Null for wrapped drivers.
     */
    public fThreadPool getInterfaceThreadPool()
    {
        return myThreadPool;
    }
}
