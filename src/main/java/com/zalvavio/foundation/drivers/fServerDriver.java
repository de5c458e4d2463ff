/*
 * Accepts server connections on a dedicated daemon thread and passes each new driver to a thread
 * pool. A worker opens the driver and identifies its stream type: messaging streams are
 * authenticated and given to the accept handler, HTTP is handed off, and anything else is closed.
 * Drivers being handed over are held in a connection monitor that bounds the backlog, while live
 * drivers are kept in a synchronized list. Registration with fMonitor lets state() and rectify()
 * close idle drivers. Wrapped drivers get no accept thread, monitor or pool, so start() and
 * scheduleDriverAccept() need a non-wrapped instance.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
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
import java.util.concurrent.atomic.LongAdder;

public abstract class fServerDriver implements fVendorDriver, fMonitorable
{
	/**
	 * Idle limit in milliseconds, as the rectify log reports it. It is public, static and mutable,
	 * so one value applies to every server driver at the next monitor scan.
	 */
	public static long myInactiveDriverTimeout = 300000; // 5 Minutes

	private static final int sThreadPoolMinimumSize = 2;
	protected final fAcceptHandler myAcceptHandler;
	protected final fDriverConnectionMonitor myConnectionMonitor;
	protected final fDriverConfig config;
	private final boolean isWrappedDriver;
	protected boolean isActive;

	private final fUsage myUsage;
	/**
	 * Workers add to this list, drivers remove themselves from it, and the monitor scans it. Any
	 * iteration must hold the list's own lock, as state() and rectify() do, or work on a copy, as
	 * close() does.
	 */
	private final List<fDriver> myActive = Collections.synchronizedList(new ArrayList<fDriver>());

	private final fAcceptThread myAcceptThread;
	private final fThreadPool myThreadPool;

	private final fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier;
	private final String myName;

	/**
	 * LongAdder lets many pool threads count without contention; getters return sum(), which is
	 * not an atomic snapshot under concurrent updates.
	 */
	final LongAdder myConCount = new LongAdder();
	final LongAdder myAuthTime = new LongAdder();
	final LongAdder myFailedCount = new LongAdder();
	private int myNoOfThreads;

	/**
	 * Volatile because close() writes it and the monitor thread reads it in state().
	 */
	private volatile boolean isClosed = false;
	private ConnectionHandOff myConnectionHandOff;

	public fServerDriver(String interfaceName, fAcceptHandler acceptHandler, fDriverConfig aConfig,
			fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, boolean wrappedDriver)
	{
		config = aConfig;

		if (acceptHandler == null)
		{
			throw new IllegalArgumentException("fAcceptHandler must not be null");
		}

		myAcceptHandler = acceptHandler;

		isActive = true;
		myName = interfaceName;
		myUsage = new fUsage(myName);
		myProtocolIdentifier = protocolIdentifier;
		this.isWrappedDriver = wrappedDriver;
		if (wrappedDriver)
		{
			myConnectionMonitor = null;
			myAcceptThread = null;
			myThreadPool = null;
			myNoOfThreads = 0;
		}

		else
		{

			// The monitor's getMaxCount() is the backlog ceiling the accept thread checks before
			// queueing a connection.
			myConnectionMonitor = new fDriverConnectionMonitor("ServerDriver:" + config.getName(), config.getBacklog(),
					config.getAuthTimeOut(), 1);

			myAcceptThread = new fAcceptThread(this);
			myNoOfThreads = config.getThreadCount();
			myThreadPool = new fThreadPool(myName, sThreadPoolMinimumSize, myNoOfThreads);

		}
		
		// Registering here means state() can be called before a subclass finishes construction.
		fMonitor.getInstance().add(this);
	}

	/**
	 * Accepts the next incoming connection, or returns null if there is none.
	 *
	 * @throws IOException
	 */
	public abstract fDriver performAccept() throws IOException;

	public abstract String getName() throws IOException;

	@Override
	public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
	{
		return myProtocolIdentifier;
	}

	public fDriverConfig getConfig()
	{
		return config;
	}

	public void setConnectionHandover(ConnectionHandOff connectionHandOff)
	{
		myConnectionHandOff = connectionHandOff;
	}

	public void close() throws IOException
	{
		// The accept thread stops first, so no new drivers are queued while the pool and existing
		// drivers shut down.
		if (!isWrappedDriver)
		{
			myAcceptThread.stop();
			myConnectionMonitor.close();
		}

		stop();
		myUsage.close();
		fMonitor.getInstance().del(this);
		isClosed = true;
		
		// A driver's close() can call back into remove(), as fSSLSocketDriver does, so iterating a
		// copy avoids changing the list being walked. Errors are swallowed so one failing driver
		// does not leave the rest open.
		ArrayList<fDriver> drivers = new ArrayList<>(myActive);
		for (fDriver driver : drivers)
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

	@Override
	public fUsage getUsage()
	{
		return myUsage;
	}

	public fAcceptHandler getAcceptHandler()
	{
		return myAcceptHandler;
	}

	public int getCurrentConnections()
	{
		return myActive.size();
	}

	public long getZeroThreadTime()
	{
		return 0L;
	}

	public int getZeroThreadCount()
	{
		return 0;
	}

	public int getThreadIdleCount()
	{
		if (myThreadPool != null)
			return myThreadPool.getIdleCount();
		return 0;
	}

	public int getCurrentThreadSize()
	{
		if (myThreadPool != null)
			return myThreadPool.getSize();
		return 0;
	}
	
	public long getAuthTime()
	{
		return myAuthTime.sum();
	}
	
	public long getTotalConnections()
	{
		return myConCount.sum();
	}
		
	public long getTotalFailedConnections()
	{
		return myFailedCount.sum();
	}

	/**
	 * For a wrapped driver only the recorded count changes, since there is no pool to resize.
	 */
	public void setCurrentThreadSize(int theValue)
	{
		myNoOfThreads = theValue;
		if (myThreadPool != null)
		{
			myThreadPool.setMaxSize(theValue);
		}
	}

	@Override
	public void remove(fDriver driver)
	{
		myActive.remove(driver);
	}

	private void addDriverMonitor(fDriver driver)
	{
		myActive.add(driver);
	}

	protected void start()
	{
		myAcceptThread.begin();
	}

	protected void stop()
	{
		isActive = false;
		if (myThreadPool != null)
		{
			myThreadPool.close();
		}
	}

	/**
	 * Return true if policy server is enabled on this interface, false
	 * otherwise, override in subclasses as necessary
	 *
	 */
	protected boolean isEnablePolicyServer()
	{
		return false;
	}

	/**
	 * The accept thread increments the outstanding count only after this returns, so a rejected
	 * addTask leaves the count unchanged.
	 */
	protected void scheduleDriverAccept(fDriver driver, fDriverMonitorEntry aDriver)
	{
		myThreadPool.addTask(new fWorkerTask(this, aDriver));
	}

	public static final class fAcceptThread extends fThread
	{
		private final fServerDriver myServerDriver;
		private final AtomicInteger currentOutStandingConnections = new AtomicInteger(0);
		private volatile boolean running = true;

		private final AtomicBoolean threadStarted = new AtomicBoolean(false);

		fAcceptThread(fServerDriver aServerDriver)
		{
			myServerDriver = aServerDriver;
			super.setName(myServerDriver.myName + " Accept Thread");
			setDaemon(true);
		}

		/**
		 * Called when a pool thread picks the task up, so the count covers connections queued but
		 * not yet started.
		 */
		void decrementOutstandingConnection()
		{
			currentOutStandingConnections.decrementAndGet();
		}

		public void begin()
		{
			// The flag is set before the thread starts so stop() can tell whether run() was ever
			// entered.
			threadStarted.getAndSet(true);
			super.start();
		}

		/**
		 * If the thread was started, this only clears the flag, and run() exits after the current
		 * performAccept() returns. If it never started, it is started so run() sees the cleared
		 * flag and ends, and the caller waits up to 100 polls of 100 ms, about ten seconds.
		 */
		public void stop()
		{
			running = false;
			if (!threadStarted.get())
			{
				begin();

				int i = 0;
				while (isAlive() && i++ < 100)
				{
					try
					{
						sleep(100);
					}

					catch (InterruptedException ignored)
					{
					}
				}

			}
		}

		@Override
		public void run()
		{
			fDriver aDriver;
			while (running)
			{
				try
				{
					aDriver = myServerDriver.performAccept();
					if (aDriver == null)
					{
						// performAccept() returns null when nothing was accepted, so the loop
						// retries and rechecks the running flag.
						continue;
					}
				
					try
					{
						// The check runs before the increment, so with a maximum of 100, a 101st
						// connection is still queued at 100 outstanding, and the next one is
						// refused once the count reaches 101.
						if (currentOutStandingConnections.get() > myServerDriver.myConnectionMonitor.getMaxCount())
						{
							fConstants.logger.info(
									"CommsServer: Backlog queue exceeded limit, unable to process incoming connection from "
											+ aDriver.getId());
							aDriver.abortAllIO();
							aDriver.close();
							continue;
						}

						// Set before scheduling so the driver's own remove() reaches this server's
						// active list.
						aDriver.myServer = myServerDriver;
						
						fDriverMonitorEntry entry = new fDriverMonitorEntry(aDriver);
						myServerDriver.myConnectionMonitor.add(entry);
						myServerDriver.scheduleDriverAccept(aDriver, entry);
						currentOutStandingConnections.incrementAndGet();
					}
					
					catch (IOException e)
					{
						fConstants.logger.info(e.getMessage());
						aDriver.abortAllIO();
						aDriver.close();
					}
				}
				
				catch (IOException e)
				{
					// Once stopping has cleared the flag, an accept failure is expected and is not
					// logged as an error.
					if (running)
					{
						fConstants.logger.error(e);
					}
				}
			}
		}
	}

	private static class fWorkerTask implements fTask
	{
		private final fDriverMonitorEntry aDriver;
		private final fServerDriver myServerDriver;

		fWorkerTask(fServerDriver serverDriver, fDriverMonitorEntry driver)
		{
			aDriver = driver;
			myServerDriver = serverDriver;
		}

		@Override
		public boolean reQueue()
		{
			return false;
		}

		@Override
		public void execute()
		{
			// Decrementing first frees a backlog slot as soon as a pool thread takes over, however
			// long authentication then takes.
			myServerDriver.myAcceptThread.decrementOutstandingConnection();
			myServerDriver.addDriverMonitor(aDriver.getDriver());
			myServerDriver.myConCount.increment();
			try
			{
				try
				{
					aDriver.getDriver().open();
					// If opening or identification throws, the error is only traced, and the
					// switch acts on whatever stream type the driver already reports.
					StreamType streamType = RawStreamIdentifier.identify(aDriver.getDriver(), true,
							myServerDriver.isEnablePolicyServer());
					aDriver.getDriver().setStreamType(streamType);
				}
				
				catch (IOException e)
				{
					if (fConstants.logger.isTraceEnabled())
					{
						fConstants.logger.log(
								"Attempted opening and identifying stream however an exception was raised", e);
					}

				}
				switch (aDriver.getDriver().getStreamType())
				{

				case UNIVERSAL_MESSAGING:
				case NIRVANA:
					try
					{
						aDriver.getDriver().authenticate();
						myServerDriver.myAcceptHandler.accept(aDriver.getDriver(), myServerDriver);

					}
					
					catch (Throwable e)
					{
						// Any Throwable, including Errors, closes the driver and counts a failure.
						// The logged duration runs from creation of the monitor entry.
						close();
						myServerDriver.myFailedCount.increment();
						if( fConstants.logger.isWarningEnabled())
						{
							fConstants.logger.warn("CommsServer: driver="+aDriver.getDriver().getClass().getSimpleName()+
									"/"+aDriver.getDriver()+
									" - has failed after " + (fTimer.getTicks() - aDriver.getTime())
									+ "ms with exception " + e);
						}
						if(fConstants.logger.canLog(fLogLevel.TRACE))
						{
							fConstants.logger.trace(e);
						}
					}
					break;

				case HTTP:
					// Without a hand-off target, HTTP connections are closed and counted as
					// failures.
					if (myServerDriver.myConnectionHandOff != null)
					{
						myServerDriver.myConnectionHandOff.handOff(aDriver);
					}

					else
					{
						fConstants.logger.warn("CommsServer: HTTP connection detected from " + aDriver.getDriver().getId() + " however we do not have a HTTP stack enabled");
						close();
						myServerDriver.myFailedCount.increment();
					}
					break;

				// Intercepted streams are left untouched here; the finally still removes their
				// monitor entry.
				case INTERCEPTED:
					break;

				default:
					if( fConstants.logger.isWarningEnabled())
					{
						fConstants.logger.warn("CommsServer: Unsupported or unknown protocol from socket " + aDriver.getDriver().getId() + " closing");
					}
					myServerDriver.myFailedCount.increment();
					close();

				}
			}
			
			finally
			{
				// HTTP is skipped so its monitor entry stays for the hand-off target to remove,
				// which also stops the authentication clock there.
				if (aDriver.getDriver().getStreamType() != StreamType.HTTP)
				{
					myServerDriver.removeConnectionMonitorAndAddAuthTime(aDriver);
				}
			}
		}

				
		private void close()
		{
			try
			{
				aDriver.getDriver().close();
			}

			catch (IOException ignored)
			{
			}
		}
	}

	public void removeConnectionMonitorAndAddAuthTime(fDriverMonitorEntry aEntry)
	{
		// Adding time only when remove succeeds means a second call for the same entry adds
		// nothing. For example, an entry created at tick 1000 and removed at 1700 adds 700 and
		// logs at debug, since it is over 500.
		if (myConnectionMonitor.remove(aEntry))
		{
			long elapsed = fTimer.getTicks() - aEntry.getTime();
			if (elapsed > 500 && fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("CommsServer: Authentication took " + elapsed + "ms");
			}

			myAuthTime.add(elapsed);
		}
	}

	@Override
	public fMonitorState state()
	{
		// A closed server takes itself out of the monitor and reports OK so it is not rectified
		// again.
		if(isClosed)
		{
			fMonitor.getInstance().del(this);
			return fMonitorState.OK;
		}
		
		if( fConstants.logger.isDebugEnabled() )
		{
			fConstants.logger.debug("Monitor>Scanning "+myName+" for inactive drivers");
		}
		
		// With a timeout of 300000 and ticks at 1000000, the cutoff is 700000. A driver whose last
		// write was at 650000 makes the scan return FAIL, even if it read recently.
		long timeoutTime = fTimer.getTicks() - myInactiveDriverTimeout; 
		
		synchronized(myActive)
		{
			for (fDriver driver : myActive)
			{
				
				if (driver.isClosed()|| driver.getLastRead() < timeoutTime || driver.getLastWrite() < timeoutTime) 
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
		long timeoutTime = fTimer.getTicks() - myInactiveDriverTimeout; 
		
		long ticks;
		
		Collection<fDriver> drivers = new ArrayList<fDriver>();
		
		// Candidates are collected under the list lock and closed afterwards, so slow socket
		// closes do not block the list. close() can also call remove(), which would otherwise
		// change the list during iteration.
		synchronized(myActive)
		{
			for (fDriver driver : myActive)
			{
				if (driver.isClosed()|| driver.getLastRead() < timeoutTime || driver.getLastWrite() < timeoutTime) 
				{
					drivers.add(driver);
				}
			}
		}
		
		int size = drivers.size();
		
		fConstants.logger.log("Monitor>Detected " + size + " inactive drivers bound to "+myName+
				", "+" timeout(ms) "+myInactiveDriverTimeout);
		
		for(fDriver driver:drivers)
		{
			// Closed drivers only need removing from the list. If closing an idle one throws, it
			// is removed directly so later scans skip it.
			if( driver.isClosed() )
			{
    			remove(driver);
			}
			else
			{
	            try
	            {
	            	ticks = fTimer.getTicks();
	            	fConstants.logger.log("Monitor>Inactive driver on adapter "+
	            	myName+", will be closed: "+driver.getId()+" "+driver.getSubject()+
	            	" time(ms) elapsed since last Read: "+(ticks - driver.getLastRead())+" Write: "+(ticks - driver.getLastWrite()));
	            	driver.close();
	            } catch (Exception e)
	            {
        			remove(driver);
	            }
			}
		}
    }

	/**
	 * Returns null for a wrapped driver.
	 */
	public fThreadPool getInterfaceThreadPool()
	{
		return myThreadPool;
	}
}
