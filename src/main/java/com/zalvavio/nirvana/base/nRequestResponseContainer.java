package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Container for a request event and its correlating response. The calling thread will be blocked until the 
 * correlating response has been received for the request or the timeout has been reached. If event should time out then 
 * the response will be null.
 * 
 * If callback functionality is used, the waiting thread will not be notified
 * 
 *
 */
public class nRequestResponseContainer {


	private final nSynchronous myReq;
	private final Thread myThread;
	private final CountDownLatch countDownLatch;
	private final long waitLength;
	private final boolean waitForResponse;
	private final int requestIdentifier;
	private final long startTime;
	
	private nEvent myResponse;
	private boolean isComplete = false;
	private boolean clear = false;
	private boolean wasPaused = false;
	private long executionTime;

	/**
	 * 
	 * @param synchEvt The request event
	 * @param timeout The timeout for the request, -1 to never time out
	 */
	public nRequestResponseContainer(nSynchronous synchEvt, long timeout){
		this.myReq = synchEvt;
		this.requestIdentifier = synchEvt.getRequestId();
		this.myThread = Thread.currentThread();
		
		// Callback requests never block: with no latch, waitForComplete returns false at once.
		if ( synchEvt instanceof nSynchronousCallbackWrapper){
			 this.waitForResponse = false;
			 this.waitLength = -1;
			 this.startTime = -1;
			 this.countDownLatch = null;
		}else{
			this.waitForResponse = true;
			// Any timeout of -1 or below becomes Long.MAX_VALUE.
			if ( timeout <= -1){
				timeout = Long.MAX_VALUE;
			}
			this.waitLength = timeout;
			this.startTime = fTimer.getTicks();
			this.countDownLatch = new CountDownLatch(1);
		}
	}
	
	/**
	 * Clear this container and unblock the waiting thread
	 */
	public void clear(){
		// The flags are set and the latch released under the lock. The callback then runs outside
		// it. clear, setResponse and paused each invoke the callback, so it can run more than
		// once.
		synchronized(this){
			this.isComplete = true;
			this.clear = true;
			if ( this.countDownLatch != null){
				this.countDownLatch.countDown();
			}
		}
		executeCallback();
	}
	
	/**
	 * Set the response event for this container and unblock the waiting thread
	 * @param resp The response event
	 */
	public void setResponse( nEvent resp){
		synchronized(this){
			this.isComplete = true;
			this.myResponse = resp;
			if ( this.countDownLatch != null){
				this.countDownLatch.countDown();
			}
		}
		executeCallback();
	}
	
	/**
	 * Mark this container as being paused (this can be used to deactivate a waiting thread)
	 */
	public void paused(){
		synchronized(this){
			this.wasPaused = true;
			this.isComplete = true;
			this.clear = true;
			if ( this.countDownLatch != null){
				this.countDownLatch.countDown();
			}
		}
		executeCallback();
	}
	
	/**
	 * Block this thread until the waitlength / this container has been cleared, paused or a response has been received
	 * @return true once the wait has ended, false if this container uses a callback and does not wait
	 */
	public boolean waitForComplete(){
		if (!this.waitForResponse) {
			return false;
		}

		// Absolute deadline in ticks: a start of 1000 and a wait of 500 give 1500. An interrupt
		// before the deadline starts another full wait.
		long alarm = this.waitLength + this.startTime;

		while (true) {
			try {
				this.countDownLatch.await(this.waitLength, TimeUnit.MILLISECONDS);
				break;
			} catch (InterruptedException ignore) {
				if (alarm > fTimer.getTicks()) {
					continue;
				} 
				break;
			}
		}
		// Also measured when the wait timed out. A null response is what tells a timeout apart.
		this.executionTime = fTimer.getTicks() - this.startTime;
		return true;
	}
	/**
	 * Return the response time in milliseconds
	 * @return Execution time in milliseconds
	 */
	public long responseTime(){
		return this.executionTime;
	}
	
	/**
	 * Execute the event callback if one exists
	 */
	private void executeCallback(){
		if ( this.myReq.getCallback() != null){
			this.myReq.getCallback().response(this.myReq, this.myResponse);
		}
	}
	
	/**
	 * Get the event which initiated this request
	 * @return the request event
	 */
	public nSynchronous getRequest(){
		return this.myReq;
	}
	
	/**
	 * Get the response (could be null)
	 * @return the response event
	 */
	public nEvent getResponse(){
		return this.myResponse;
	}
	
	/**
	 * Check if this container is marked as complete
	 * @return true if complete false otherwise
	 */
	public boolean isComplete(){
		return this.isComplete;
	}
	
	/**
	 * Check if this containter was paused
	 * @return true if paused, false otherwise
	 */
	public boolean wasPaused(){
		return this.wasPaused;
	}
	
	/**
	 * Get the request identifier
	 * @return the request identifier
	 */
	public int getRequestIdentifier(){
		return this.requestIdentifier;
	}
	
	/**
	 * Check if this containter was cleared
	 * @return true if cleared, false otherwise
	 */
	public boolean isClear(){
		return this.clear;
	}
	
	/**
	 * Return the thread associated with this request
	 * @return the thread object
	 */
	public Thread getThread(){
		return this.myThread;
	}
}
