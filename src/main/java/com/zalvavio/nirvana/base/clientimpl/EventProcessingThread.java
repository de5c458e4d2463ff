/*
 * Runs the reader loop for one connection manager on its own thread, which the constructor starts
 * unless the connection is a loop connection; in that case no thread exists. Each pass sleeps
 * while the manager is paused, reads one event while it is alive, reconnects when it is dead but
 * initialised, and otherwise waits briefly. setExit stops the loop by setting the flag and
 * interrupting the thread. An Error ends the loop after the manager is told to close.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nConstants;

/**
 * Runnable class that takes data from the incoming Queue
 * and calls necessary nChannel callback classes
 */
class EventProcessingThread implements Runnable
{
	private final nConnectionManager myConnectionManager;
	private final Thread myThread;
	/**
	 * Volatile, so the loop sees a value written by setExit from another thread.
	 */
	private volatile boolean exit = false;

	EventProcessingThread(nConnectionManager connectionManager, boolean isDaemonThread)
	{
		myConnectionManager = connectionManager;
		if (!myConnectionManager.isLoopConnection())
		{
			myThread = new Thread(this);
			setThreadNamed(" Active");
			myThread.setDaemon(isDaemonThread);
			myThread.start();
		}
		else
		{
			myThread = null;
		}
	}
	
	private void setThreadNamed(String suffix)
	{
		myThread.setName("UM-Connection-Reader:" +myConnectionManager.getUniqueClientAllocatedID() + suffix);
	}
	
	@Override
	public void run()
	{
		nConstants.logger.info("Event processing thread named \"" + myThread.getName() + "\" started");
		while (!mustExit())
		{
			try
			{
				if( myConnectionManager.isPaused() )
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e) {}
					// Going back to the loop test lets a set exit flag stop the thread; the
					// interrupt from setExit cuts this sleep short.
					continue;
				}
				if( myConnectionManager.isAlive() )
				{
					myConnectionManager.processEventFromConnection();
				}
				else
				{
					if( myConnectionManager.isInitialised() )
					{
						myConnectionManager.doReconnect();
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e) {}
					}
				}
			}
			catch (Error err)
			{
				nConstants.logger.info("Session closing due to following Error: " + err.toString() + " - " + myConnectionManager.getLocalPort() + " => " + myConnectionManager.getAttributes());
				nConstants.logger.trace(err);
				myConnectionManager.closeFailedInitialise();
				break;
			}
		}
		nConstants.logger.info("Event processing thread named \"" + myThread.getName() + "\" finished");
	}
	
	private boolean mustExit()
	{
		return exit;
	}

	void setExit()
	{
		// Only the first call renames and interrupts the thread; later calls do nothing.
		if (!exit)
		{
			String originalName = myThread.getName();
			setThreadNamed(" Completed");
			
			nConstants.logger.info("Event processing thread renamed from \"" + originalName + "\" to " + myThread.getName() );
			exit = true;
			
			myThread.interrupt();
		}
	}
	
	boolean isCurrentThread(Thread t)
	{
		return myThread == t;
	}
}
