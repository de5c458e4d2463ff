/*
 * A daemon thread that runs registered write handlers each time it is signalled. put and remove
 * keep handlers in a slot array that doubles when full and keep a live count in size. signal
 * raises a pending count, and run consumes one per pass. Each pass queues every active handler
 * whose canRun is true and runs them in order. It then parks 1 ms, unless the pass took longer
 * than 1.2 ms, in which case it bumps the overrun counter instead. The thread starts in its
 * constructor and leaves its loop at the top of a pass once closeWhenEmpty was called and size is
 * zero.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

/**
 *         Internal Class
 */
public class fWriteHandlerFlusher extends fThread
{
	/**
	 * One million nanoseconds, i.e. the 1 ms park between passes.
	 */
	private static long ms = 1000 * 1000;
	/**
	 * Starts with 1024 slots; the slot index put returns is the hint later passed to remove.
	 */
	private fConnectionFlushWriteHandler[] myConnections = new fConnectionFlushWriteHandler[1024];
	private boolean close = false;
	private int size = 0; 
	private long myRunTotals;
	private long myExceededTime;
	
	private long mySignalCount = 0;

	/**
	 * Create a WriteHandlerFlusher
	 * 
	 * @param instance
	 *            the index used in the thread name
	 */
	public fWriteHandlerFlusher(int instance) {
		
		setName("Flusher:"+instance);
		setDaemon(true);
		start();
	}

	public synchronized int put(fConnectionFlushWriteHandler s) {
		// size counts handlers and is raised before the search, and each put fills the first empty
		// slot.
		size++;
		for (int i = 0; i < myConnections.length; i++) {
			if (myConnections[i] == null) {
				myConnections[i] = s;
				return i;
			}
		}
		// When no slot is free the array doubles, and the first new slot is the old length; for
		// example 1024 grows to 2048 and put returns 1024.
		int index = myConnections.length;
		myConnections = expand(myConnections);
		for (int i = index; i < myConnections.length; i++) {
			if (myConnections[i] == null) {
				myConnections[i] = s;
				return i;
			}
		}
		return 0;
	}

	private static fConnectionFlushWriteHandler[] expand(
			fConnectionFlushWriteHandler[] objToCopy) {
		fConnectionFlushWriteHandler[] bigger = new fConnectionFlushWriteHandler[objToCopy.length * 2];
		System.arraycopy(objToCopy, 0, bigger, 0, objToCopy.length);
		return bigger;
	}

	public synchronized void remove(int index, fConnectionFlushWriteHandler s) {
		fConnectionFlushWriteHandler tmp = myConnections[index];
		// Fast path when the handler is still in the slot the caller remembered.
		if (tmp != null && tmp == s) {
			myConnections[index] = null;
			size--;
		} else {// Need to find
			// An empty slot at the given index ends the call with no scan.
			if (tmp == null){
				return;
			}
			// Clears every slot holding s, lowering size once per slot cleared.
			for (int i = 0; i < myConnections.length; i++) {
				if (myConnections[i] == s) {
					myConnections[i] = null;
					size--;
				}
			}
		}
	}
	
	/*
	 * Triggers the flusher to process connections
	 */
	public void signal(){
		synchronized (this) {
			// A count rather than a flag, so each signal that arrives during a pass earns one more
			// pass.
			mySignalCount++;
			notify();			
		}
	}
	
	/*
	 * @return the total tasks this flusher has processed
	 */
	public long getRunTotals(){
		return myRunTotals;
	}
	
	/*
	 * @return the total number of times this flusher has exceeded it polling time
	 */
	public long getExceededTime(){
		// Read-and-reset: each call returns the overruns since the previous call.
		long tmp = myExceededTime;
		myExceededTime = 0;
		return tmp;
	}

	public synchronized int size() {
		return size;
	}

	@Override
	public void run() {		

		fCircularQueue queue = new fCircularQueue(1024, false, true);
		
		while (!close || size != 0) {
			
			//Wait for signal
			synchronized (this){				
				// wait(1000) wakes at least once a second but goes back to waiting while no signal
				// is pending.
				while(mySignalCount == 0){
					try {
						wait(1000);
					} catch (InterruptedException e) {				
					}
				}
				
				mySignalCount--;
			}
						
			try {
				long st = System.nanoTime();			
				
				for (int i = 0; i < myConnections.length; i++) {
					fConnectionFlushWriteHandler con = myConnections[i];
					if (con != null && con.active()) {
						// An active handler that cannot run yet adds a pending signal, so the loop
						// returns for it on a later pass.
						if (con.canRun()) {
							queue.put(con);
						}else{
							//put back up the queue for another attempt
							mySignalCount ++;
						}
					}
				}
				// Counts handlers run, not passes.
				myRunTotals += queue.size();
				while (queue.size() != 0) {
					fConnectionFlushWriteHandler c =(fConnectionFlushWriteHandler) queue.get();					
					c.run();
				}
				
				//Capture exceeded 
				if ((System.nanoTime() - st) <= (1200 * 1000)){
					// Reached only when the pass took at most 1,200,000 ns; longer passes skip the
					// park and count as one overrun.
					LockSupport.parkNanos(ms);
				}else{					
					myExceededTime++;
				}
				
			} catch (Throwable e) {
				// IOExceptions are logged at info and anything else at warn. Either way the loop
				// goes on, and the queue is built once outside the loop, so handlers left in it
				// after a failure run on the next pass.
				if (e instanceof IOException){
					fConstants.logger
					.info("fWriteHandlerFlusher failed - " + e);
				}else{
					fConstants.logger.warn(e);
				}
			}
		}
	}

	public void closeWhenEmpty() {
		// Only sets the flag; passes go on until size reaches zero.
		close = true;
	}

}
