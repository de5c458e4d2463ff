/*
 * Buffers events and delivers them to an fQueueHandler on a daemon pump thread. If the handler is
 * an fConnectionWriteHandler with direct write enabled, push calls the handler at once and no pump
 * is started. Otherwise push enqueues and notifies, and the pump waits, then drains the queue
 * outside the lock. The queue gives flow control through a shared suspended flag: reaching the
 * high watermark on push calls reachedHWM once, and falling to the low watermark on pop calls
 * reachedLWM once. A watermark of -1 turns that check off. close clears isOpen and wakes the pump
 * so it exits.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fConnectionWriteHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class fProcessThreadedQueue extends fProcessQueue {
	private final fQueue<fBaseEvent> myQueue;
	private final fQueueHandler myHandler;
	private AtomicBoolean isSuspended = new AtomicBoolean(false);
	private boolean isOpen = true;
	private final boolean canWriteDirect;


	public fProcessThreadedQueue(fQueueHandler ph, int lowWaterMark, int highWaterMark) {
		this(ph, lowWaterMark, highWaterMark, 5, "fProcessThreadedQueue");
	}


	public fProcessThreadedQueue(fQueueHandler ph, int lowWaterMark, int highWaterMark, int priority, String name) {
		// The default queue is built with fConnectionSettings.getHWMark() as its argument.
		this(ph, new Queue(fConnectionSettings.getHWMark()), lowWaterMark, highWaterMark, priority, name);
	}


	public fProcessThreadedQueue(fQueueHandler ph, fQueue q, int lowWaterMark, int highWaterMark, int priority, String name) {
		super(ph, lowWaterMark, highWaterMark);
		myQueue = q;
		myHandler = ph;
		fPump pump = new fPump();
		pump.setDaemon(true);

		// Handlers that write directly bypass the queue, so no pump thread is started
		canWriteDirect = ph instanceof fConnectionWriteHandler ? ((fConnectionWriteHandler) ph).directWriteEnabled() : false;

		if (!canWriteDirect) {
			pump.setPriority(priority);
			pump.setName(name);
			pump.start();
		}
	}


	public int length() {
		return myQueue.size();
	}


	public long size() {
		return (long) myQueue.size();
	}


	public boolean isSuspended() {
		return isSuspended.get();
	}


	public void push(fBaseEvent o) {
		push(o, true);
	}


	@Override
	public void push(fBaseEvent object, boolean localEvent) {

		if (canWriteDirect) {
			sendEvent(object);
		} else {
			// With a high mark of 100 and 100 events queued, the next push sets the flag and calls
			// reachedHWM, and later pushes skip the call until pop clears the flag; the event is
			// queued either way.
			if (myQueue.size() >= myHighWaterMark && myHighWaterMark != -1) {
				if (!isSuspended.getAndSet(true)) {
					myHandler.reachedHWM();
				}
			}
			synchronized (myQueue) {
				myQueue.put(object);
				// An event pushed with localEvent false sends no notify; a waiting pump still
				// finds it when its one-second wait times out.
				if (localEvent) {
					myQueue.notify();
				}
			}
		}
	}


	public void close() {
		// After close, both pump loops stop, and any events still queued are not delivered.
		isOpen = false;
		synchronized (myQueue) {
			myQueue.notifyAll();
		}
	}


	protected void sendEvent(fBaseEvent object) {
		// IOExceptions are dropped, and other throwables are logged, so push never throws from the
		// handler.
		try {
			myHandler.processObject(object, 1, true);
		} catch (IOException ioe) {
			// do nothing
		} catch (Throwable t) {
			fConstants.logger.error("ThreadedQueue sendEvent -  unhandled exception : " + t);
			fConstants.logger.debug(t);
		}
	}

	private class fPump extends Thread {
		fPump() {
			setDaemon(true);
			setName("fProcessThreadedQueue");
		}


		@Override
		public void run() {

			fBaseEvent bevent = null;
			while (isOpen) {

				synchronized (myQueue) {
					while (length() == 0 && isOpen) {
						try {
							// The timed wait makes the pump recheck isOpen and the queue length at
							// least once a second.
							myQueue.wait(1000);
						} catch (InterruptedException e) {
							// Ignored
						}
					}
				}

				// This drain runs outside the lock, so pushes can add events while it is in
				// progress.
				while (length() != 0 && isOpen) {

					bevent = pop();

					if (bevent != null) {
						try {
							// The handler gets the count left after this pop as qSize, while the
							// direct path always passes 1.
							myHandler.processObject(bevent, length(), true);
						} catch (IOException ioe) {
							// do nothing
						} catch (Throwable t) {
							fConstants.logger.error("ThreadedQueue run -  unhandled exception : " + t);
							fConstants.logger.debug(t);
						}
						bevent = null;
					}
				}
			}
		}
	}


	private fBaseEvent pop() {
		// The size is checked before the event is removed. With a low mark of 20, the first pop
		// that sees 20 or fewer clears the flag and calls reachedLWM.
		if (isSuspended.get() && myQueue.size() <= myLowWaterMark && myLowWaterMark != -1) {
			if (isSuspended.getAndSet(false)) {
				myHandler.reachedLWM();
			}
		}
		return myQueue.pop();
	}
}
