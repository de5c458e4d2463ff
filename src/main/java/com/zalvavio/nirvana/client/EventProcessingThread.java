/*
 * Runs a session's read loop. For a loop connection it registers a callback handler and never
 * starts the thread; otherwise it starts itself during construction. Each pass waits while the
 * session has no connection and is uninitialised, sleeps while paused, reconnects or stops when
 * the connection is down, and otherwise reads one event and hands it to the session. An Error
 * stops the session, while other throwables clear the connection, release pending requests and let
 * the loop try again. setExit ends the loop after renaming the thread.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nEvent;

class EventProcessingThread extends Thread
{
	private nSession mySession;
	/**
	 * Volatile so that a setExit call from another thread is seen by the loop without locking.
	 */
	private volatile boolean exit = false;
	private volatile boolean isWaiting = false;

	EventProcessingThread(nSession aSession)
	{
		mySession = aSession;
		setThreadNamed("" + mySession.getUniqueClientAllocatedID());
		setDaemon(mySession.isRunLoopDaemon);

		// A loop connection delivers events through the registered handler, so no thread is
		// started, and a registration failure is silently ignored.
		if(mySession.myConnection instanceof fLoopConnection)
		{
			LoopEventCallback ch = new LoopEventCallback(mySession);
			try
			{
				mySession.myConnection.registerHandler(ch);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			start();
		}
	}
	
	private void setThreadNamed(String aName)
	{
		setName("NirvanaReadThread " + aName);
	}

	public boolean isWaiting()
	{
		return isWaiting;
	}

	public void setWaiting(boolean isWaiting)
	{
		this.isWaiting = isWaiting;
	}

	public void run()
	{
		nConstants.logger.info("Event processing thread named \""+getName()+"\" started");
		while (mySession.canRun && !mustExit())
		{
			try
			{

				if (mySession.myConnection == null && mySession.isInitialised == false)
				{
					// Another caller must clear this with setWaiting(false), or call setExit,
					// before the inner loop ends.
					setWaiting(true);
					while (isWaiting() && !mustExit())
					{
						synchronized (this)
						{
							try
							{
								// The timed wait rechecks both flags every second, so a cleared
								// flag is noticed even without a notify.
								wait(1000);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
				}
				else if (mySession.isPaused)
				{
					Thread.sleep(500);
				}
				else if (mySession.myConnection == null || !mySession.myConnection.isAlive())
				{
					// After a security exception the loop stops for good, unless reconnecting
					// after ACL revocation is enabled.
					if (mySession.gotSecurityExc == true && !com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked())
					{
						nConstants.logger.warn("User=" + mySession.myUsername
								+ " not authorised on Realm Server, stopping runloop - "+mySession.getLocalPort()+" => "+mySession.myAttributes);
						mySession.canRun = false;
					}
					else if (mySession.isInitialised == true)
					{
						mySession.doReconnect();
					}
					else
					{
						// The session is not initialised yet, so it polls briefly until a
						// connection appears.
						Thread.sleep(10);
					}
				}
				else
				{
					mySession.processEvent((nEvent) mySession.myConnection.read());
				}
			}
			catch (Error e)
			{
				// An Error ends the session: the connection is cleared and canRun is set false,
				// which ends the loop.
				nConstants.logger.info("Session closing due to following Error: " + e.toString() + " - "+mySession.getLocalPort()+" => "+mySession.myAttributes);
				nConstants.logger.trace(e);
				mySession.clearConnection();
				mySession.canRun = false;
			}
			catch (Throwable t)
			{
				try
				{
					if(nConstants.logger.canLog(fLogLevel.INFO))
					{
						nConstants.logger.info("Connection closing due to following Exception: " + t + " - "+mySession.getLocalPort()+" => "+mySession.myAttributes);
						nConstants.logger.info("Exiting read thread hs(" + mySession.handshakeSent + ") hr(" + mySession.handshakeRecd + ") dr("
								+ com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked() + ") - "+mySession.getLocalPort()+" => "+mySession.myAttributes);
					}
				}
				catch(Exception eeee)
				{
					// Building the detailed message can itself throw, so a shorter message without
					// the port and attributes is the fallback.
					if(nConstants.logger.canLog(fLogLevel.INFO))
					{
						nConstants.logger.info("Connection closing due to following Exception: " + t + " - ");
						nConstants.logger.info("Exiting read thread hs(" + mySession.handshakeSent + ") hr(" + mySession.handshakeRecd + ") dr("
								+ com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked() + ") ");
					}
				}
				nConstants.logger.trace(t);
				// The loop continues afterwards, and if the session is initialised the next pass
				// finds no connection and reconnects.
				mySession.clearConnection();
				mySession.releaseRequests();
			}
		}
		nConstants.logger.info("Event processing thread named \""+getName()+"\" finished");
	}
	
	private boolean mustExit()
	{
		return exit;
	}
	
	void setExit()
	{
		// The guard means repeated calls rename the thread and log only once.
		if (!exit)
		{
			String old = getName(); 
			setThreadNamed((mySession.getUniqueClientAllocatedID()) + " completed");
			nConstants.logger.info("Event processing thread renamed from \"" + old + "\" to " + getName());
			exit = true;
		}
	}

}
