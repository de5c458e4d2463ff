/*
 * Runs the reader loop of one client connection on its own thread, which the constructor creates
 * and starts unless the manager is a loop connection. Each pass reads one event when the
 * connection is alive, reconnects when it is initialised and not closing, and otherwise sleeps 100
 * ms. An Error closes the connection as a failed initialise and ends the loop. setExit renames the
 * thread, raises the volatile flag and interrupts the thread so that a sleeping loop wakes and
 * sees the flag.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.utils.fSystemConfiguration;

class EventProcessingThread implements Runnable {

	private final Thread myThread;
	private final ClientConnectionManagerImpl myConnectionManager;
	/**
	 * Volatile so that a flag set by another thread through setExit is seen by the loop on its
	 * next check.
	 */
	private volatile boolean exit = false;

	EventProcessingThread(ClientConnectionManagerImpl aConnectionManager, boolean aDaemon) {
		this.myConnectionManager = aConnectionManager;
		if (!this.myConnectionManager.isLoopConnection()) {
			myThread = new Thread(this);
			setThreadNamed(" Active");
			
			// When this system property is set it overrides aDaemon, and any value other than
			// "true" (in any case) gives a non-daemon thread.
			String daemon = fSystemConfiguration.getProperty("com.zallador.um.client.connection.reader.daemon");
			if (daemon != null) myThread.setDaemon(daemon.equalsIgnoreCase("true"));
			else myThread.setDaemon(aDaemon);
			myThread.start();
		}
		else myThread = null;
	}
	
	private void setThreadNamed(String aState) {
		myThread.setName("UM-Connection-Reader:"+myConnectionManager.getUniqueClientAllocatedID()+aState);
	}

	public void run() {
		Constants.logger.info("Event processing thread named \""+myThread.getName()+"\" started");
		
		while (!mustExit()) {
			try {
				if (myConnectionManager.isAlive()) {
					myConnectionManager.processEventFromConnection();
				}
				else if (myConnectionManager.isInitialised() && !myConnectionManager.isClosing()) {
					myConnectionManager.doReconnect();
				}
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			} catch (Error e) {
				// This is a very bad place to be so we try to close the
				// connection as best as possible.
				Constants.logger.error("Session closing due to following Error: "+e + " - " + myConnectionManager.getLocalPort() + " => " + myConnectionManager.getAttributes().toString());
				Constants.logger.error(e);
				myConnectionManager.closeFailedInitialise();
				break;
			}
		}
		Constants.logger.info("Event processing thread named \""+myThread.getName()+"\" finished");
	}
	
	private boolean mustExit() { return exit; }

	void setExit() {
		// The guard makes repeated calls rename, log and interrupt only once.
		if (!exit) {
			String currentName = myThread.getName();
			setThreadNamed(" Completed");
			Constants.logger.info("Event processing thread renamed from \""+currentName
					+"\" to "+myThread.getName());
			exit = true;
			// Interrupting wakes the 100 ms sleep, whose InterruptedException is ignored, so the
			// loop reaches its exit check at once.
			myThread.interrupt();
		}
	}
	
	boolean isCurrentThread(Thread t) {
		return this.myThread==t;
	}
}
