/*
 * Rotates a multicast server's encryption key on a schedule. After start it registers with the
 * thread scheduler at the configured rotate interval. Each run asks the server for a new key only
 * when encryption is enabled, and the isRunning flag keeps repeated start or stop calls from
 * registering twice.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * This task periodically rolls the encryption key of a multicast server
 *
 */
public final class fRollEncryptionKey extends fScheduledTask {
	
	private fMulticastServer myServer;
	private boolean isRunning; 
	
	
   public fRollEncryptionKey(fMulticastServer pServer) {
	  isRunning = false;
	  myServer = pServer;
   }
   
   /** starts the key rotation task
    */
   public synchronized void start() {
	   if(!isRunning) {
		   isRunning = true;
		   fThreadScheduler.getInstance().addTask(this, myServer.getConfig().getRotateEncryptionKeyTime()); 
	   }

   }

   /**
	* stops the key rotation task
	*/
	public synchronized void stop() {
		if(isRunning) {
			fThreadScheduler.getInstance().delTask(this);
			isRunning = false;
		}
	}
	
	@Override
	public long reSchedule() {
		if(isRunning) {
			return myServer.getConfig().getRotateEncryptionKeyTime();
		} 
		// Once stopped, -1 is returned instead of the interval.
		return -1;
		
	}
	
	@Override
	public void execute() {
		// Failures are logged, so a failed rotation does not escape into the scheduler thread.
		try {
			if(myServer.getConfig().getEncryptionLevel() > 0) {	
				myServer.changeEncodingKey();
			}
		} catch (Exception e) {
			fConstants.logger.warn(e);
		}
	}
}
