/*
 * Detects use by more than one thread by pairing beginAccess and completeAccess calls. The first
 * begin records the calling thread and a stack trace, and a begin from another thread while access
 * is open prints and logs both traces. After close, a begin is logged and not tracked.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class fThreadMethodAccessLogger {

	private final AtomicBoolean closed;
	private final AtomicBoolean access = new AtomicBoolean(false);
    private final AtomicInteger loop;
	private Thread currentThread; 
	private Exception active;
	private Exception close;
	

	public fThreadMethodAccessLogger() {
		closed = new AtomicBoolean(false);
        loop = new AtomicInteger(0);
	}
	
	
	public synchronized void beginAccess() {
		if (closed.get()) {
			Exception e = new Exception("Access requested on a closed Object");
			e.fillInStackTrace();
			
			fConstants.logger.log(close);
			fConstants.logger.log(e);
			return;
		}

        loop.incrementAndGet();
		// Only the first begin of an open run records the thread. Nested begins from the same
		// thread just raise loop.
		if (!access.getAndSet(true)) {
			currentThread = Thread.currentThread();
			active = new Exception("Initial Access");
			active.fillInStackTrace();
		} else {
			if (currentThread != Thread.currentThread()) {
				Exception e = active;
				if (e == null) {
					return;
				}
				
				e.printStackTrace(System.err);

				e = new Exception("MultiThreaded access detected");
				e.fillInStackTrace();
				e.printStackTrace(System.err);

				fConstants.logger.log(active);
				fConstants.logger.log(e);
			}
		}		
	}
	
	public synchronized void completeAccess() {
	    // Access ends only when every begin has been matched, so two begins need two completes.
	    if (loop.decrementAndGet() == 0) {
	        access.set(false);
	        active = null;
	    }
	}

	public void close() {
		if (!closed.compareAndSet(false, true)) {
			fConstants.logger.log("Closed called on already closed object!");
		}
	}
}
